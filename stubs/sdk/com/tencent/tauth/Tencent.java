// Stand-in for the QQ Open SDK's tauth.Tencent (QQ's SDK is not on Maven Central). There is no QQ app here: this
// stand-in plays it for one QQ user. login() answers the listener on the main thread, as QQ's auth result does,
// with that user's openid / access_token / expires_in (STAND_IN_OPENID, STAND_IN_TOKEN), or onCancel() when
// standInCancel is set. QQ's web API (graph.qq.com) is played by the API stand-in server.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
    public static final String STAND_IN_OPENID = "A1B2C3D4E5F60718293A4B5C6D7E8F90";
    public static final String STAND_IN_TOKEN = "qq-token-" + STAND_IN_OPENID;
    public static final String STAND_IN_EXPIRES = "7776000";
    /** When set, the stand-in QQ user cancels the sign-in. */
    public static boolean standInCancel = false;

    static final int REQUEST_LOGIN = 11101;

    private final QQToken token;

    private Tencent(String appId) {
        token = new QQToken(appId);
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public int login(Activity activity, String scope, final IUiListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (standInCancel) {
                    listener.onCancel();
                    return;
                }
                try {
                    listener.onComplete(authAnswer());
                } catch (JSONException e) {
                    listener.onError(new UiError(-4, e.getMessage(), null));
                }
            }
        });
        return 0;
    }

    static JSONObject authAnswer() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("ret", 0);
        o.put("openid", STAND_IN_OPENID);
        o.put("access_token", STAND_IN_TOKEN);
        o.put("pay_token", "");
        o.put("expires_in", STAND_IN_EXPIRES);
        o.put("msg", "");
        return o;
    }

    /** QQ's result handed back through onActivityResult (request code 11101, JSON in "key_response"). */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (requestCode != REQUEST_LOGIN || listener == null || data == null) {
            return false;
        }
        if (resultCode != Activity.RESULT_OK) {
            listener.onCancel();
            return true;
        }
        try {
            listener.onComplete(new JSONObject(data.getStringExtra("key_response")));
        } catch (Exception e) {
            listener.onError(new UiError(-4, "bad response", String.valueOf(e)));
        }
        return true;
    }

    public void setOpenId(String openId) {
        token.setOpenId(openId);
    }

    public void setAccessToken(String accessToken, String expiresIn) {
        token.setAccessToken(accessToken, expiresIn);
    }

    public QQToken getQQToken() {
        return token;
    }
}
