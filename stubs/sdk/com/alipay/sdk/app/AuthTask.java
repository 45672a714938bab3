// Stand-in for the Alipay SDK's app.AuthTask (Maven Central's alipaysdk-android lacks the h5Pay form the app
// calls, so the whole com.alipay.sdk is a stand-in). There is no Alipay app here: authV2 answers, as Alipay does,
// for one Alipay user who authorizes: resultStatus "9000" and a result with result_code=200 and the fixed
// auth_code STAND_IN_AUTH_CODE; with standInCancel set the user cancels (resultStatus "6001").
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class AuthTask {
    public static final String STAND_IN_USER_ID = "2088000000000001";
    public static final String STAND_IN_AUTH_CODE = "alipay-code-" + STAND_IN_USER_ID;
    /** When set, the stand-in Alipay user cancels the authorization. */
    public static boolean standInCancel = false;

    private final Activity activity;

    public AuthTask(Activity activity) {
        this.activity = activity;
    }

    /** Blocks like the real call (the app runs it off the main thread); the answer keys are Alipay's. */
    public Map<String, String> authV2(String authInfo, boolean isShowLoading) {
        Map<String, String> result = new HashMap<String, String>();
        if (standInCancel || authInfo == null || authInfo.isEmpty()) {
            result.put("resultStatus", "6001");
            result.put("result", "");
            result.put("memo", "用户取消");
            return result;
        }
        String appId = "";
        for (String kv : authInfo.split("&")) {
            if (kv.startsWith("app_id=")) {
                appId = kv.substring("app_id=".length());
            }
        }
        result.put("resultStatus", "9000");
        result.put("result", "success=true&result_code=200&app_id=" + appId + "&auth_code=" + STAND_IN_AUTH_CODE
                + "&scope=kuaijie&alipay_open_id=" + STAND_IN_USER_ID + "&user_id=" + STAND_IN_USER_ID + "&target_id=");
        result.put("memo", "处理成功");
        return result;
    }
}
