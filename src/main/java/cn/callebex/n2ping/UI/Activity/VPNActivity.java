/*
 * Plays a roughly seven-second rocket and progress animation while it fetches speed rules from the
 * web API, then starts the VPN services from those rules. On a code 0 reply, speedRule stores the
 * rules, blacklist, DNS rules and stream limits in fields, starts SnifferService and only then
 * registers a receiver for "VPNSTART". When that broadcast arrives, VpnService.prepare decides
 * whether user consent is still needed; if not, onActivityResult starts HijackVpnService with the
 * stored fields. Every failure path sets stop so that the counter's end does not open
 * NewsActivity, and closes the screen. onDestroy always broadcasts "StopVPN" and unregisters both
 * receivers.
 */
package cn.callebex.n2ping.UI.Activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.callebex.n2ping.BaseClass.BaseActivity;
import cn.callebex.n2ping.BaseClass.BaseInfo;
import cn.callebex.n2ping.BaseClass.BaseString;
import cn.callebex.n2ping.BaseClass.Exit;
import cn.callebex.n2ping.R;
import cn.callebex.n2ping.Tools.LogTool;
import cn.callebex.n2ping.Tools.NetWorkTool;
import cn.callebex.n2ping.Tools.ResponseTool;
import cn.callebex.n2ping.UI.View.NumberScrollTextView;
import cn.callebex.n2ping.VPN.SnifferService;
import cn.callebex.n2ping.WebAPI.WebAPI;
import cn.callebex.n2ping.core.callebex.CallebexCore;
import cn.callebex.n2ping.core.service.HijackVpnService;
import cn.callebex.n2ping.util.CommonUtils;
import cn.callebex.n2ping.util.CallebexWebAPI;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 加速界面，显示加速动画并启动 VPN
 */

public class VPNActivity extends BaseActivity implements View.OnClickListener {


    /**
     * Holds the most recently created instance; it is assigned in onCreate and cleared in onDestroy
     * if it still points at the destroyed instance.
     */
    public static VPNActivity vpnActivity;

    Button BT_OPEN_DRAWER, BT_drawer_user, BT_drawer_recharge, BT_drawer_web, BT_drawer_help;
    ImageView rocket, back;
    SwitchCompat switchCompat;
    TextView TV_stable, TV_fast;
    NumberScrollTextView TV_percent;
    TextView TV_1, TV_2, TV_3, TV_4, TV_5;
    ImageView IV_1, IV_2, IV_3, IV_4, IV_5;
    TextView TV_percent0;

    /**
     * Holds the HijackVpnService intent that onActivityResult builds each time it runs.
     */
    Intent mintent;
    Intent intent;

    TimerTask task;
    Context mContext;
    String uid;

    DrawerLayout mDrawer;

    ArrayList<Parcelable> list_entrance, list_exit;
    ArrayList<String> list_blackList;

    /**
     * The empty list made in initData is replaced by the "APP_LIST" extra, which is null if the
     * launching intent lacks it; onActivityResult forwards it to HijackVpnService as "LIST".
     */
    ArrayList<String> app_list;
    Exit exit;
    /**
     * The activity itself, used for toasts, receivers, broadcasts and starting services; mContext
     * is the application context and is used only for the network check.
     */
    Context context;

    Timer timer = new Timer();

    /**
     * Set only when the rules reply has "feedback"; it is started once, right after NewsActivity
     * when the counter ends, and then cleared.
     */
    Intent browser_intent = null;


    /**
     * Filled by speedRule on a code 0 reply and read by onActivityResult, which calls toString on
     * the arrays, so they must be set before it runs.
     */
    JSONArray m_array_rules, m_array_blacklist, m_array_dnsrules;
    int flow_level, t_flow_id, flow_id;
    int up_limit, down_limit;
    boolean stop = false; // 置为 true 后，动画结束时不再加载 NewsActivity

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vpn);
        // Reset on each creation, because every failure path below sets it to true.
        stop = false;
        vpnActivity = this ;

        // initView must run first so the listeners below have views; initData sets context and
        // mContext, which the network check and the toast rely on.
        initView();
        initData();
        initDrawer();

        back.setVisibility(View.INVISIBLE);

        //启动动画
        //火箭
        Animation anim_rocket = AnimationUtils.loadAnimation(this, R.anim.anim_rocket);

        //背景（星星）
        Animation anim_back = AnimationUtils.loadAnimation(this, R.anim.anim_back);

        //文字，步骤
        Animation anim_tv_1 = AnimationUtils.loadAnimation(this, R.anim.anim_1_num);
        Animation anim_iv_1 = AnimationUtils.loadAnimation(this, R.anim.anim_1_line);

        Animation anim_tv_2 = AnimationUtils.loadAnimation(this, R.anim.anim_2_num);
        Animation anim_iv_2 = AnimationUtils.loadAnimation(this, R.anim.anim_2_line);

        Animation anim_tv_3 = AnimationUtils.loadAnimation(this, R.anim.anim_3_num);
        Animation anim_iv_3 = AnimationUtils.loadAnimation(this, R.anim.anim_3_line);

        Animation anim_tv_4 = AnimationUtils.loadAnimation(this, R.anim.anim_4_num);
        Animation anim_iv_4 = AnimationUtils.loadAnimation(this, R.anim.anim_4_line);

        Animation anim_tv_5 = AnimationUtils.loadAnimation(this, R.anim.anim_5_num);
        Animation anim_iv_5 = AnimationUtils.loadAnimation(this, R.anim.anim_5_line);


        //稳定，快速
        Animation anim_stable = AnimationUtils.loadAnimation(this, R.anim.anim_stable);
        Animation anim_fast = AnimationUtils.loadAnimation(this, R.anim.anim_fast);

        BT_OPEN_DRAWER.setOnClickListener(this);
        BT_drawer_user.setOnClickListener(this);
        BT_drawer_recharge.setOnClickListener(this);
        BT_drawer_web.setOnClickListener(this);
        BT_drawer_help.setOnClickListener(this);

        BT_OPEN_DRAWER.setVisibility(View.INVISIBLE);

        uid = BaseInfo.uid;

        // Without a network the screen is closed and stop blocks NewsActivity, but onCreate still
        // goes on to start the animations and register the receiver.
        if (NetWorkTool.isNetworkConnected(mContext)) {
            try {
                // speedRule only queues an asynchronous request; its result arrives later in the
                // callback, while the animation keeps running.
                speedRule();
            } catch (Exception e) {
                LogTool.logException("VPN", e);
            }
        } else {
            Toast.makeText(context, getString(R.string.network_anomaly), Toast.LENGTH_LONG).show();
            stop = true;
            finish();
        }

        //开始动画
        back.startAnimation(anim_back);
        rocket.startAnimation(anim_rocket);
        TV_1.startAnimation(anim_tv_1);
        IV_1.startAnimation(anim_iv_1);
        TV_2.startAnimation(anim_tv_2);
        IV_2.startAnimation(anim_iv_2);
        TV_3.startAnimation(anim_tv_3);
        IV_3.startAnimation(anim_iv_3);
        TV_4.startAnimation(anim_tv_4);
        IV_4.startAnimation(anim_iv_4);
        TV_5.startAnimation(anim_tv_5);
        IV_5.startAnimation(anim_iv_5);
        TV_stable.startAnimation(anim_stable);
        TV_fast.startAnimation(anim_fast);


        // Counts from 0 to 100 over 7000 ms; the end listener decides what screen follows.
        TV_percent.setFromAndEndNumber(0, 100);
        TV_percent.setDuration(7000);
        TV_percent.start();
        TV_percent.setOnEndListener(new NumberScrollTextView.EndListener() {
            @Override
            public void onEndFinish() {
                // While stop is false, the end of the counter opens NewsActivity and then the
                // feedback browser on top of it.
                if (!stop) {
                    Intent intent = new Intent(VPNActivity.this, NewsActivity.class);
                    startActivity(intent);
                    if (browser_intent != null) {
                        startActivity(browser_intent);
                        browser_intent = null;
                    }
                }
            }
        });


        //接收广播
        Wrong = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("EntranceExiteError")) {
                    Toast.makeText(context, R.string.accelerate_fail, Toast.LENGTH_SHORT).show();
                    if (NewsActivity.NewsActivity_instance != null) {
                        NewsActivity.NewsActivity_instance.finish();
                    }
                    finish();
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter("EntranceExiteError");
        // Registered on the activity context, and unregistered in onDestroy.
        context.registerReceiver(Wrong, intentFilter);
    }

    BroadcastReceiver Wrong;


    /*
    获取加速规则
     */
    void speedRule() {

        // On code 0, every listed key in "data" must be present. A missing key throws
        // JSONException: no service starts, the failure is shown and the screen closes.
        String str = WebAPI.speedRulePrepare(uid, 1, 1);
        // The callback runs after onCreate has returned, so the finish calls in it close a screen
        // that is already showing.
        WebAPI.requestSpeedRule(str, new CallebexWebAPI.CallebexCallback() {
            @Override
            public void onSuccess(String result) {


                try {
                    JSONObject obj = ResponseTool.responseToJson(result);

                    LogTool.logerror("speedrule", obj.toString());

                    int code = obj.getInt("code");

                    // Code 0 means success; any other code shows the server's "info" text and
                    // closes the screen.
                    if (code == 0) {

                        JSONObject data = obj.getJSONObject("data");

                        JSONArray array_entrance = data.getJSONArray("entrance");
                        m_array_rules = data.getJSONArray("rules");
                        m_array_blacklist = data.getJSONArray("blacklist");
                        m_array_dnsrules = data.getJSONArray("dns_rule");
                        up_limit = data.getInt("up_stream_limit");
                        down_limit = data.getInt("down_stream_limit");


                        // The DNS exits and traffic level are sent only to SnifferService and are
                        // not kept in fields.
                        JSONArray dns_rule_exits = data.getJSONArray("dns_rule_exits");
                        int dns_rule_traffic_level = data.getInt("dns_rule_traffic_level");
                        // This local flow_id hides the field of the same name; only
                        // CallebexCore.app_flow_id receives the value.
                        int flow_id = data.getInt("flow_id");
                        CallebexCore.app_flow_id = flow_id;
                        // "feedback" is optional; the has check keeps its absence from throwing.
                        if (data.has("feedback")) {
                            browser_intent = new Intent(VPNActivity.this, BrowserActivity.class);
                            browser_intent.putExtra("url", data.getString("feedback"));
                        }

                        // The JSON arrays go out as strings, and the traffic level is turned into
                        // a string by concatenation, so 3 is sent as "3".
                        Intent intent = new Intent(context, SnifferService.class);
                        intent.putExtra("array_entrance", array_entrance.toString());
                        intent.putExtra("array_rules", m_array_rules.toString());
                        intent.putExtra("array_dns_exits", dns_rule_exits.toString());
                        intent.putExtra("dns_traffic_level", dns_rule_traffic_level + "");
                        context.startService(intent);

                        // Registering only here ensures the "VPNSTART" handler, and so
                        // onActivityResult, runs after the rule fields are filled.
                        IntentFilter intentFilter = new IntentFilter("VPNSTART");
                        context.registerReceiver(receiver, intentFilter);


                    } else {
                        // Setting stop before finish keeps the counter's end from opening
                        // NewsActivity.
                        Toast.makeText(context, obj.getString("info"), Toast.LENGTH_SHORT).show();
                        stop = true;
                        finish();
                    }


                } catch (JSONException e) {
                    // Any JSON error, such as a missing key in "data", leaves the services
                    // unstarted, shows the rule failure and closes the screen.
                    LogTool.logException("VPN  ", e);
                    stop = true;
                    Toast.makeText(context, getString(R.string.get_rule_failed), Toast.LENGTH_LONG).show();
                    finish();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {

                // A request failure tells listeners to stop the VPN, clears the chosen entrance
                // and exit entries, and closes both this screen and the news screen if one exists.
                stop = true;

                Intent intent = new Intent("StopVPN");
                context.sendBroadcast(intent);

                CallebexCore.app_OptimalEntranceExit.clear();

                Toast.makeText(VPNActivity.this, getString(R.string.get_rule_failed), Toast.LENGTH_LONG).show();
                VPNActivity.this.finish();
                if (CallebexCore.app_news_act != null) {
                    CallebexCore.app_news_act.finish();
                }
            }
        });

    }

    /**
     * Does the same teardown as the request callback's onError, for a Volley error.
     */
    Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {

            stop = true;

            Intent intent = new Intent("StopVPN");
            context.sendBroadcast(intent);

            CallebexCore.app_OptimalEntranceExit.clear();

            Toast.makeText(VPNActivity.this, getString(R.string.get_rule_failed), Toast.LENGTH_LONG).show();
            VPNActivity.this.finish();
            if (CallebexCore.app_news_act != null) {
                CallebexCore.app_news_act.finish();
            }
        }
    };


    /*
    接收发起 vpn请求的广播
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // VpnService.prepare returns an intent when the user has not yet granted VPN consent,
            // and null once consent is held.
            Intent VPNIntent = VpnService.prepare(context);
            if (VPNIntent != null) {

                // Publishes this activity through CommonUtils so the code handling "FIRST_VPN" can
                // reach it.
                CommonUtils.app_vpn_act = VPNActivity.this;

                Intent intent_start = new Intent("FIRST_VPN");
                context.sendBroadcast(intent_start);
                LogTool.logerror("receivers", "receivers");

                // Clears the counter's animation and replaces its text with the success message.
                VPNActivity.this.TV_percent.clearAnimation();
                VPNActivity.this.TV_percent.setText(getString(R.string.accelerate_success));

            } else {
                //已获得 VPN 授权，直接启动 VPN 服务
                onActivityResult(2222, RESULT_OK, null);
            }
        }
    };

    @Override
    protected void onRestart() {
        // Returning to this stopped activity closes it instead of showing it again.
        super.onRestart();

        finish();
    }

    @Override
    public void onBackPressed() {
        //返回桌面
        Intent i = new Intent(Intent.ACTION_MAIN);
        // Sends the user to the home screen instead of finishing, so this activity stays alive in
        // the background.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addCategory(Intent.CATEGORY_HOME);
        startActivity(i);
    }


    /*
        为侧边栏添加监听事件
         */
    private void initDrawer() {
        // The open button is disabled while the drawer is open and enabled again when the drawer
        // closes.
        mDrawer.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                BT_OPEN_DRAWER.setEnabled(false);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                BT_OPEN_DRAWER.setEnabled(true);
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });
    }

    /*
    初始化
     */
    private void initData() {

        intent = getIntent();
        mContext = getApplicationContext();
        context = VPNActivity.this;

        list_entrance = new ArrayList<Parcelable>();
        list_exit = new ArrayList<Parcelable>();
        exit = new Exit();
        list_blackList = new ArrayList<String>();
        app_list = new ArrayList<String>();

        // getStringArrayListExtra returns null when the extra is missing, so app_list can be null
        // from here on.
        app_list = intent.getStringArrayListExtra("APP_LIST");

    }

    private void initView() {
        BT_drawer_user = (Button) findViewById(R.id.bt_vpn_usercenter);
        mDrawer = (DrawerLayout) findViewById(R.id.VPNDrawer);
        BT_OPEN_DRAWER = (Button) findViewById(R.id.bt_VPN_openDrawer);

        BT_drawer_recharge = (Button) findViewById(R.id.bt_vpn_recharge);
        BT_drawer_web = (Button) findViewById(R.id.bt_vpn_web);
        BT_drawer_help = (Button) findViewById(R.id.bt_vpn_help);

        rocket = (ImageView) findViewById(R.id.rocket);
        back = (ImageView) findViewById(R.id.back_2);
        switchCompat = (SwitchCompat) findViewById(R.id.switch_mian);

        TV_1 = (TextView) findViewById(R.id.tv_1);
        IV_1 = (ImageView) findViewById(R.id.line_1);

        TV_2 = (TextView) findViewById(R.id.tv_2);
        IV_2 = (ImageView) findViewById(R.id.line_2);

        TV_3 = (TextView) findViewById(R.id.tv_3);
        IV_3 = (ImageView) findViewById(R.id.line_3);

        TV_4 = (TextView) findViewById(R.id.tv_4);
        IV_4 = (ImageView) findViewById(R.id.line_4);

        TV_5 = (TextView) findViewById(R.id.tv_5);
        IV_5 = (ImageView) findViewById(R.id.line_5);

        TV_stable = (TextView) findViewById(R.id.stable);
        TV_fast = (TextView) findViewById(R.id.fast);

        TV_percent = (NumberScrollTextView) findViewById(R.id.percent);
        TV_percent0 = (TextView) findViewById(R.id.percent0);
    }

    @Override
    public void onClick(View v) {
        // Each case opens one destination; the user center case keeps its local intent inside
        // braces so its name does not clash with the field of the same name.
        switch (v.getId()) {

            case R.id.bt_VPN_openDrawer:
                mDrawer.openDrawer(Gravity.LEFT);
                break;
            case R.id.bt_vpn_usercenter: {
                Intent intent = new Intent(this, UserActivity.class);
                startActivity(intent);
            }
            break;

            case R.id.bt_vpn_recharge:

                //充值
                Intent mIntent = new Intent(this, PayActivity.class);
                startActivity(mIntent);
                break;

            case R.id.bt_vpn_web:
                //官网
                Intent fintent = new Intent();
                fintent.setAction("android.intent.action.VIEW");
                // Opens BaseString.PRE_H5 through a VIEW intent, so an external app shows the
                // page.
                Uri uri = Uri.parse(BaseString.PRE_H5);
                fintent.setData(uri);
                startActivity(fintent);

                break;
            case R.id.bt_vpn_help:
                //使用帮助
                Intent intent_help = new Intent(this, HelpActivity.class);
                startActivity(intent_help);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request and result codes are not checked, so each call builds and starts a new
        // HijackVpnService intent from the current fields.
        mintent = new Intent(context, HijackVpnService.class);
        mintent.putStringArrayListExtra("LIST", app_list);

        // Calls toString on the rule arrays, which requires a prior successful speedRule; the
        // limits are sent as ints.
        mintent.putExtra("array_dnsrules", m_array_dnsrules.toString());
        mintent.putExtra("array_blacklist", m_array_blacklist.toString());
        mintent.putExtra("array_rules", m_array_rules.toString());
        mintent.putExtra("up_limit", up_limit);
        mintent.putExtra("down_limit", down_limit);

        context.startService(mintent);


        // The shared and local lists are cleared after the intent is built; app_list itself is
        // passed on and is not cleared here.
        BaseInfo.app_list.clear();
        list_blackList.clear();
        list_entrance.clear();
        list_exit.clear();
    }


    @Override
    protected void onStop() {
        super.onStop();

    }


    @Override
    protected void onDestroy() {
        // task is cancelled only if it is set; the timer is always cancelled and cannot be reused
        // after this.
        if (task != null) {
            task.cancel();
        }
        timer.cancel();
        // The static reference is cleared only if it still points at this instance, so a newer
        // instance keeps its own reference.
        if (vpnActivity == this) {
            vpnActivity = null;
        }
        // Sent on every destroy, whether the screen is closing after success or after failure.
        Intent intent = new Intent("StopVPN");
        context.sendBroadcast(intent);

        // unregisterReceiver throws for a receiver that was never registered, as receiver is when
        // the rules fail; Wrong is unregistered first, so that exception does not stop it.
        try {
            unregisterReceiver(Wrong);
            unregisterReceiver(receiver);
        } catch (Exception e) {

        }

        super.onDestroy();
    }


    /*
    上传 log 的响应
     */
    Response.Listener<String> listener_uploadlog = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {

            // The upload reply is only converted to JSON and logged.
            JSONObject obj = ResponseTool.responseToJson(response);

            LogTool.logerror("uploadlog", obj.toString());
        }
    };

    /**
     * Shows a dialog built from "pop_title", "pop_content" and "pop_url". Confirm opens the URL
     * in an external viewer. If a key is missing, the error is logged and no dialog appears.
     */
    public void pop(JSONObject obj) {

        try {
            String title = obj.getString("pop_title");
            String pop_content = obj.getString("pop_content");
            // Final so that the confirm button's listener can read it.
            final String pop_url = obj.getString("pop_url");

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(title);

            builder.setMessage(pop_content);

            // Confirm opens pop_url through a VIEW intent and closes the dialog; cancel only
            // closes it.
            builder.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.VIEW");
                    Uri uri = Uri.parse(pop_url);
                    intent.setData(uri);
                    startActivity(intent);

                    dialog.dismiss();
                }
            });

            builder.setNegativeButton(getString(R.string.cancle), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            builder.create().show();

        } catch (JSONException e) {
            LogTool.logException("pop", e);
        }
    }
}
