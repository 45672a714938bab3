package cn.callebex.n2ping.UI.View;

/**
 * One line of the res/raw region_code lists (see PhoneCodeTool.load): country abbreviation,
 * calling code, key, name, optional pinyin and the first letter the list is grouped by.
 */
public class DistrictModel {
    private String abbreviation;
    private String code;
    private String key;
    private String name;
    private String pinyin;
    private String firstLetter;
    private String total;

    public void setAbbreviation(String abbreviation) {
        this.abbreviation = abbreviation;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPinyin(String pinyin) {
        this.pinyin = pinyin;
    }

    public void setFirstLetter(String firstLetter) {
        this.firstLetter = firstLetter;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getTotal() {
        return total;
    }

    /** The text the country list shows for this line: name and "+code". */
    public void toTotal() {
        total = name + "  +" + code;
    }
}
