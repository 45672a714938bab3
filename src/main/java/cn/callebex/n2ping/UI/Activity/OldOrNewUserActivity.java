/*
 * Lets the user choose between a new-account path and a returning-account path. The returning path
 * opens BindPNAccountActivity and closes this screen. The new path calls requestLink, which sends
 * the account details held in BaseInfo to the server while a loading dialog shows. On result code
 * 0 the reply's data fills BaseInfo, the uid is persisted, login events are logged and
 * SpeedActivity opens. Any other code or a malformed reply shows a toast and leaves the user on
 * this screen.
 */
package cn.callebex.n2ping.UI.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import cn.callebex.n2ping.BaseClass.BaseActivity;
import cn.callebex.n2ping.BaseClass.BaseInfo;
import cn.callebex.n2ping.R;
import cn.callebex.n2ping.Tools.LogTool;
import cn.callebex.n2ping.Tools.ResponseTool;
import cn.callebex.n2ping.Tools.StringTool;
import cn.callebex.n2ping.WebAPI.WebAPI;
import cn.callebex.n2ping.util.CallebexWebAPI;
import cn.callebex.n2ping.util.N2pingApplication;

import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsLogger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class OldOrNewUserActivity extends BaseActivity implements View.OnClickListener{

    Button BT_new_user;
    Button BT_old_user;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_oldornew_user);

        initView();
        BT_new_user.setOnClickListener(this);
        BT_old_user.setOnClickListener(this);
    }

    private void initView(){
        BT_new_user = (Button)findViewById(R.id.oon_new_user);
        BT_old_user = (Button)findViewById(R.id.oon_old_user);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.oon_new_user:
                requestLink();
                break;
            case R.id.oon_old_user:
                Intent intent = new Intent(this,BindPNAccountActivity.class);
                startActivity(intent);
                finish();
                break;
        }
    }

    public void requestLink() {
        // The dialog lives in BaseInfo, so both callbacks dismiss it through that shared field and
        // set it to null to skip a second dismissal.
        BaseInfo.app_loading_Dialog = new LoadingDialogActivity(this);
        BaseInfo.app_loading_Dialog.show();
         // The leading "none", 0, "0", "0" values and the later "ANDROID" and "0" are fixed here.
         // The rest come from the BaseInfo fields access_token, headimgurl, identity, provider,
         // nickname and authcode.
         String str = WebAPI.linkAccountPrepare("none",0,"0", "0",
                BaseInfo.access_token,
                BaseInfo.headimgurl,
                BaseInfo.identity,
                BaseInfo.provider,
                BaseInfo.nickname,
                "ANDROID",
                 "0",
                BaseInfo.authcode);
        WebAPI.requestLinkAccount(str, new CallebexWebAPI.CallebexCallback() {
            @Override
            public void onSuccess(String result) {


                if (BaseInfo.app_loading_Dialog != null) {
                    BaseInfo.app_loading_Dialog.dismiss();
                    BaseInfo.app_loading_Dialog = null;
                }


                JSONObject obj = ResponseTool.responseToJson(result);
                LogTool.logerror("login response", obj.toString());
                try {

                    // Only code 0 counts as success; any other value shows the server's "info"
                    // text as a long toast.
                    int code = obj.getInt("code");
                    if (code == 0) {
                        JSONObject data = obj.getJSONObject("data");
                        int pop = data.getInt("pop");
                        if (pop == 1) {
                            // Sets BaseInfo.pop_open, which is a separate flag from the pop_open0
                            // that NewsActivity sets, and keeps the data object in pop_text.
                            BaseInfo.pop_open = true;
                            BaseInfo.pop_text = data;
                        }


                        BaseInfo.uid = data.getString("uid");
                        // The uid is persisted before the remaining keys are read. If a later key
                        // is missing, the new uid stays saved while the catch still reports
                        // failure.
                        N2pingApplication.editor.putString("uid",BaseInfo.uid);
                        N2pingApplication.editor.apply();

                        BaseInfo.user_id = data.getString("username");
                        BaseInfo.user_date = data.getString("expire_date");
                        BaseInfo.user_type = data.getString("package_name");
                        /**
                         * 初始化分享内容
                         */
                        StringTool.initShareMsg(data);

                        // expired is only raised here; a reply that is not expired leaves any
                        // earlier true value unchanged.
                        if (data.getInt("expired") == 1) {
                            BaseInfo.expired = true;
                        }
                        // The feedback page is started before SpeedActivity, so it ends up beneath
                        // it.
                        if (data.has("feedback")) {
                            Intent browser_intent = new Intent(OldOrNewUserActivity.this, BrowserActivity.class);
                            browser_intent.putExtra("url", data.getString("feedback"));
                            startActivity(browser_intent);

                        }
                        Intent intent = new Intent(OldOrNewUserActivity.this, SpeedActivity.class);
                        intent.putExtra("USER_NAME", BaseInfo.user_id);


                        AppEventsLogger logger = AppEventsLogger.newLogger(OldOrNewUserActivity.this);
                        logger.logEvent("Login");


                        // The uid is sent to AppsFlyer as af_content_id on its af_login event;
                        // this event and the Facebook "Login" event fire only on success.
                        Map<String, Object> eventValue = new HashMap<String, Object>();
                        eventValue.put("af_content_id", BaseInfo.uid);
                        AppsFlyerLib.getInstance().trackEvent(BaseInfo.app_ctx,  "af_login", eventValue);


                        startActivity(intent);
                        finish();


                    } else {//登陆失败弹出错误提示信息
                        String info = obj.getString("info");
                        Toast.makeText(OldOrNewUserActivity.this, info, Toast.LENGTH_LONG).show();
                    }

                } catch (Exception e) {
                    String error_content = "line 428" + Log.getStackTraceString(e);
                    LogTool.logException("login error", e);
                    // Any missing key or wrong type ends up here: the user sees a generic
                    // login-failed toast and stays on this screen.
                    Toast.makeText(OldOrNewUserActivity.this, "登陆失败", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // A network failure changes nothing in BaseInfo except the loading dialog field.
                Toast.makeText(OldOrNewUserActivity.this, getString(R.string.network_anomaly), Toast.LENGTH_LONG).show();
                if (BaseInfo.app_loading_Dialog != null) {
                    BaseInfo.app_loading_Dialog.dismiss();
                    BaseInfo.app_loading_Dialog = null;
                }
            }
        });
    }
}
