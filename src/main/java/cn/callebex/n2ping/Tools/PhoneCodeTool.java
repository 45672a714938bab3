/*
 * Loads district phone-code entries from a raw text resource chosen by BaseInfo.SystemLanguage.
 * zh-CN and zh-TW each have their own file. en, any other value and null all read region_code.
 * load turns each line into a DistrictModel. Read errors are swallowed, so a partial list is
 * returned, while errors from opening or closing the stream propagate.
 */
package cn.callebex.n2ping.Tools;

import android.annotation.TargetApi;
import android.content.Context;

import cn.callebex.n2ping.BaseClass.BaseInfo;
import cn.callebex.n2ping.R;
import cn.callebex.n2ping.UI.View.DistrictModel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class PhoneCodeTool {
	
	public static final String FIELD_NOTES = "//";
	public static final String FIELD_DELIMETER = "_";
	/**
	 * try-with-resources needs API level 19 on Android.
	 */
	@TargetApi(19)
	public static List<DistrictModel> loadAll(Context context) throws IOException {
		// A switch on a null String throws NullPointerException, hence this check.
		if (BaseInfo.SystemLanguage != null) {
			switch (BaseInfo.SystemLanguage) {
			case "zh-CN":
				// Every case returns from inside its block, so no case falls through to the next.
				try (InputStream is = context.getResources().openRawResource(R.raw.region_code_zhcn)) {
					List<DistrictModel> phoneCodes = new ArrayList<DistrictModel>();
					try {
						InputStreamReader ir = new InputStreamReader(is);
						load(phoneCodes, ir);
					} catch (IOException e) {
					}
					return phoneCodes;
				}

			case "en":
				try (InputStream is = context.getResources().openRawResource(R.raw.region_code);) {
					List<DistrictModel> phoneCodes = new ArrayList<DistrictModel>();
					try {
						InputStreamReader ir = new InputStreamReader(is);
						load(phoneCodes, ir);
					} catch (IOException e) {
					}
					return phoneCodes;
				}

			case "zh-TW":
				try (InputStream is = context.getResources().openRawResource(R.raw.region_code_zhtw)) {
					List<DistrictModel> phoneCodes = new ArrayList<DistrictModel>();
					try {
						InputStreamReader ir = new InputStreamReader(is);
						load(phoneCodes, ir);
					} catch (IOException e) {
					}
					return phoneCodes;
				}
			}
		}
		try(InputStream is = context.getResources().openRawResource(R.raw.region_code)) {
			List<DistrictModel> phoneCodes = new ArrayList<DistrictModel>();
			try {
				InputStreamReader ir = new InputStreamReader(is);
				load(phoneCodes, ir);
			} catch (IOException e) {
			}
			return phoneCodes;
		}	
	}

	private static void load(List<DistrictModel> phoneCodeList, InputStreamReader ir) throws IOException {
		BufferedReader br = new BufferedReader(ir);
		String oneLine = "";
		while ((oneLine = br.readLine()) != null) {
			// Lines starting with // are comments and are skipped.
			if (oneLine.startsWith(FIELD_NOTES))
				continue;
			String[] strArray = oneLine.split(FIELD_DELIMETER);
			DistrictModel phoneCode = new DistrictModel();
			// Five fields fill abbreviation, code, key, name and first letter. Six fields insert
			// pinyin before the first letter, for example a_b_c_d_e_f.
			if (strArray.length == 5) {
				phoneCode.setAbbreviation(strArray[0]);
				phoneCode.setCode(strArray[1]);
				phoneCode.setKey(strArray[2]);
				phoneCode.setName(strArray[3]);
				phoneCode.setFirstLetter(strArray[4]);
			} else if (strArray.length == 6) {
				phoneCode.setAbbreviation(strArray[0]);
				phoneCode.setCode(strArray[1]);
				phoneCode.setKey(strArray[2]);
				phoneCode.setName(strArray[3]);
				phoneCode.setPinyin(strArray[4]);
				phoneCode.setFirstLetter(strArray[5]);
			}
			// Lines with any other field count, blank lines included, still add an entry with no
			// fields set.
			phoneCode.toTotal();
			phoneCodeList.add(phoneCode);
		}

	}
}
