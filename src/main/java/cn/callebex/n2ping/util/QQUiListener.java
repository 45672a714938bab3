/*
 * Carries a QQ login result through to the app's own account system. onComplete takes openid,
 * access token and expiry from the first QQ response, loads them into the shared static mTencent,
 * asks the QQ SDK for nickname and avatar, then calls WebAPI.requestQQUnion for a unionid. These
 * values live in static BaseInfo fields and are saved by saveToSharePre before the flow forks on
 * BaseInfo.isBindAccount: request_linkQQ links QQ to the current account and reports by broadcast,
 * while requestUnionLogin signs in and moves the activity on to OldOrNewUserActivity or
 * SpeedActivity. Most failures in the login path dismiss the shared app_loading_Dialog when it
 * exists and show a toast.
 */
package cn.callebex.n2ping.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import cn.callebex.n2ping.BaseClass.BaseInfo;
import cn.callebex.n2ping.R;
import cn.callebex.n2ping.Tools.LogTool;
import cn.callebex.n2ping.Tools.ResponseTool;
import cn.callebex.n2ping.Tools.StringTool;
import cn.callebex.n2ping.UI.Activity.BrowserActivity;
import cn.callebex.n2ping.UI.Activity.OldOrNewUserActivity;
import cn.callebex.n2ping.UI.Activity.SpeedActivity;
import cn.callebex.n2ping.WebAPI.WebAPI;
import cn.callebex.n2ping.wxapi.WXEntryActivity;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsLogger;
import com.tencent.connect.UserInfo;
import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import static android.content.ContentValues.TAG;
import static cn.callebex.n2ping.BaseClass.BaseInfo.*;

/**
 * One instance per login attempt, bound to the activity that started it; that activity shows the
 * toasts, opens the preferences and starts the next screen, and it is finished once login moves
 * on.
 */
public class QQUiListener implements IUiListener {
    private static final String APP_ID = "YOUR_QQ_APP_ID";
    /**
     * Built anew in each onComplete from the token now held by mTencent, then used for a single
     * profile request.
     */
    private UserInfo mUserInfo;
    /**
     * Static and public and set outside this class; it must be non-null before onComplete runs,
     * since onComplete writes the openid and token into it and reads the QQToken back.
     */
    public static Tencent mTencent;
    Activity m_act;

    public QQUiListener(Activity act) {
        m_act = act;
    }

    @Override
    public void onComplete(Object response) {
        Log.e(TAG, "response received");
        // The response is cast straight to JSONObject, and a missing openid, access_token or
        // expires_in throws JSONException, which the last catch handles by only dismissing the
        // loading dialog, with no toast.
        JSONObject obj = (JSONObject) response;
        try {
            String openID = obj.getString("openid");
            String accessToken = obj.getString("access_token");
            String expires = obj.getString("expires_in");
            // The openid becomes the identity field later sent to both the link and the login
            // requests.
            BaseInfo.identity = openID;
            BaseInfo.access_token = accessToken;
            // The openid and token must be set on mTencent before getQQToken, so that the token
            // passed to UserInfo carries them.
            mTencent.setOpenId(openID);
            mTencent.setAccessToken(accessToken, expires);
            QQToken qqToken = mTencent.getQQToken();
            mUserInfo = new UserInfo(BaseInfo.app_ctx, qqToken);
            mUserInfo.getUserInfo(new IUiListener() {

                @Override
                public void onComplete(Object response) {
                    Log.e(TAG, "登录成功" + response.toString());
                    try {
                        JSONObject json = (JSONObject) response;
                        // The value is dropped, but getInt throws when ret is absent, which sends
                        // control to the catch below and its failure toast.
                        json.getInt("ret");
                        System.out.println("json=" + json);
                        String nickName = json.getString("nickname");
                        String figureurl_qq_1 = json.getString("figureurl_qq_1");
                        BaseInfo.nickname = nickName;
                        BaseInfo.headimgurl = figureurl_qq_1;
                        // provider stays "qq" for saving and for the union login request.
                        BaseInfo.provider = "qq";
                        WebAPI.requestQQUnion(BaseInfo.access_token, new CallebexWebAPI.CallebexCallback() {
                            @Override
                            public void onSuccess(String result) {
                                // Only the text from the first opening brace to the first closing
                                // brace is parsed; for example, callback( {"unionid":"X"} );
                                // yields {"unionid":"X"}.
                                int leftIndex = result.indexOf('{');
                                int rightIndex = result.indexOf('}');
                                String client_info_json = result.substring(leftIndex, rightIndex + 1);
                                JSONObject mjsonObject = null;
                                try {
                                    mjsonObject = new JSONObject(client_info_json);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // A missing unionid becomes an empty string, so the flow still
                                // goes on to save and then to link or log in.
                                try {
                                    BaseInfo.qq_unionid = mjsonObject.getString("unionid");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    BaseInfo.qq_unionid = "";
                                }
                                // Saved before the branch, so the preferences hold the QQ profile
                                // whichever request follows.
                                saveToSharePre();
                                // isBindAccount picks between linking QQ to the account already
                                // signed in and signing in with QQ.
                                if (BaseInfo.isBindAccount) {
                                    request_linkQQ();
                                } else {
                                    requestUnionLogin();
                                }
                            }

                            @Override
                            public void onError(Throwable ex, boolean isOnCallback) {
                                if (app_loading_Dialog != null) {
                                    app_loading_Dialog.dismiss();
                                }
                                Toast.makeText(m_act, "授权失败", Toast.LENGTH_SHORT).show();
                            }
                        });
                    } catch (Exception e) {
                        if (app_loading_Dialog != null) {
                            app_loading_Dialog.dismiss();
                        }
                        Toast.makeText(m_act, "授权失败", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onError(UiError uiError) {
                    if (app_loading_Dialog != null) {
                        app_loading_Dialog.dismiss();
                    }
                    Toast.makeText(m_act, "授权失败", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onCancel() {
                    if (app_loading_Dialog != null) {
                        app_loading_Dialog.dismiss();
                    }
                    Log.e(TAG, "登录取消");
                    Toast.makeText(m_act, "授权取消", Toast.LENGTH_SHORT).show();
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            if (app_loading_Dialog != null) {
                app_loading_Dialog.dismiss();
            }
        }
    }

    @Override
    public void onError(UiError uiError) {
        // Failure of the first QQ authorization step: toast and close the loading dialog.
        Toast.makeText(m_act, "授权失败", Toast.LENGTH_SHORT).show();
        if (app_loading_Dialog != null) {
            app_loading_Dialog.dismiss();
        }

    }

    @Override
    public void onCancel() {
        // Cancelling here shows the same text as a failure, while cancelling the profile request
        // above shows its own text.
        Toast.makeText(m_act, "授权失败", Toast.LENGTH_SHORT).show();
        if (app_loading_Dialog != null) {
            app_loading_Dialog.dismiss();
        }
    }

    /**
     * Writes the six login fields from BaseInfo into the "callebex_n2ping" preferences; commit
     * writes synchronously, so they are stored before the next network request starts.
     */
    public void saveToSharePre() {

        SharedPreferences sp = m_act.getSharedPreferences("callebex_n2ping", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("access_token", BaseInfo.access_token);
        editor.putString("headimgurl", BaseInfo.headimgurl);
        editor.putString("identity", BaseInfo.identity);
        editor.putString("provider", BaseInfo.provider);
        editor.putString("nickname", BaseInfo.nickname);
        editor.putString("qq_unionid", BaseInfo.qq_unionid);
        editor.commit();// 提交修改

    }

    void request_linkQQ() {
        // BaseInfo.uid must hold a decimal integer string, since Integer.parseInt throws
        // NumberFormatException otherwise; the platform name is fixed to "qq" here rather than
        // read from provider.
        String str = WebAPI.LinkSnsPrepare(BaseInfo.access_token, BaseInfo.headimgurl, BaseInfo.identity, "qq", BaseInfo.nickname, Integer.parseInt(BaseInfo.uid));

        WebAPI.RequestLinkSns(str, new CallebexWebAPI.CallebexCallback() {
            @Override
            public void onSuccess(String result) {
                // Reports the result by broadcast with action "BindAccount": code 0 sends state
                // true, and any other code sends state false with the server's info text under
                // "error".
                JSONObject obj = ResponseTool.responseToJson(result);
                try {
                    int code = obj.getInt("code");
                    if (code == 0) {
                        Intent intent = new Intent("BindAccount");
                        intent.putExtra("state", true);
                        BaseInfo.app_ctx.sendBroadcast(intent);
                    } else {
                        Intent intent = new Intent("BindAccount");
                        intent.putExtra("state", false);
                        String error = obj.getString("info");
                        intent.putExtra("error", error);
                        BaseInfo.app_ctx.sendBroadcast(intent);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // A network failure sends state false with no "error" extra, so receivers must
                // treat that extra as optional.
                Intent intent = new Intent("BindAccount");
                intent.putExtra("state", false);
                BaseInfo.app_ctx.sendBroadcast(intent);
            }
        });
    }

    /**
     * Volley form of the union login reply handler; it follows the same steps as the handler in
     * requestUnionLogin but also writes the raw reply to WXEntryActivity's debug log, passes the
     * user name under USER_PHONE and logs no Facebook event.
     */
    Response.Listener<String> listener_uninLogin = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            // 登陆完就取消登陆等待动画
            if (app_loading_Dialog != null) {
                app_loading_Dialog.dismiss();
            }

            JSONObject obj = ResponseTool.responseToJson(response);
            WXEntryActivity.m_callebexDebug.saveLog("_________________________________" + obj.toString() + "_________________________________");
            LogTool.logerror("login response", obj.toString());
            try {
                int code = obj.getInt("code");
                if (code == 0) {
                    // 成功登陆
                    JSONObject data = obj.getJSONObject("data");
                    // first_login equal to 1 sends the user to OldOrNewUserActivity and ends this
                    // activity; any other value goes through the full sign-in below.
                    int is_first_login = data.getInt("first_login");
                    if (is_first_login == 1) {

                        Intent iten = new Intent(m_act, OldOrNewUserActivity.class);
                        m_act.startActivity(iten);
                        m_act.finish();

                    } else {
                        int is_pop = data.getInt("pop");
                        if (is_pop == 1) {
                            // The whole data object is kept in pop_text for later use; when pop is
                            // not 1 neither field is reset here.
                            pop_open = true;
                            pop_text = data;
                        }
                        // 用户或者管理员的一些共用的信息
                        uid = data.getString("uid");
                        // uid goes to the shared BaseInfo field and to the application-wide
                        // editor; apply writes in the background.
                        N2pingApplication.editor.putString("uid", uid);
                        N2pingApplication.editor.apply();
                        user_id = data.getString("username");
                        user_date = data.getString("expire_date");
                        user_type = data.getString("package_name");


                        // 分享至微信文字
                        StringTool.initShareMsg(data);

                        int is_expired = data.getInt("expired");
                        // expired is only ever set to true here, so a true from an earlier login
                        // in the same process stays.
                        if (is_expired == 1) {
                            // 已经过期
                            expired = true;
                        }

                        // 登陆成功后判断反馈网址是否为空，不为空就直接打开反馈网页
                        if (data.has("feedback") && !data.getString("feedback").isEmpty()) {
                            // The browser activity starts before SpeedActivity.
                            Intent browser_intent = new Intent(m_act, BrowserActivity.class);
                            // Opened only when feedback is present and not empty.
                            browser_intent.putExtra("url", data.getString("feedback"));
                            m_act.startActivity(browser_intent);
                        }
                        Intent intent = new Intent(m_act, SpeedActivity.class);
                        intent.putExtra("USER_PHONE", user_id);

                        // AppsFlyer login event with the server uid as content ID.
                        Map<String, Object> eventValue = new HashMap<String, Object>();
                        eventValue.put(AFInAppEventParameterName.CONTENT_ID, uid);
                        AppsFlyerLib.getInstance().trackEvent(app_ctx, AFInAppEventType.LOGIN, eventValue);
                        m_act.startActivity(intent);
                        m_act.finish();

                    }
                } else {
                    // A nonzero code shows the server's info text; the activity stays open so the
                    // user can retry.
                    String info = obj.getString("info");
                    Toast.makeText(m_act, info, Toast.LENGTH_LONG).show();
                }

            } catch (Exception e) {

                // Any exception above, including a missing field in data, has its stack trace
                // saved to the debug log and shows a generic login failure toast.
                String ss = "line 428" + android.util.Log.getStackTraceString(e);
                WXEntryActivity.m_callebexDebug.saveLog(ss);
                LogTool.logException("login error", e);
                Toast.makeText(m_act, "登陆失败", Toast.LENGTH_LONG).show();
            }
        }

    };

    /**
     * Volley failure handler: shows the network_anomaly string resource and closes the loading
     * dialog.
     */
    Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Toast.makeText(m_act, m_act.getString(R.string.network_anomaly), Toast.LENGTH_LONG).show();
            if (app_loading_Dialog != null) {
                app_loading_Dialog.dismiss();
            }
        }
    };

    /**
     * Sends the saved token, avatar, openid, provider, nickname, an empty string and the unionid,
     * then handles the reply as below.
     */
    public void requestUnionLogin() {
        String str = WebAPI.unionLoginPrepare(BaseInfo.access_token, BaseInfo.headimgurl, BaseInfo.identity, BaseInfo.provider, BaseInfo.nickname, "", BaseInfo.qq_unionid);
        WebAPI.requestUnionLogin(str, new CallebexWebAPI.CallebexCallback() {
            @Override
            public void onSuccess(String result) {
                // The dialog is closed before parsing, so it goes away even when the reply cannot
                // be read.
                if (app_loading_Dialog != null) {
                    app_loading_Dialog.dismiss();
                }

                JSONObject obj = ResponseTool.responseToJson(result);
                LogTool.logerror("login response", obj.toString());
                try {
                    int code = obj.getInt("code");
                    if (code == 0) {
                        // 成功登陆
                        JSONObject data = obj.getJSONObject("data");
                        // Same routing as in listener_uninLogin: 1 goes to OldOrNewUserActivity,
                        // anything else signs in fully.
                        int is_first_login = data.getInt("first_login");
                        if (is_first_login == 1) {

                            Intent iten = new Intent(m_act, OldOrNewUserActivity.class);
                            m_act.startActivity(iten);
                            m_act.finish();

                        } else {
                            int is_pop = data.getInt("pop");
                            if (is_pop == 1) {
                                pop_open = true;
                                pop_text = data;
                            }
                            // 用户或者管理员的一些共用的信息
                            uid = data.getString("uid");
                            // Persists uid with apply, so it is written in the background and the
                            // static field is what the next screen reads first.
                            N2pingApplication.editor.putString("uid", uid);
                            N2pingApplication.editor.apply();
                            user_id = data.getString("username");
                            user_date = data.getString("expire_date");
                            user_type = data.getString("package_name");


                            // 分享至微信文字
                            StringTool.initShareMsg(data);

                            // Sets the shared expired flag to true only; a value of 0 leaves it as
                            // it was.
                            int is_expired = data.getInt("expired");
                            if (is_expired == 1) {
                                // 已经过期
                                expired = true;
                            }

                            // 登陆成功后判断反馈网址是否为空，不为空就直接打开反馈网页
                            if (data.has("feedback") && !data.getString("feedback").isEmpty()) {
                                // Feedback page is started only when the server returns a
                                // non-empty feedback URL.
                                Intent browser_intent = new Intent(m_act, BrowserActivity.class);
                                browser_intent.putExtra("url", data.getString("feedback"));
                                m_act.startActivity(browser_intent);
                            }
                            Intent intent = new Intent(m_act, SpeedActivity.class);
                            // The user name goes under USER_NAME here, while the Volley handler
                            // uses USER_PHONE, so SpeedActivity sees it only under the key it
                            // reads.
                            intent.putExtra("USER_NAME", user_id);

                            // A Facebook login event is logged only on this path, next to the
                            // AppsFlyer event.
                            AppEventsLogger.newLogger(app_ctx).logEvent("Login");

                            Map<String, Object> eventValue = new HashMap<String, Object>();
                            eventValue.put(AFInAppEventParameterName.CONTENT_ID, uid);
                            AppsFlyerLib.getInstance().trackEvent(app_ctx, AFInAppEventType.LOGIN, eventValue);
                            // Finishing after startActivity takes the login screen off the back
                            // stack, so Back from SpeedActivity does not return to it.
                            m_act.startActivity(intent);
                            m_act.finish();

                        }
                    } else {
                        String info = obj.getString("info");
                        Toast.makeText(m_act, info, Toast.LENGTH_LONG).show();
                    }

                } catch (Exception e) {
                    // Parse or field errors are logged through LogTool and end with a generic
                    // login failure toast, with the activity left open.
                    String s = "line 428" + android.util.Log.getStackTraceString(e);
                    LogTool.logException("login error", e);
                    Toast.makeText(m_act, "登陆失败", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // Network failure: shows the network_anomaly resource text and closes the loading
                // dialog if it exists.
                Toast.makeText(m_act, m_act.getString(R.string.network_anomaly), Toast.LENGTH_LONG).show();
                if (app_loading_Dialog != null) {
                    app_loading_Dialog.dismiss();
                }
            }
        });
    }
}
