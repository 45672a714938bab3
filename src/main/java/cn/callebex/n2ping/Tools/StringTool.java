package cn.callebex.n2ping.Tools;

import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import cn.callebex.n2ping.BaseClass.BaseInfo;
import cn.callebex.n2ping.core.tcpip.CommonMethods;

public class StringTool {

    /**
     * The int's 4 bytes lowest first, the order CommonMethods.writeReverseInt writes and
     * readReverseInt reads in the Callebex header.
     */
    public static byte[] intToByteArray(int value) {
        byte[] bytes = new byte[4];
        CommonMethods.writeReverseInt(bytes, 0, value);
        return bytes;
    }

    /** The short's 2 bytes lowest first, as CommonMethods.writeReverseShort writes them. */
    public static byte[] shortToByteArray(short value) {
        byte[] bytes = new byte[2];
        CommonMethods.writeReverseShort(bytes, 0, value);
        return bytes;
    }

    /** Exit code of an exit address "high-low", as CommonMethods.getExitInt(high, low). */
    public static int getExit(String addr) {
        String[] parts = addr.split("-");
        return CommonMethods.getExitInt(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()));
    }

    /** URL-decodes a UTF-8 string; null stays null. */
    public static String urlDecode(String s) {
        if (s == null) {
            return null;
        }
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    /**
     * Share settings from the login data: share_open (1 = on), share_text, share_domain,
     * share_tips and share_tips_url. A missing text field leaves null.
     */
    public static void initShareMsg(JSONObject data) {
        BaseInfo.share_open = data.optInt("share_open", 0) == 1;
        BaseInfo.share_text = data.optString("share_text", null);
        BaseInfo.share_domain = data.optString("share_domain", null);
        BaseInfo.share_tips = data.optString("share_tips", null);
        BaseInfo.share_tips_url = data.optString("share_tips_url", null);
    }
}
