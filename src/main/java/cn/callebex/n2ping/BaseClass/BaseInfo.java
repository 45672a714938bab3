/*
 * Holds app-wide session, user, share and payment state in public static fields, and drives the
 * third-party sign-in flows. WeChat login sends an auth request through app_wx_api. Alipay login
 * builds auth info, has the server sign it, runs AuthTask on a worker thread, and posts the result
 * to mHandler. On success, mHandler stores the auth code, persists the credentials and calls
 * requestUnionLogin. That call posts the credentials to the server: first-time users go to
 * OldOrNewUserActivity, and everyone else has their user fields filled before SpeedActivity opens.
 * These paths read OrderInfoUtil2_0.m_act, app_ctx and app_wx_api, so those must be set before any
 * flow starts.
 */
package cn.callebex.n2ping.BaseClass;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.widget.Toast;

import cn.callebex.n2ping.R;
import cn.callebex.n2ping.Tools.LogTool;
import cn.callebex.n2ping.Tools.ResponseTool;
import cn.callebex.n2ping.Tools.StringTool;
import cn.callebex.n2ping.UI.Activity.BrowserActivity;
import cn.callebex.n2ping.UI.Activity.LoadingDialogActivity;
import cn.callebex.n2ping.UI.Activity.OldOrNewUserActivity;
import cn.callebex.n2ping.UI.Activity.SpeedActivity;
import cn.callebex.n2ping.WebAPI.WebAPI;
import cn.callebex.n2ping.util.CommonUtils;
import cn.callebex.n2ping.util.CallebexWebAPI;
import cn.callebex.n2ping.util.N2pingApplication;

import com.alipay.sdk.app.AuthTask;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsLogger;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class BaseInfo {
    public static RequestQueue app_requestQueue;
    public static String app_channel_name;
    /**
     * Context used for toasts, string lookups and event tracking inside the callbacks and the
     * handler; it must be assigned before any of them run.
     */
    public static Context app_ctx;
    public static boolean app_show_qq = true;
    public static ArrayList<String> app_list = new ArrayList<String>();
    /**
     * Sent as the last argument of unionLoginPrepare; it stays empty unless something assigns it.
     */
    public static String qq_unionid = "";
    public static String revenue;//流水
    public static String currency;//货币
    public static int speed_test_range_part1=0;
    public static int speed_test_range_part2=0;
    public static String speed_test_link="";

    //分享功能：
    public static boolean share_open;
    public static String share_text;
    public static String share_domain;
    public static String share_tips;
    public static String share_tips_url;

    //账号：
    public static String user_id;
    public static String user_date;
    public static String user_type;
    public static String uid;
    public static String phone_number;
    /**
     * The login callbacks here only ever set this to true, when the response's expired field is 1;
     * nothing in this class resets it.
     */
    public static boolean expired = false;

    /**
     * Set to true together with pop_text when a login response carries pop == 1; the callbacks
     * never set it back to false.
     */
    public static boolean pop_open=false;
    public static boolean pop_open0=false;
    public static String pop_logout_title;
    public static String pop_logout_url;

    /**
     * headimgurl, nickname, access_token, identity, authcode and provider are persisted by
     * saveToSharePre. All of them except identity are also passed to unionLoginPrepare.
     */
    public static String headimgurl;//头像连接
    public static String nickname; //昵称
    public static String access_token;  //token
    public static String identity;
    /**
     * Filled from the Alipay AuthResult in mHandler just before requestUnionLogin sends it.
     */
    public static String authcode;          //支付宝
    /**
     * mHandler sets this to "alipay" on a successful Alipay authorization.
     */
    public static String provider; //登陆方式
    static String mac;
    public static String RegisterMsg;

    public static int country_code;

    public static Boolean isBindAccount = false;//是否绑定过账户

    public static String SystemLanguage;
//微信调用
    public static IWXAPI app_wx_api = null;
    /**
     * Shared progress dialog. The login methods show it and the callbacks dismiss it. The null
     * checks cover callbacks that run when no dialog was created or after requestUnionLogin has
     * cleared it.
     */
    public static LoadingDialogActivity app_loading_Dialog = null;

    final public static String ADNROID_BERSION = Build.VERSION.RELEASE;
    public static String item_name;

    public static String item_sku;

    public static String item_category;

    public static String order;

    /**
     * authV2 refuses to run while this is empty, so a caller has to assign it before starting
     * Alipay login.
     */
    public static String TARGET_ID = "";

    public static final String RSA2_PRIVATE = "xxxxxxx";
    public static final String RSA_PRIVATE = "";
    public static final String APPID = "YOUR_ALIPAY_APP_ID";
    public static final String PID="YOUR_ALIPAY_PID";
    /**
     * Message "what" tag that afterSignKeyReceived sets and mHandler matches. SDK_PAY_FLAG has no
     * case in mHandler and would fall to default.
     */
    private static final int SDK_AUTH_FLAG = 2;
    private static final int SDK_PAY_FLAG = 1;

    /**
     * Kept by authV2 so the asynchronous sign callback can reach the activity, and so
     * requestUnionLogin can use it as the host of its loading dialog.
     */
    public static Activity m_ali_act;

    public static String alikey="";

    public static JSONArray artical_news;
    public static JSONArray pic_news;
    /**
     * When a login response has pop == 1, this holds its whole data object, not just a text field.
     */
    public static JSONObject pop_text;

    /*
    * App相关信息
    * */
    static String os_version;
    /**
     * Cache for getMac. Once non-empty, it is returned for the rest of the process's life.
     */
    public static String app_mac = null;
    static final String TAG = "BaseInfo";
    public static boolean enable_log;


    //登陆回调
    static Response.Listener<String> listener_uninLogin = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            if (app_loading_Dialog != null) {
                app_loading_Dialog.dismiss();
            }

            JSONObject obj = ResponseTool.responseToJson(response);
            LogTool.logerror("login response", obj.toString());
            try {
                // A missing key or wrong type anywhere below throws a JSON exception, which the
                // catch turns into the generic login-failed toast.
                int code = obj.getInt("code");
                if (code == 0) {
                    JSONObject data = obj.getJSONObject("data");
                    int is_first = data.getInt("first_login");
                    // First-time users go only to OldOrNewUserActivity; none of uid, user_id,
                    // user_date or user_type are filled on this path.
                    if (is_first == 1) {
                        Intent iten = new Intent(OrderInfoUtil2_0.m_act, OldOrNewUserActivity.class);
                        OrderInfoUtil2_0.m_act.startActivity(iten);
                        OrderInfoUtil2_0.m_act.finish();
                    } else {
                        int pop = data.getInt("pop");
                        if (pop == 1) {
                            pop_open = true;
                            pop_text = data;
                        }
                        uid = data.getString("uid");

                        // apply() writes the uid to disk asynchronously; the in-memory uid field
                        // is already set.
                        N2pingApplication.editor.putString("uid", uid);
                        N2pingApplication.editor.apply();

                        user_id = data.getString("username");
                        user_date = data.getString("expire_date");
                        user_type = data.getString("package_name");
                        //分享数据:
                        StringTool.initShareMsg(data);

                        int expired0 = data.getInt("expired");

                        if (expired0 == 1) {
                            expired = true;
                        }
                        // A feedback URL opens BrowserActivity in addition to SpeedActivity, which
                        // is still started below.
                        if (data.has("feedback")) {
                            Intent browser_intent = new Intent(OrderInfoUtil2_0.m_act, BrowserActivity.class);
                            browser_intent.putExtra("url", data.getString("feedback"));
                            OrderInfoUtil2_0.m_act.startActivity(browser_intent);
                        }


                        Intent intent = new Intent(OrderInfoUtil2_0.m_act, SpeedActivity.class);
                        intent.putExtra("USER_PHONE", user_id);

                        Map<String, Object> eventValue = new HashMap<String, Object>();
                        eventValue.put("af_content_id", uid);
                        // Reports an AppsFlyer "af_login" event with the server uid as content id.
                        AppsFlyerLib.getInstance().trackEvent(app_ctx, "af_login", eventValue);
                        OrderInfoUtil2_0.m_act.startActivity(intent);
                        OrderInfoUtil2_0.m_act.finish();
                    }
                } else {
                    String info = obj.getString("info");
                    Toast.makeText(OrderInfoUtil2_0.m_act, info, Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                LogTool.logException("login error", e);
                Toast.makeText(OrderInfoUtil2_0.m_act, "登陆失败", Toast.LENGTH_LONG).show();
            }
        }
    };

    //微信登陆
    public static void loginWechat(Context ctx) {
        // Checks run in order: first whether WeChat is installed, then whether its API is
        // supported. Only when both pass is the request sent.
        if (!app_wx_api.isWXAppInstalled()) {
            Toast.makeText(app_ctx, "请先安装微信应用", Toast.LENGTH_SHORT).show();
        } else if (!app_wx_api.isWXAppSupportAPI()) {
            Toast.makeText(app_ctx, "请先更新微信应用", Toast.LENGTH_SHORT).show();
        } else {
            // 发送授权登录请求
            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";       //应用授权作用域
            // The state value is echoed back unchanged with the WeChat auth response.
            req.state = "wechat_sdk_demo_test";
            app_wx_api.sendReq(req);

            // The dialog is shown after sendReq returns; nothing in this method dismisses it.
            app_loading_Dialog = new LoadingDialogActivity(ctx);
            app_loading_Dialog.show();
        }
    }


    /**
     * 支付宝自动签名
     *
     */
    public static void authV2(Activity act) {
        m_ali_act = act;
        // Any empty value among PID, APPID and TARGET_ID, or both private keys being empty, shows
        // a warning dialog and stops before any network call.
        if (TextUtils.isEmpty(PID) || TextUtils.isEmpty(APPID)
                || (TextUtils.isEmpty(RSA2_PRIVATE) && TextUtils.isEmpty(RSA_PRIVATE))
                || TextUtils.isEmpty(TARGET_ID)) {
            new AlertDialog.Builder(act)
                    .setTitle("警告").setMessage("需要配置PARTNER |" + "APP_ID| RSA_PRIVATE| TARGET_ID")
                    .setPositiveButton("确定",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialoginterface, int i) {
                                }
                            }).show();
            return;
        }
        // Chooses RSA2 signing whenever RSA2_PRIVATE is non-empty; otherwise the auth map is built
        // for the older RSA type.
        boolean rsa2 = (RSA2_PRIVATE.length() > 0);
        Map<String, String> authInfoMap = OrderInfoUtil2_0.buildAuthInfoMap(PID, APPID, TARGET_ID, rsa2);
        // This exact string is both sent to the server for signing and later joined with the
        // returned sign, so it must not change between the two steps.
        final String authInfo = OrderInfoUtil2_0.buildOrderParam(authInfoMap);
        app_loading_Dialog = new LoadingDialogActivity(act);
        app_loading_Dialog.show();
        // The server signs the auth info; AuthTask takes it with the sign appended.
        WebAPI.requestAliSign(WebAPI.aliSignPrepare(authInfo), new CallebexWebAPI.CallebexCallback() {
            @Override
            public void onSuccess(String result) {
                app_loading_Dialog.dismiss();
                JSONObject obj = ResponseTool.responseToJson(result);
                // A response code of 0 passes data.sign on to afterSignKeyReceived. An unparsable
                // body shows network_anomaly, and any other code shows the server's info text.
                if (obj != null && obj.optInt("code", -1) == 0) {
                    afterSignKeyReceived(authInfo, obj.optJSONObject("data").optString("sign"), m_ali_act);
                } else {
                    Toast.makeText(app_ctx, obj == null ? app_ctx.getString(R.string.network_anomaly) : obj.optString("info"), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                app_loading_Dialog.dismiss();
                Toast.makeText(app_ctx, app_ctx.getString(R.string.network_anomaly), Toast.LENGTH_LONG).show();
            }
        });
    }


    /**
     * Joins the info and the sign with a single "&". For example, "app_id=1" and "sign=abc" become
     * "app_id=1&sign=abc", which is handed to AuthTask as one string.
     */
    public static void afterSignKeyReceived(String info, String sign, final Activity act) {
        final String authInfo = info + "&" + sign;
        Runnable authRunnable = new Runnable() {
            @Override
            public void run() {
                // 构造AuthTask 对象
                AuthTask authTask = new AuthTask(act);
                // 调用授权接口，获取授权结果
                Map<String, String> result = authTask.authV2(authInfo, true);
                Message msg = new Message();
                msg.what = SDK_AUTH_FLAG;
                msg.obj = result;
                mHandler.sendMessage(msg);
            }
        };

        // AuthTask.authV2 blocks until the Alipay flow ends, so it runs on a new thread, and its
        // result returns to mHandler instead of touching the UI here.
        Thread authThread = new Thread(authRunnable);
        authThread.start();
    }

    /**
     * Created with the no-argument Handler constructor, so it is bound to the looper of the thread
     * that first initializes BaseInfo. That is where the auth results posted from the worker
     * thread are handled.
     */
    @SuppressLint("HandlerLeak")
    public static Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_AUTH_FLAG: {
                    // msg.obj is cast unchecked to the result map that afterSignKeyReceived put
                    // there.
                    AuthResult authResult = new AuthResult((Map<String, String>) msg.obj, true);
                    String resultStatus = authResult.getResultStatus();
                    // 判断resultStatus 为“9000”且result_code 为“200”则代表授权成功
                    if (TextUtils.equals(resultStatus, "9000") && TextUtils.equals(authResult.getResultCode(), "200")) {
                        Toast.makeText(app_ctx, "授权成功" + "\n" , Toast.LENGTH_SHORT).show();
                        authcode = authResult.getAuthCode();
                        provider = "alipay";
                        // Credentials are written before the server login starts, so they are
                        // stored even if requestUnionLogin later fails.
                        BaseInfo.saveToSharePre();
                        BaseInfo.requestUnionLogin();
                    } else {
                        // 其他状态值则为授权失败
                        if (app_loading_Dialog != null) {
                            app_loading_Dialog.dismiss();
                        }
                        // The failure toast also shows whatever auth code came back, which may be
                        // null.
                        Toast.makeText(app_ctx, "授权失败" + String.format("authCode:%s", authResult.getAuthCode()), Toast.LENGTH_SHORT).show();

                    }
                    break;
                }
                default:
                    break;
            }
        }
    };






    /**
     * Writes the six credential fields to the private "callebex_n2ping" preferences with a
     * synchronous commit. A null field removes its key, as a null value in putString does. It
     * needs OrderInfoUtil2_0.m_act to be non-null.
     */
    public static void saveToSharePre(){
        SharedPreferences sp = OrderInfoUtil2_0.m_act.getSharedPreferences("callebex_n2ping", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("access_token", BaseInfo.access_token);
        editor.putString("headimgurl", BaseInfo.headimgurl);

        editor.putString("identity", BaseInfo.identity);
        editor.putString("provider", BaseInfo.provider);

        editor.putString("nickname", BaseInfo.nickname);

        editor.putString("authcode", BaseInfo.authcode);

        editor.commit();
    }
    //登陆回调
    static com.android.volley.Response.ErrorListener errorListener = new com.android.volley.Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Toast.makeText(OrderInfoUtil2_0.m_act, OrderInfoUtil2_0.m_act.getString(R.string.network_anomaly), Toast.LENGTH_LONG).show();
            if (app_loading_Dialog != null) {
                app_loading_Dialog.dismiss();
            }
        }
    };


    /**
     * Builds the request token from the current static credential fields, so authcode, provider
     * and the others must already be set. The third argument is always an empty string.
     */
    public static void requestUnionLogin() {

        String cmToken = WebAPI.unionLoginPrepare(access_token, headimgurl, "", provider, nickname, authcode, qq_unionid);

        WebAPI.requestUnionLogin(cmToken, new CallebexWebAPI.CallebexCallback() {
            @Override
            public void onSuccess(String result) {
                if (app_loading_Dialog != null) {
                    app_loading_Dialog.dismiss();
                    // The reference is cleared after dismissing, so later callbacks and null
                    // checks see that no dialog is showing.
                    app_loading_Dialog=null;
                }
                JSONObject obj = ResponseTool.responseToJson(result);
                LogTool.logerror("login response", obj.toString());
                try {
                    int code = obj.getInt("code");
                    if (code == 0) {
                        JSONObject data = obj.getJSONObject("data");
                        int is_first = data.getInt("first_login");
                        if (is_first == 1) {
                            Intent iten = new Intent(OrderInfoUtil2_0.m_act, OldOrNewUserActivity.class);
                            OrderInfoUtil2_0.m_act.startActivity(iten);
                            OrderInfoUtil2_0.m_act.finish();
                        } else {
                            int pop = data.getInt("pop");
                            if (pop == 1) {
                                pop_open = true;
                                pop_text = data;
                            }
                            uid = data.getString("uid");

                            N2pingApplication.editor.putString("uid", uid);
                            N2pingApplication.editor.apply();

                            user_id = data.getString("username");
                            // For this login path, the nickname is replaced by the server's
                            // username.
                            nickname = user_id;
                            user_date = data.getString("expire_date");
                            user_type = data.getString("package_name");
                            //分享数据:
                            StringTool.initShareMsg(data);

                            int expired0 = data.getInt("expired");

                            if (expired0 == 1) {
                                expired = true;
                            }
                            if (data.has("feedback")) {
                                Intent browser_intent = new Intent(OrderInfoUtil2_0.m_act, BrowserActivity.class);
                                browser_intent.putExtra("url", data.getString("feedback"));
                                OrderInfoUtil2_0.m_act.startActivity(browser_intent);
                            }


                            Intent intent = new Intent(OrderInfoUtil2_0.m_act, SpeedActivity.class);
                            intent.putExtra("USER_NAME", user_id);
                            // This path also logs a Facebook "Login" app event, which
                            // listener_uninLogin does not.
                            AppEventsLogger logger = AppEventsLogger.newLogger(app_ctx);
                            logger.logEvent("Login");
                            Map<String, Object> eventValue = new HashMap<String, Object>();
                            eventValue.put("af_content_id", uid);
                            AppsFlyerLib.getInstance().trackEvent(app_ctx, "af_login", eventValue);
                            OrderInfoUtil2_0.m_act.startActivity(intent);
                            OrderInfoUtil2_0.m_act.finish();
                        }
                    } else {
                        String info = obj.getString("info");
                        Toast.makeText(OrderInfoUtil2_0.m_act, info, Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    LogTool.logException("login error", e);
                    Toast.makeText(OrderInfoUtil2_0.m_act, "登陆失败", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                Toast.makeText(OrderInfoUtil2_0.m_act, OrderInfoUtil2_0.m_act.getString(R.string.network_anomaly), Toast.LENGTH_LONG).show();
                if (app_loading_Dialog != null) {
                    app_loading_Dialog.dismiss();
                }
            }
        });
        // The dialog is created after the request has been queued and uses m_ali_act as its host
        // activity.
        app_loading_Dialog= new LoadingDialogActivity(m_ali_act);
        app_loading_Dialog.show();
    }



    /**
     * Joins the device model and the incremental build with an underscore; for example, model "X1"
     * and build "123" give "X1_123".
     */
    public static String getSytemVersion() {
        return Build.MODEL+ "_"+Build.VERSION.INCREMENTAL;
    }


    /**
     * Returns the cached value when it is non-empty. Otherwise it asks CommonUtils.getMac and, if
     * that returns null or empty, falls back to a random 25-character string. The fallback is
     * cached in memory only, so a new process gets a new value.
     */
    public static String getMac(){
        if (app_mac!=null&&!app_mac.isEmpty()) {
            return app_mac;
        }
        else{
            app_mac= CommonUtils.getMac();
            if (app_mac==null||app_mac.isEmpty()){
               app_mac = RandomString(25);
            }
            return app_mac;
        }
    }
    /**
     * str has 26 + 26 + 10 = 62 characters, so nextInt(62) gives indexes 0 to 61 and every
     * character can be picked. A length of 25 yields 25 characters.
     */
    private static String RandomString(int length)
    {
        String str="abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        Random random=new Random();
        StringBuffer buf=new StringBuffer();
        for(int i = 0;i<length; i++)
        {
            int num=random.nextInt(62);
            buf.append(str.charAt(num));
        }
        return buf.toString();
    }


    //获取Mac地址
    public static String macAddress() throws SocketException {
        String address = null;
        // 把当前机器上的访问网络接口的存入 Enumeration集合中
        Enumeration<NetworkInterface> interfaces =  NetworkInterface.getNetworkInterfaces();
        while (interfaces.hasMoreElements()) {
            NetworkInterface netWork =interfaces.nextElement();
            // 如果存在硬件地址并可以使用给定的当前权限访问，则返回该硬件地址（通常是 MAC）。
            byte[] by = netWork.getHardwareAddress();
            if (by == null || by.length == 0) {
                continue;
            }
            StringBuilder builder = new StringBuilder();
            for (byte b : by) {
                // %02X prints each byte as two uppercase hex digits, with negative bytes shown
                // unsigned; for example, bytes 0x0A and -1 give "0A:FF:".
                builder.append(String.format("%02X:", b));
            }
            if (builder.length() > 0) {
                // Drops the trailing colon, turning "0A:FF:" into "0A:FF".
                builder.deleteCharAt(builder.length() - 1);
            }
            String mac = builder.toString();
            // 只取 Wi-Fi 接口 wlan0 的地址
            if (netWork.getName().equals("wlan0")) {
                address = mac;
            }
        }
        return address;
    }


}
