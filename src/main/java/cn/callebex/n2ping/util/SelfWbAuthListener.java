/*
 * Handles the result of a Weibo OAuth authorization and turns it into an app login or an account
 * link. A successful token is stored in static BaseInfo fields, then two chained requests get the
 * Weibo uid and then the user's name and avatar; those are saved to shared preferences before
 * either requestLinkWeibo or requestUnionLogin runs. The steps pass data only through BaseInfo, so
 * each one depends on the fields the earlier ones set. Network failures along the chain show a
 * toast and dismiss the shared loading dialog. The two Volley listener fields repeat the
 * union-login response and error handling for a Volley-based request.
 */
package cn.callebex.n2ping.util;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.Toast;

import cn.callebex.n2ping.BaseClass.BaseInfo;
import cn.callebex.n2ping.R;
import cn.callebex.n2ping.Tools.LogTool;
import cn.callebex.n2ping.Tools.ResponseTool;
import cn.callebex.n2ping.Tools.StringTool;
import cn.callebex.n2ping.UI.Activity.OldOrNewUserActivity;
import cn.callebex.n2ping.UI.Activity.SpeedActivity;
import cn.callebex.n2ping.WebAPI.WebAPI;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsLogger;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WbAuthListener;
import com.sina.weibo.sdk.auth.WbConnectErrorMessage;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.x;

public class SelfWbAuthListener implements WbAuthListener {

    /**
     * Static, so every listener instance writes to the same debug log.
     */
    public static CallebexDebug m_callebexDebug = CallebexDebug.getInstance();

    /**
     * Host activity, used for toasts, preferences, starting the next screen and finishing itself;
     * the callbacks below assume it is still usable when responses arrive.
     */
    Activity m_act;

    public SelfWbAuthListener(Activity act) {
        m_act = act;
    }

    @Override
    public void onSuccess(final Oauth2AccessToken token) {
        // Posted to the UI thread so the toast works whichever thread the Weibo SDK calls back on.
        m_act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                token.getUid();
                String access_tooken = token.getToken();
                // The token's uid becomes BaseInfo.identity, which requestLinkWeibo and
                // requestUnionLogin send and saveToSharePre persists.
                BaseInfo.identity = token.getUid();
                BaseInfo.access_token = access_tooken;

                // Only the toast depends on session validity; the ID request below runs in both
                // cases.
                if (token.isSessionValid()) {
                    Toast.makeText(m_act, "授权成功", Toast.LENGTH_SHORT).show();
                }

                m_callebexDebug.saveLog("****************access_token received");
                requestID(access_tooken);
            }
        });

    }

    public void requestID(final String access_tooken) {
        // The base URL can be overridden through the n2ping.weibo_api system property; the path is
        // appended directly, so an override must end with a slash like the default.
        String urlwx = System.getProperty("n2ping.weibo_api", "https://api.weibo.com/") + "oauth2/get_token_info";
        CallebexWebAPI.requestWebBoID(urlwx, access_tooken, new CallebexWebAPI.CallebexCallback() {
            @Override
            public void onSuccess(String result) {
                m_callebexDebug.saveLog("****************ID:" + result);
                com.alibaba.fastjson.JSONObject obj_info = com.alibaba.fastjson.JSONObject.parseObject(result);

                // The uid read from the token-info response, not BaseInfo.identity, is what
                // requestUser queries with.
                String uid = obj_info.getString("uid");
                m_callebexDebug.saveLog("****************uid:" + uid);
                requestUser(access_tooken, uid);

            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // The chain stops here, so the loading dialog is dismissed; the toast uses the
                // xUtils application context instead of m_act.
                m_callebexDebug.saveLog("****************ERROR");
                Toast.makeText(x.app(), "网络故障，请求授权信息失败", Toast.LENGTH_LONG).show();
                if (BaseInfo.app_loading_Dialog != null) {
                    BaseInfo.app_loading_Dialog.dismiss();
                }
            }
        });

    }

    public void requestUser(String access_tooken, final String uid) {
        // Access token and uid travel in the query string of a GET-style URL built from the same
        // overridable base as requestID.
        String urlwx = System.getProperty("n2ping.weibo_api", "https://api.weibo.com/") + "2/users/show.json?access_token=" + access_tooken + "&uid=" + uid;
        CallebexWebAPI.requestWebBoUserinfo(urlwx, new CallebexWebAPI.CallebexCallback() {
            @Override
            public void onSuccess(String result) {
                m_callebexDebug.saveLog("****************UserInfo:" + result);
                com.alibaba.fastjson.JSONObject jsonobj = com.alibaba.fastjson.JSONObject.parseObject(result);
                final String nickname = jsonobj.getString("name");
                final String headimgurl = jsonobj.getString("profile_image_url");
                BaseInfo.nickname = nickname;
                BaseInfo.headimgurl = headimgurl;
                // Provider is fixed to "weibo"; saveToSharePre stores it and requestUnionLogin
                // sends it to the server.
                BaseInfo.provider = "weibo";
                // Profile is saved before branching, so preferences hold it even if the link or
                // login request later fails.
                saveToSharePre();
                // isBindAccount selects linking Weibo to the already logged-in user; otherwise the
                // Weibo identity is used to log in.
                if (BaseInfo.isBindAccount) {
                    requestLinkWeibo();
                } else {
                    requestUnionLogin();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                m_callebexDebug.saveLog("****************ERROR");
                Toast.makeText(x.app(), "网络故障，请求授权信息失败", Toast.LENGTH_LONG).show();
                if (BaseInfo.app_loading_Dialog != null) {
                    BaseInfo.app_loading_Dialog.dismiss();
                }
            }
        });

    }

    void requestLinkWeibo() {
        // Integer.parseInt requires BaseInfo.uid to already hold a numeric string from an earlier
        // login; a null or non-numeric uid throws NumberFormatException here before any request is
        // sent.
        String str = WebAPI.LinkSnsPrepare(BaseInfo.access_token, BaseInfo.headimgurl, BaseInfo.identity, "weibo", BaseInfo.nickname, Integer.parseInt(BaseInfo.uid));
        WebAPI.RequestLinkSns(str, new CallebexWebAPI.CallebexCallback() {
            @Override
            public void onSuccess(String result) {
                JSONObject obj = ResponseTool.responseToJson(result);

                try {
                    // Code 0 broadcasts "BindAccount" with state true; any other code broadcasts
                    // state false plus the server's "info" text as "error".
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
                    // If "code" or "info" is missing, no broadcast is sent at all, so receivers
                    // waiting on "BindAccount" get nothing.
                    e.printStackTrace();

                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // Network failure broadcasts state false with no "error" extra, unlike the
                // server-rejection branch.
                Intent intent = new Intent("BindAccount");
                intent.putExtra("state", false);
                BaseInfo.app_ctx.sendBroadcast(intent);
            }
        });
    }

    @Override
    public void cancel() {
        // User cancelled the authorization; the dialog opened for login is closed here.
        Toast.makeText(m_act, "授权失败", Toast.LENGTH_LONG).show();
        if (BaseInfo.app_loading_Dialog != null) {
            BaseInfo.app_loading_Dialog.dismiss();
        }
    }

    @Override
    public void onFailure(WbConnectErrorMessage errorMessage) {
        Toast.makeText(m_act, errorMessage.getErrorMessage(), Toast.LENGTH_LONG).show();
        if (BaseInfo.app_loading_Dialog != null) {
            BaseInfo.app_loading_Dialog.dismiss();
        }
    }

    public void saveToSharePre() {
        // Private preferences file "callebex_n2ping"; commit writes synchronously on the calling
        // thread.
        SharedPreferences sp = m_act.getSharedPreferences("callebex_n2ping", m_act.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("access_token", BaseInfo.access_token);
        editor.putString("headimgurl", BaseInfo.headimgurl);
        editor.putString("identity", BaseInfo.identity);
        editor.putString("provider", BaseInfo.provider);
        editor.putString("nickname", BaseInfo.nickname);
        editor.commit();

    }

    public void requestUnionLogin() {
        // Uses the BaseInfo fields filled by onSuccess and requestUser, with an empty string and
        // BaseInfo.qq_unionid in the last two slots.
        String str = WebAPI.unionLoginPrepare(BaseInfo.access_token, BaseInfo.headimgurl, BaseInfo.identity,
                BaseInfo.provider, BaseInfo.nickname, "", BaseInfo.qq_unionid);
        WebAPI.requestUnionLogin(str, new CallebexWebAPI.CallebexCallback() {
            @Override
            public void onSuccess(String result) {
                // Dismissed first, so every branch below, including the exception path, leaves no
                // dialog open.
                if (BaseInfo.app_loading_Dialog != null) {
                    BaseInfo.app_loading_Dialog.dismiss();
                }

                JSONObject obj = ResponseTool.responseToJson(result);

                m_callebexDebug.saveLog("_________________________________" + obj.toString() + "_________________________________");

                LogTool.logerror("login response", obj.toString());

                try {
                    String info;
                    if (obj.getInt("code") == 0) {
                        JSONObject data = obj.getJSONObject("data");
                        // first_login 1 goes straight to OldOrNewUserActivity without storing uid,
                        // username or other fields from data.
                        if (data.getInt("first_login") == 1) {

                            Intent iten = new Intent(m_act, OldOrNewUserActivity.class);
                            m_act.startActivity(iten);
                            m_act.finish();
                        } else {


                            // The whole data object is kept for a later popup when pop is 1.
                            if (data.getInt("pop") == 1) {//登录弹窗
                                BaseInfo.pop_open = true;
                                BaseInfo.pop_text = data;
                            }
                            BaseInfo.uid = data.getString("uid");
                            // Persisted through the application-wide editor; apply writes
                            // asynchronously, unlike commit in saveToSharePre.
                            N2pingApplication.editor.putString("uid", BaseInfo.uid);
                            N2pingApplication.editor.apply();
                            BaseInfo.user_id = data.getString("username");
                            BaseInfo.user_date = data.getString("expire_date");
                            BaseInfo.user_type = data.getString("package_name");
                            StringTool.initShareMsg(data);
                            // expired is only ever set to true here, never reset to false when the
                            // server returns 0.
                            if (data.getInt("expired") == 1) {
                                BaseInfo.expired = true;
                            }
                            // When a feedback URL is present it is opened with a VIEW intent and
                            // SpeedActivity is still started right after, so both are launched.
                            if (data.has("feedback")) {
                                Intent fintent = new Intent();
                                fintent.setAction("android.intent.action.VIEW");
                                Uri uri = Uri.parse(data.getString("feedback"));
                                fintent.setData(uri);
                                m_act.startActivity(fintent);
                            }
                            Intent intent = new Intent(m_act, SpeedActivity.class);
                            // Extra key is USER_NAME here; the Volley listener passes the same
                            // value under USER_PHONE.
                            intent.putExtra("USER_NAME", BaseInfo.user_id);
                            // Logs a Facebook "Login" event and an AppsFlyer af_login event
                            // carrying the uid as af_content_id.
                            AppEventsLogger logger = AppEventsLogger.newLogger(BaseInfo.app_ctx);

                            logger.logEvent("Login");
                            Map<String, Object> eventValue = new HashMap<String, Object>();
                            eventValue.put("af_content_id", BaseInfo.uid);
                            AppsFlyerLib.getInstance().trackEvent(BaseInfo.app_ctx, "af_login", eventValue);

                            m_act.startActivity(intent);
                            m_act.finish();

                        }

                    } else {
                        info = obj.getString("info");
                        Toast.makeText(m_act, info, Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    LogTool.logException("login error", e);
                    Toast.makeText(m_act, "登陆失败", Toast.LENGTH_LONG).show();
                }
            }
            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // Request-level failure: network-anomaly toast and the dialog closed.
                Toast.makeText(m_act, m_act.getString(R.string.network_anomaly), Toast.LENGTH_LONG).show();
                if (BaseInfo.app_loading_Dialog != null) {
                    BaseInfo.app_loading_Dialog.dismiss();
                }
            }
        });
    }
    /**
     * Volley counterpart of the requestUnionLogin success callback; it differs only in sending
     * USER_PHONE instead of USER_NAME and skipping the Facebook Login event.
     */
    Response.Listener<String> listener_uninLogin = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            if (BaseInfo.app_loading_Dialog != null) {
                BaseInfo.app_loading_Dialog.dismiss();
            }

            JSONObject obj = ResponseTool.responseToJson(response);

            m_callebexDebug.saveLog("_________________________________" + obj.toString() + "_________________________________");

            LogTool.logerror("login response", obj.toString());

            try {
                String info;
                if (obj.getInt("code") == 0) {
                    JSONObject data = obj.getJSONObject("data");
                    if (data.getInt("first_login") == 1) {

                        Intent iten = new Intent(m_act, OldOrNewUserActivity.class);
                        m_act.startActivity(iten);
                        m_act.finish();
                    } else {


                        if (data.getInt("pop") == 1) {//登录弹窗
                            BaseInfo.pop_open = true;
                            BaseInfo.pop_text = data;
                        }
                        BaseInfo.uid = data.getString("uid");
                        N2pingApplication.editor.putString("uid", BaseInfo.uid);
                        N2pingApplication.editor.apply();
                        BaseInfo.user_id = data.getString("username");
                        BaseInfo.user_date = data.getString("expire_date");
                        BaseInfo.user_type = data.getString("package_name");
                        StringTool.initShareMsg(data);
                        if (data.getInt("expired") == 1) {
                            BaseInfo.expired = true;
                        }
                        if (data.has("feedback")) {
                            Intent fintent = new Intent();
                            fintent.setAction("android.intent.action.VIEW");
                            Uri uri = Uri.parse(data.getString("feedback"));
                            fintent.setData(uri);
                            m_act.startActivity(fintent);
                        }
                        Intent intent = new Intent(m_act, SpeedActivity.class);
                        intent.putExtra("USER_PHONE", BaseInfo.user_id);

                        Map<String, Object> eventValue = new HashMap<String, Object>();
                        eventValue.put("af_content_id", BaseInfo.uid);
                        AppsFlyerLib.getInstance().trackEvent(BaseInfo.app_ctx, "af_login", eventValue);

                        m_act.startActivity(intent);
                        m_act.finish();

                    }

                } else {
                    info = obj.getString("info");
                    Toast.makeText(m_act, info, Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                LogTool.logException("login error", e);
                Toast.makeText(m_act, "登陆失败", Toast.LENGTH_LONG).show();
            }
        }
    };



    /**
     * Volley error counterpart of requestUnionLogin's onError, with the same toast and dialog
     * dismissal.
     */
    Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Toast.makeText(m_act, m_act.getString(R.string.network_anomaly), Toast.LENGTH_LONG).show();
            if (BaseInfo.app_loading_Dialog != null) {
                BaseInfo.app_loading_Dialog.dismiss();
            }
        }
    };
}
