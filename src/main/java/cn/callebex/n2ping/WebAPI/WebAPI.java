/*
 * Builds the request bodies for the client's server calls and sends them. Most endpoints come as a
 * pair. A xxxPrepare method calls prepare() to refresh the static device fields, fills a
 * JSONObject (a JSONArray for path uploads), turns it into JSON text and returns that text run
 * through AES256Coder.encode. The matching requestXxx method passes the result to postRequest with
 * BaseString.PRE (BaseString.PRE_H5 for statistics) plus an endpoint path. The result goes out as
 * the form field "info", and the supplied callback gets the reply. requestQQUnion is the one GET
 * and does not use postRequest.
 */
package cn.callebex.n2ping.WebAPI;

import android.content.Context;
import android.content.SharedPreferences;

import cn.callebex.n2ping.BaseClass.BaseInfo;
import cn.callebex.n2ping.BaseClass.BaseString;
import cn.callebex.n2ping.Tools.LogTool;
import cn.callebex.n2ping.core.callebex.CallebexCore;
import cn.callebex.n2ping.core.callebex.OptimalEntranceExit;
import cn.callebex.n2ping.encrypt.AES256Coder;
import cn.callebex.n2ping.util.CallebexWebAPI;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.HttpMethod;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class WebAPI {
    /**
     * These static fields are shared by all callers and overwritten on every prepare() call. They
     * stay null until prepare() first runs.
     */
    public static String mac;
    public static String client_version;
    public static String system_plat;
    public static String system;
    public static String os_version;

    /**
     * The base URL can be overridden by the system property "n2ping.qq_graph" and defaults to the
     * public QQ graph host. The token is concatenated straight into the query string, and
     * "unionid=1" asks for the union id in the reply.
     */
    public static void requestQQUnion(String access_token, CallebexWebAPI.CallebexCallback callbackFun){
        String uri = System.getProperty("n2ping.qq_graph", "https://graph.qq.com/") + "oauth2.0/me?access_token=" + access_token + "&unionid=1";
        RequestParams params = new RequestParams(uri);
        params.setMethod(HttpMethod.GET);
        params.setAsJsonContent(false);
        params.setHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
        x.http().get(params, callbackFun);
    }

    /**
     * Re-reads the device values on each call rather than caching them once, so a body built right
     * after this sees the current MAC and OS version. Every Prepare method except aliSignPrepare
     * calls this first.
     */
    public static void prepare(){
        mac = BaseInfo.getMac();
        client_version = BaseString.CLIENT_VERSION;
        system_plat = "mobile";
        system = "android";
        os_version = BaseInfo.getSytemVersion();
    }


    /**
     * The social account fields go in a nested "third_account" object, and uid, mac and language
     * sit at the top level. If a put throws, the catch keeps whatever was already added, and that
     * partial object is still encoded and returned.
     */
    public static String LinkSnsPrepare(String access_token, String avatar_url, String identity, String provider, String nickname, int uid){
        prepare();
        JSONObject obj = new JSONObject();
        try {
            JSONObject innerobj = new JSONObject();
            innerobj.put("access_token", access_token);
            innerobj.put("avatar_url", avatar_url);
            innerobj.put("identity", identity);
            innerobj.put("provider", provider);
            innerobj.put("nickname", nickname);
            obj.put("third_account", innerobj);
            obj.put("mac", mac);
            obj.put("uid", uid);
            obj.put("language", BaseInfo.SystemLanguage);
        }catch (Exception e){
            e.printStackTrace();
        }
        // This encode step ends every Prepare method in the same way: the JSON text, passed
        // through AES256Coder.encode and wrapped in a String, is what postRequest sends as "info".
        String body = obj.toString();
        return new String(AES256Coder.encode(body));
    }

    /**
     * Each request method only chooses the endpoint path. The body must come from the matching
     * Prepare method.
     */
    public static void RequestLinkSns(String info, CallebexWebAPI.CallebexCallback callback){
        String url = BaseString.PRE + "l3client/user/link-sns";
        postRequest(url, info, callback);
    }

    public static String LinkedSnsPrepare(int uid){
        prepare();
        JSONObject obj = new JSONObject();
        try {
            obj.put("uid", uid);
            obj.put("mac", mac);
            obj.put("language", BaseInfo.SystemLanguage);
        }catch (Exception e){
            e.printStackTrace();
        }
        String body = obj.toString();
        return new String(AES256Coder.encode(body));
    }

    public static void RequestLinkedSns(String info, CallebexWebAPI.CallebexCallback callback){
        String url = BaseString.PRE + "l3client/user/linked-sns";
        postRequest(url, info, callback);
    }

    public static String BindEmailPrepare(int uid, String mail, String password){
        prepare();
        JSONObject obj = new JSONObject();

        try {
            obj.put("uid", uid);
            obj.put("mac", mac);
            obj.put("mail", mail);
            obj.put("language", BaseInfo.SystemLanguage);
            // An empty password leaves the key out. A null password throws NullPointerException
            // here, which the catch below absorbs. The body then has uid, mac, mail and language
            // but no password.
            if(!password.equals("")){
                obj.put("password", password);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        String body = obj.toString();
        return new String(AES256Coder.encode(body));
    }

    public static void RequestBindEmail(String info, CallebexWebAPI.CallebexCallback callback){
        String url = BaseString.PRE + "l3client/user/bind-mail";
        postRequest(url, info, callback);
    }

    public static String BindPhonePrepare(int uid, String phone, String country_code, String verify_code, String password){
        prepare();
        JSONObject obj = new JSONObject();

        try {
            obj.put("uid", uid);
            obj.put("mac", mac);
            obj.put("phone", phone);
            obj.put("country_code", country_code);
            obj.put("verify_code", verify_code);
            obj.put("language", BaseInfo.SystemLanguage);
            // This works the same way as bind-mail. Language is put before the check, so a null
            // password drops only the "password" key.
            if(!password.equals("")){
                obj.put("password", password);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        String body = obj.toString();
        return new String(AES256Coder.encode(body));
    }

    public static void RequestBindPhone(String info, CallebexWebAPI.CallebexCallback callback){
        String url = BaseString.PRE + "l3client/user/bind-phone";
        postRequest(url, info, callback);
    }

    /**
     * Sends only mac and uid. Unlike most bodies here, it carries no language field.
     */
    public static String AccelerationModesPrepare(int uid){
        prepare();
        JSONObject obj = new JSONObject();

        try {
            obj.put("mac", mac);
            obj.put("uid", uid);
        }catch (Exception e){
            e.printStackTrace();
        }
        String body = obj.toString();
        return new String(AES256Coder.encode(body));
    }

    public static void RequestAcceleretionModes(String info, CallebexWebAPI.CallebexCallback callback){
        String url = BaseString.PRE + "l3client/rule/get-acceleration-modes";
        postRequest(url, info, callback);
    }

    /**
     * Reports one named event. "code" is the value StatisticsCallback saved from an earlier report
     * reply, or "" when nothing has been saved yet. "source" is the app channel name, or "direct"
     * when that name is null or empty.
     */
    public static String statisticsReportPrepare(String event){

        prepare();
        String platform = "android";
        SharedPreferences pref = BaseInfo.app_ctx.getSharedPreferences("callebex_n2ping", Context.MODE_PRIVATE);
        String code = "";
        if(pref != null){
            code = pref.getString("code", "");
        }
        JSONObject obj = new JSONObject();
        try {
            obj.put("platform", platform);
            obj.put("mac", mac);
            obj.put("event", event);
            if (BaseInfo.app_channel_name != null && !BaseInfo.app_channel_name.isEmpty()){ //检测到添加了渠道名，那么设置渠道名
                obj.put("source", BaseInfo.app_channel_name);
            } else {
                obj.put("source", "direct");
            }

            obj.put("code", code);
            obj.put("language", BaseInfo.SystemLanguage);
        }catch (JSONException e){
            LogTool.logException("VerifyCode", e);
        }
        String body = obj.toString();
        return new String(AES256Coder.encode(body));
    }

    /**
     * Takes a StatisticsCallback rather than the general callback type, so a successful reply
     * always refreshes the stored code. It is also the only call that uses the PRE_H5 base.
     */
    public static void RequestStatisticsReport(String info, StatisticsCallback callback){
        String url = BaseString.PRE_H5 + "l3client/statistics/report";
        postRequest(url, info, callback);
    }


    /**
     * Sends platform "ANDROID" in upper case, while the statistics and register bodies send
     * "android".
     */
    public static String appStartPrepare(){
        prepare();
        JSONObject obj = new JSONObject();
        try {
            obj.put("platform", "ANDROID");
            obj.put("client_version", client_version);
            obj.put("language", BaseInfo.SystemLanguage);
        }catch (Exception e){
            e.printStackTrace();
        }
        String body = obj.toString();
        return new String(AES256Coder.encode(body));
    }

    public static void RequestAppStart(String info, CallebexWebAPI.CallebexCallback callback){
        String url = BaseString.PRE + "l3client/parameters/startup";
        postRequest(url, info, callback);
    }

    /**
     * Before building the body, it writes the username, password and country code to the
     * "autoLogin" preferences with apply(), which saves in the background. logoutPrepare later
     * resets these same three keys.
     */
    public static String loginPrepare(String username, String password, int country_code){
        prepare();
        SharedPreferences prefs = BaseInfo.app_ctx.getSharedPreferences("autoLogin", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("username", username);
        editor.putString("password", password);
        editor.putInt("country_code", country_code);
        editor.apply();
        JSONObject obj = new JSONObject();
        try {
            obj.put("username", username);
            obj.put("password", password);
            obj.put("mac", mac);
            obj.put("client_version", client_version);
            obj.put("system_plat", system_plat);
            obj.put("system", system);
            obj.put("os_version", os_version);
            obj.put("country_code", country_code);
            obj.put("language", BaseInfo.SystemLanguage);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String body = obj.toString();
        return new String(AES256Coder.encode(body));
    }

    public static void requestLogin(String info, CallebexWebAPI.CallebexCallback callbackFun){
        String url = BaseString.PRE + "l3client/user/login";
        postRequest(url, info, callbackFun);
    }

    /**
     * In org.json, putting a null value removes the key. So when the app channel name is null, the
     * body has no "promote_code" at all.
     */
    public static String emailRegisterPrepare(String mail, String password){
        prepare();
        String platform = "android";
        JSONObject obj = new JSONObject();
        try {
            obj.put("mail", mail);
            obj.put("password", password);
            obj.put("platform", platform);
            obj.put("language", BaseInfo.SystemLanguage);
            String app_channel_name = BaseInfo.app_channel_name;
            obj.put("promote_code", app_channel_name);
        }catch (JSONException e){
            LogTool.logException("VerifyCode", e);
        }
        String body = obj.toString();
        return new String(AES256Coder.encode(body));
    }

    public static void requestEmailRegister(String info, CallebexWebAPI.CallebexCallback callbackFun){
        String url = BaseString.PRE + "l3client/user/mail-register";
        postRequest(url, info, callbackFun);
    }

    /**
     * The caller supplies "type" unchanged, and it is sent without any check here.
     */
    public static String verifyCodePrepare(String country_code, String phone, String type){
        prepare();
        JSONObject obj = new JSONObject();
        try {
            obj.put("country_code", country_code);
            obj.put("phone", phone);
            obj.put("type", type);
            obj.put("language", BaseInfo.SystemLanguage);
        }catch (JSONException e){
            LogTool.logException("VerifyCode", e);
        }
        String body = obj.toString();
        return new String(AES256Coder.encode(body));
    }

    public static void requestVerifyCode(String info, CallebexWebAPI.CallebexCallback callbackFun){
        String url = BaseString.PRE + "l3client/phone/verify-code";
        postRequest(url, info, callbackFun);
    }

    /**
     * Country code and the verification "code" are strings here, while loginPrepare takes the
     * country code as an int. promote_code follows the same null rule as emailRegisterPrepare.
     */
    public static String phoneRegisterPrepare(String country_code, String phone, String password, String code){
        prepare();
        JSONObject obj = new JSONObject();
        try {
            obj.put("country_code", country_code);
            obj.put("phone", phone);
            obj.put("password", password);
            obj.put("code", code);
            obj.put("platform", "android");
            String app_channel_name = BaseInfo.app_channel_name;
            obj.put("promote_code", app_channel_name);
            obj.put("language", BaseInfo.SystemLanguage);
        }catch (JSONException e){
            e.printStackTrace();
        }
        String body = obj.toString();
        return new String(AES256Coder.encode(body));
    }

    /**
     * Phone register and reset password post to paths under "api/" rather than "l3client/".
     */
    public static void requestPhoneRegister(String info, CallebexWebAPI.CallebexCallback callbackFun){
        String url = BaseString.PRE + "api/user/register";
        postRequest(url, info, callbackFun);
    }

    public static String resetPhonePasswordPrepare(String country_code, String phone, String password, String code){
        prepare();
        JSONObject obj = new JSONObject();
        try {
            obj.put("country_code", country_code);
            obj.put("phone", phone);
            obj.put("password", password);
            obj.put("code", code);
            obj.put("language", BaseInfo.SystemLanguage);
        }catch (JSONException e){
            LogTool.logException("VerifyCode", e);
        }
        String body = obj.toString();
        return new String(AES256Coder.encode(body));
    }

    public static void requestResetPhonePassword(String info, CallebexWebAPI.CallebexCallback callbackFun){
        String url = BaseString.PRE + "api/user/reset-password";
        postRequest(url, info, callbackFun);
    }

    /**
     * This method and requestEnableQQ have no Prepare partner in this class, so the caller must
     * build the "info" value itself.
     */
    public static void requestAreaISP(String info, CallebexWebAPI.CallebexCallback callbackFun){
        String url = BaseString.PRE + "l3client/rule/area-isp-list";
        postRequest(url, info, callbackFun);
    }

    public static void requestEnableQQ(String info, CallebexWebAPI.CallebexCallback callbackFun){
        String url = BaseString.PRE + "l3client/parameters/enable-qq-login";
        postRequest(url, info, callbackFun);
    }




    /**
     * The mac parameter hides the static field of the same name, so the body carries the caller's
     * value. prepare() still refreshes the field for other users.
     */
    public static String heartBeatPrepare(String uid, String mac){
        prepare();
        JSONObject obj = new JSONObject();
        try {
            obj.put("uid", uid);
            obj.put("mac", mac);
            obj.put("language", BaseInfo.SystemLanguage);
        }catch (Exception e){
            e.printStackTrace();
        }
        String body = obj.toString();
        return new String(AES256Coder.encode(body));
    }

    public static void requestHeartBeat(String info, CallebexWebAPI.CallebexCallback callback){
        String url = BaseString.PRE + "l3client/user/heartbeat";
        postRequest(url, info, callback);
    }

    /**
     * Before building the body, it clears the saved login: username and password become "" and
     * country_code becomes -1. This leaves nothing for an auto-login to reuse.
     */
    public static String logoutPrepare(String uid){
        prepare();
        SharedPreferences prefs = BaseInfo.app_ctx.getSharedPreferences("autoLogin", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("username", "");
        editor.putString("password", "");
        editor.putInt("country_code", -1);
        editor.apply();

        JSONObject obj = new JSONObject();
        try {
            obj.put("uid", uid);
            obj.put("mac", mac);
            obj.put("language", BaseInfo.SystemLanguage);
        }catch (Exception e){
            e.printStackTrace();
        }
        String body = obj.toString();
        return new String(AES256Coder.encode(body));
    }

    public static void requestLogout(String info, CallebexWebAPI.CallebexCallback callback){
        String url = BaseString.PRE + "l3client/user/logout";
        postRequest(url, info, callback);
    }

    /**
     * The argument "type" is sent as "with_acceleration" and accMode as "acceleration_mode".
     */
    public static String speedRulePrepare(String uid, int type, int accMode){
        prepare();

        JSONObject obj = new JSONObject();
        try {
            obj.put("uid", uid);
            obj.put("mac", mac);
            obj.put("with_acceleration", type);
            obj.put("acceleration_mode", accMode);
            obj.put("language", BaseInfo.SystemLanguage);
        }catch (Exception e){
            e.printStackTrace();
        }
        String body = obj.toString();
        return new String(AES256Coder.encode(body));
    }

    public static void requestSpeedRule(String info, CallebexWebAPI.CallebexCallback callback){
        String url = BaseString.PRE + "l3client/rule/list";
        postRequest(url, info, callback);
    }

    public static String stopSpeedPrepare(String uid, int flow_id){
        prepare();

        JSONObject obj = new JSONObject();
        try {
            obj.put("uid", uid);
            obj.put("mac", mac);
            obj.put("flow_id", flow_id);
            obj.put("language", BaseInfo.SystemLanguage);
        }catch (Exception e){
            e.printStackTrace();
        }
        String body = obj.toString();
        return new String(AES256Coder.encode(body));
    }

    public static void requestStopSpeed(String info, CallebexWebAPI.CallebexCallback callback){
        String url = BaseString.PRE + "l3client/speed/end";
        postRequest(url, info, callback);
    }

    /**
     * The client version is read from BaseString.CLIENT_VERSION directly, and no mac is sent.
     */
    public static String uploadLogPrepare(String uid, String details){
        prepare();

        JSONObject obj = new JSONObject();
        try {
            obj.put("uid", uid);
            obj.put("client_version", BaseString.CLIENT_VERSION);
            obj.put("details", details);
            obj.put("language", BaseInfo.SystemLanguage);
        }catch (Exception e){
            e.printStackTrace();
        }
        String body = obj.toString();
        return new String(AES256Coder.encode(body));
    }

    public static void requestUploadLog(String info, CallebexWebAPI.CallebexCallback callback){
        String url = BaseString.PRE + "l3client/client-log/report";
        postRequest(url, info, callback);
    }

    public static String userInfoPrepare(String uid) {
        prepare();

        JSONObject obj = new JSONObject();
        try {
            obj.put("uid", uid);
            obj.put("mac", mac);
            obj.put("language", BaseInfo.SystemLanguage);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String body = obj.toString();
        return new String(AES256Coder.encode(body));
    }

    public static void requestUserInfo(String info, CallebexWebAPI.CallebexCallback callback){
        String url = BaseString.PRE + "l3client/user/profile";
        postRequest(url, info, callback);
    }

    /**
     * It skips prepare() because it uses none of the device fields. The sign type is always
     * "RSA2".
     */
    public static String aliSignPrepare(String auth_info){
        String sign_type = "RSA2";
        JSONObject obj = new JSONObject();
        try {
            obj.put("auth_info", auth_info);
            obj.put("sign_type", sign_type);
        }catch (JSONException e){
            e.printStackTrace();
        }
        String body = obj.toString();
        return new String(AES256Coder.encode(body));
    }

    public static void requestAliSign(String info, CallebexWebAPI.CallebexCallback callback){
        String url = BaseString.PRE + "api/alipay/sign";
        postRequest(url, info, callback);
    }

    /**
     * The inner try lets a failure while filling third_account still produce a body with the outer
     * device fields. "alipay_account" is always the literal "billing", and qq_unionid is passed in
     * by the caller.
     */
    public static String unionLoginPrepare(String access_token,
                                           String avatar_url,
                                           String identity,
                                           String provider,
                                           String nickname,
                                           String auth_code,
                                           String qq_unionid
    ) {
        prepare();
        JSONObject obj = new JSONObject();
        try {
            JSONObject obj_inner = new JSONObject();
            try {
                obj_inner.put("auth_code", auth_code);
                obj_inner.put("alipay_account", "billing");
                obj_inner.put("access_token", access_token);
                obj_inner.put("avatar_url", avatar_url);
                obj_inner.put("identity", identity);
                obj_inner.put("provider", provider);
                obj_inner.put("nickname", nickname);
                obj_inner.put("qq_unionid", qq_unionid);
            } catch (Exception e) {
                e.printStackTrace();
            }
            obj.put("third_account", obj_inner);
            obj.put("mac", mac);
            obj.put("client_version", client_version);
            obj.put("system_plat", system_plat);
            obj.put("system", system);
            obj.put("os_version", os_version);
            obj.put("language", BaseInfo.SystemLanguage);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String body = obj.toString();
        return new String(AES256Coder.encode(body));
    }

    public static void requestUnionLogin(String info, CallebexWebAPI.CallebexCallback callbackFun) {
        String url = BaseString.PRE + "l3client/user/union-login";
        postRequest(url, info, callbackFun);
    }

    /**
     * This adds type, username, password and country_code at the top level to the same
     * third_account and device fields that unionLoginPrepare sends. promote_code is taken from
     * BaseInfo.app_channel_name.
     */
    public static String linkAccountPrepare(
                                String type,
                                int country_code,
                                String username,
                           String password,
                           String access_token,
                           String avatar_url,
                           String identity,
                           String provider,
                           String nickname,
                           String platform,
                           String promote_code,
                           String auth_code
    ) {
        // The third_account block works the same way as in unionLoginPrepare, with its own inner
        // catch.
        prepare();
        String client_ip = null;


        JSONObject obj = new JSONObject();
        try {
            obj.put("type", type);
            obj.put("username", username);
            obj.put("password", password);
            JSONObject obj_inner = new JSONObject();
            try {
                obj_inner.put("auth_code", auth_code);
                obj_inner.put("alipay_account", "billing");
                obj_inner.put("access_token", access_token);
                obj_inner.put("avatar_url", avatar_url);
                obj_inner.put("identity", identity);
                obj_inner.put("provider", provider);
                obj_inner.put("nickname", nickname);
            } catch (Exception e) {
                e.printStackTrace();
            }
            obj.put("third_account", obj_inner);
            obj.put("mac", mac);
            obj.put("client_version", client_version);
            obj.put("system_plat", system_plat);
            obj.put("system", system);
            obj.put("os_version", os_version);
            obj.put("client_ip", client_ip);
            obj.put("language", BaseInfo.SystemLanguage);
            obj.put("platform", platform);
            obj.put("country_code", country_code);

            String app_channel_name = BaseInfo.app_channel_name;
            obj.put("promote_code", app_channel_name);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String body = obj.toString();
        return new String(AES256Coder.encode(body));
    }

    public static void requestLinkAccount(String info, CallebexWebAPI.CallebexCallback callbackFun) {
        String url = BaseString.PRE + "l3client/user/link-account";
        postRequest(url, info, callbackFun);
    }

//收集连接节点上传的方法
    public static String uploadPathsPrepare(List<OptimalEntranceExit> optList, Context context, boolean is_dns) {
        prepare();

        JSONArray jsonArray = new JSONArray();

        for (int i = 0; i < optList.size(); i++) {
            OptimalEntranceExit bestEE = optList.get(i);

            String uid = BaseInfo.uid;
            // This local mac hides the static field. It is read fresh from BaseInfo on each pass.
            String mac = BaseInfo.getMac();
            int flow_id = CallebexCore.app_flow_id;
            // The entrance IP and port are both sent as strings, so a port of 8080 appears in the
            // JSON as "8080".
            String entrance_ip = String.valueOf(bestEE.getEntranceIP());
            String entrance_port = String.valueOf(bestEE.getEntrancePort());
            String exit_addr = bestEE.getExitCode();
            String exit_nat = bestEE.getExitNat();
            // The int cast drops any fractional part, so a delay of 12.7 is reported as 12.
            int delay_a = (int) bestEE.getaPartDelay();
            int delay_b = (int) bestEE.getbPartDelay();
            int lost_a = bestEE.getaPartLost();
            int lost_b = bestEE.getbPartLost();
            int flow_level = bestEE.getFlow_level();
            int rule_id;
            if(is_dns)rule_id = -1;
            else rule_id = bestEE.getId(); //上传的时候如果是行为上传则使用上传rule_id,否则为-1

            JSONObject obj = new JSONObject();
            try{
                obj.put("uid", uid);
                obj.put("mac", mac);
                obj.put("flow_id", flow_id);
                obj.put("entrance_ip", entrance_ip);
                obj.put("entrance_port", entrance_port);
                obj.put("exit_addr", exit_addr);
                obj.put("exit_nat", exit_nat);
                obj.put("delay_a", delay_a);
                obj.put("delay_b", delay_b);
                obj.put("lost_a", lost_a);
                obj.put("lost_b", lost_b);
                obj.put("traffic_level", flow_level);
                obj.put("rule_id", rule_id);
                obj.put("language", BaseInfo.SystemLanguage);
            }catch (Exception e){
                e.printStackTrace();
            }
            // An element whose puts failed partway is still added to the array as it stands.
            jsonArray.put(obj);
        }
        String body = jsonArray.toString();
        return new String(AES256Coder.encode(body));
    }

    public static void requestUploadPaths(String info, CallebexWebAPI.CallebexCallback callbackFun){
        String url = BaseString.PRE + "l3client/path/batch-report";
        postRequest(url, info, callbackFun);
    }




    /**
     * Sends a form-urlencoded POST with the Prepare output as "info" and a fixed "mobile" field.
     * x.http().post runs asynchronously, and the result comes back through callbackFun.
     */
    public static void postRequest(String url, String info, CallebexWebAPI.CallebexCallback callbackFun){
        RequestParams params = new RequestParams(url);
        params.addBodyParameter("info", info);
        params.addBodyParameter("mobile", "mobile");
        params.setMethod(HttpMethod.POST);
        params.setAsJsonContent(false);
        params.setHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
        x.http().post(params, callbackFun);
    }
}
