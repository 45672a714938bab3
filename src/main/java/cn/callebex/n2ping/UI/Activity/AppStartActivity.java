/*
 * On launch it fires two requests without waiting for them: a start statistic, and the QQ-login
 * switch, whose reply sets BaseInfo.app_show_qq only when code is 0. It then takes one path. A
 * saved username opens the matching login screen with autoLogin set. Otherwise a stored provider
 * loads the third-party fields back into BaseInfo and calls requestUnionLogin. With neither, the
 * screen stays and waits for the login or register button.
 */
package cn.callebex.n2ping.UI.Activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import org.json.JSONObject;

import cn.callebex.n2ping.BaseClass.BaseActivity;
import cn.callebex.n2ping.BaseClass.BaseInfo;
import cn.callebex.n2ping.BaseClass.OrderInfoUtil2_0;
import cn.callebex.n2ping.R;
import cn.callebex.n2ping.Tools.ResponseTool;
import cn.callebex.n2ping.WebAPI.StatisticsCallback;
import cn.callebex.n2ping.WebAPI.WebAPI;
import cn.callebex.n2ping.util.CallebexWebAPI;

/**
 * Launcher: reports the start, asks whether QQ login is offered, then logs in with the saved
 * login ("autoLogin" prefs, written by WebAPI.loginPrepare) or third-party sign-in ("callebex_n2ping" prefs),
 * or leads to logging in and registering.
 */
public class AppStartActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Static handle set in onCreate. It always holds the most recently created instance.
     */
    public static AppStartActivity AppStartActivity_instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppStartActivity_instance = this;
        setContentView(R.layout.activity_app_start);
        findViewById(R.id.bt_start_login).setOnClickListener(this);
        findViewById(R.id.bt_start_register).setOnClickListener(this);
        WebAPI.RequestStatisticsReport(WebAPI.statisticsReportPrepare("open_app"), new StatisticsCallback());
        WebAPI.requestEnableQQ(WebAPI.appStartPrepare(), new CallebexWebAPI.CallebexCallback() {
            @Override
            public void onSuccess(String result) {
                JSONObject obj = ResponseTool.responseToJson(result);
                // Any other code, or a reply that cannot be parsed, leaves app_show_qq unchanged.
                // A missing enable counts as 1, so QQ login is shown.
                if (obj != null && obj.optInt("code", -1) == 0) {
                    BaseInfo.app_show_qq = obj.optJSONObject("data").optInt("enable", 1) == 1;
                }
            }
        });
        SharedPreferences prefs = getSharedPreferences("autoLogin", MODE_PRIVATE);
        String username = prefs.getString("username", "");
        SharedPreferences sns = getSharedPreferences("callebex_n2ping", MODE_PRIVATE);
        // When both are stored, the saved username takes priority over a third-party provider.
        if (!username.isEmpty()) {
            int countryCode = prefs.getInt("country_code", 0);
            // country_code 0 opens LoginEAActivity and any other value opens LoginPNActivity.
            // Example: 86 opens LoginPNActivity.
            Intent intent = new Intent(this, countryCode == 0 ? LoginEAActivity.class : LoginPNActivity.class);
            intent.putExtra("autoLogin", true);
            startActivity(intent);
        } else if (sns.getString("provider", null) != null) {
            // A third-party sign-in stored by saveToSharePre signs in again; log out clears it.
            BaseInfo.provider = sns.getString("provider", null);
            BaseInfo.access_token = sns.getString("access_token", null);
            BaseInfo.identity = sns.getString("identity", null);
            BaseInfo.nickname = sns.getString("nickname", null);
            BaseInfo.headimgurl = sns.getString("headimgurl", null);
            BaseInfo.authcode = sns.getString("authcode", null);
            // qq_unionid falls back to an empty string, while the other fields fall back to null.
            BaseInfo.qq_unionid = sns.getString("qq_unionid", "");
            // Both activity fields are set before requestUnionLogin, so the union login has this
            // screen to start from.
            OrderInfoUtil2_0.m_act = this;
            BaseInfo.m_ali_act = this;
            BaseInfo.requestUnionLogin();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_start_login:
                // Both buttons lead to the PN screens.
                startActivity(new Intent(this, LoginPNActivity.class));
                break;
            case R.id.bt_start_register:
                startActivity(new Intent(this, RegisterPNActivity.class));
                break;
            default:
                break;
        }
    }
}
