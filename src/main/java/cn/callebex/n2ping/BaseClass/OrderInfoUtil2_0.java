/*
 * buildAuthInfoMap puts fixed auth parameters around the caller's pid, app id and target id.
 * buildOrderParam then turns such a map into a sorted, URL-encoded query string. m_act is a shared
 * static that callers set before sign-in.
 */
package cn.callebex.n2ping.BaseClass;

import android.app.Activity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Alipay sign-in helpers: builds the auth info (key=value pairs) that AuthTask.authV2 takes, and holds the
 * activity the union login navigates from.
 */
public class OrderInfoUtil2_0 {

    /**
     * Static, so it holds the last activity stored here until another one replaces it.
     */
    public static Activity m_act;

    /**
     * 构造授权参数列表
     */
    public static Map<String, String> buildAuthInfoMap(String pid, String app_id, String target_id, boolean rsa2) {
        Map<String, String> keyValues = new HashMap<String, String>();
        keyValues.put("app_id", app_id);
        keyValues.put("pid", pid);
        keyValues.put("apiname", "com.alipay.account.auth");
        keyValues.put("methodname", "alipay.open.auth.sdk.code.get");
        keyValues.put("app_name", "mc");
        keyValues.put("biz_type", "openservice");
        keyValues.put("product_id", "APP_FAST_LOGIN");
        keyValues.put("scope", "kuaijie");
        keyValues.put("target_id", target_id);
        keyValues.put("auth_type", "AUTHACCOUNT");
        // rsa2 only chooses the name of the signature type. The map carries no signature.
        keyValues.put("sign_type", rsa2 ? "RSA2" : "RSA");
        return keyValues;
    }

    /**
     * 构造参数信息: key=value pairs in key order, values URL-encoded, joined by '&'.
     */
    public static String buildOrderParam(Map<String, String> map) {
        StringBuilder sb = new StringBuilder();
        // Copying into a TreeMap sorts the keys, so the output does not depend on HashMap order.
        // Example: {pid=1, app_id=a b} gives "app_id=a+b&pid=1".
        for (Map.Entry<String, String> e : new TreeMap<String, String>(map).entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            // A null value is written as an empty value, giving "key=".
            String value = e.getValue() == null ? "" : e.getValue();
            try {
                // Every Java platform supports UTF-8, so the empty catch is not reached in
                // practice.
                value = URLEncoder.encode(value, "UTF-8");
            } catch (UnsupportedEncodingException ignored) {
            }
            sb.append(e.getKey()).append('=').append(value);
        }
        return sb.toString();
    }
}
