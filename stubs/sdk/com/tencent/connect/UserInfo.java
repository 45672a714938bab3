// Stand-in for the QQ Open SDK's connect.UserInfo (QQ's get_user_info). Answers on the main thread, as QQ does,
// with the stand-in QQ user's profile (ret, nickname, figureurl_qq_1) for that user's session; any other session
// gets QQ's "token invalid" answer (ret 100030).
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {
    public static final String STAND_IN_NICKNAME = "qq-standin";
    public static final String STAND_IN_FIGURE = "http://127.0.0.1/standin/qq-avatar-40.png";

    private final QQToken token;

    public UserInfo(Context context, QQToken token) {
        this.token = token;
    }

    public void getUserInfo(final IUiListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                JSONObject o = new JSONObject();
                try {
                    if (token.isSessionValid() && Tencent.STAND_IN_OPENID.equals(token.getOpenId())
                            && Tencent.STAND_IN_TOKEN.equals(token.getAccessToken())) {
                        o.put("ret", 0);
                        o.put("msg", "");
                        o.put("nickname", STAND_IN_NICKNAME);
                        o.put("gender", "男");
                        o.put("figureurl_qq_1", STAND_IN_FIGURE);
                    } else {
                        o.put("ret", 100030);
                        o.put("msg", "token invalid");
                    }
                } catch (JSONException e) {
                    listener.onError(new UiError(-4, e.getMessage(), null));
                    return;
                }
                listener.onComplete(o);
            }
        });
    }
}
