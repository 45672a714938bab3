// Stand-in for the Weibo SDK 4.x auth.sso.SsoHandler (the Weibo SDK is not on Maven Central). There is no Weibo
// app here: this stand-in plays it for one Weibo user. authorize() answers the listener on the main thread, as
// Weibo's auth result does, with that user's uid and access token (STAND_IN_UID, STAND_IN_TOKEN), or cancel()
// when standInCancel is set. Weibo's web API (api.weibo.com) is played by the API stand-in server.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WbAuthListener;

public class SsoHandler {
    public static final String STAND_IN_UID = "5000000001";
    public static final String STAND_IN_TOKEN = "weibo-token-" + STAND_IN_UID;
    /** When set, the stand-in Weibo user cancels the sign-in. */
    public static boolean standInCancel = false;

    private final Activity activity;

    public SsoHandler(Activity activity) {
        this.activity = activity;
    }

    public void authorize(final WbAuthListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (standInCancel) {
                    listener.cancel();
                } else {
                    listener.onSuccess(new Oauth2AccessToken(STAND_IN_UID, STAND_IN_TOKEN, 157679999L));
                }
            }
        });
    }

    /** The answer is handed over by authorize() itself; nothing comes back through onActivityResult. */
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}
