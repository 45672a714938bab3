/*
 * Plays a timed acceleration animation while it fetches speed rules from the web API and starts
 * the VPN for the apps the user chose. onCreate builds the views, data and drawer, then calls
 * speedRule when the network is up. On success, speedRule starts SnifferService and registers the
 * VPNSTART receiver. That receiver checks VPN permission and may call onActivityResult, which
 * starts ChooseAppVpnService with the rule arrays speedRule stored. A counter running from 0 to
 * 100 opens NewsActivity at its end unless a failure set stop; onDestroy broadcasts StopVPN and
 * unregisters both receivers.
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
import cn.callebex.n2ping.core.service.ChooseAppVpnService;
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
 *
 * 选择优化应用界面的加速动画
 */
public class ChooseAppAnimationActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Views bound in initView and animated in onCreate.
     */
    ImageView back,rocket;
    TextView TV_1,TV_2,TV_3,TV_4,TV_5,TV_stable,TV_fast,TV_percent0;
    ImageView IV_1,IV_2,IV_3,IV_4,IV_5;
    NumberScrollTextView TV_percent;
    /**
     * This holds the latest created instance so other screens can reach it. onDestroy clears it
     * if it still points at the destroyed instance.
     */
    public static ChooseAppAnimationActivity animationActivity=null;
    Intent intent,mintent;
    Timer timer=new Timer();
    DrawerLayout mDrawer;
    Button BT_OPEN_DRAWER,BT_drawer_user,BT_drawer_recharge,BT_drawer_web,BT_drawer_help;
    /**
     * Stream limits read from the speed-rule response and passed unchanged to ChooseAppVpnService
     * in onActivityResult.
     */
    int down_limit,up_limit;
    int flow_id;
    int t_flow_id;
    int flow_level;
    /**
     * Set by speedRule only when the response has a feedback URL; the counter's end listener
     * starts it once after NewsActivity and then clears it.
     */
    Intent browser_intent=null;

    /**
     * app_list comes from the APP_LIST extra and is forwarded to ChooseAppVpnService as LIST.
     */
    ArrayList<String > app_list,list_blackList;
    ArrayList<Parcelable> list_entrance,list_exit;
    Exit exit;
    String user_phone,uid;
    Context mContext,context;
    TimerTask task;
    /**
     * Set to true by every failure path shown; the counter's end listener checks it so that a
     * screen that is closing does not open NewsActivity.
     */
    boolean stop=false;
    /**
     * These three arrays are filled only by a successful speedRule response and read in
     * onActivityResult through toString, so they must be set before that method runs.
     */
    JSONArray m_array_rules;
    JSONArray m_array_dnsrules;
    JSONArray m_array_blacklist;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vpn);

        // stop is reset for each new instance, and the static handle is pointed at this one before
        // any callback can use it.
        stop=false;
        animationActivity=this;

        // initView must run first because initDrawer uses mDrawer, and initData must run before
        // the network check below because it sets mContext and context.
        initView();
        initData();
        initDrawer();

        // The background starts hidden and only appears through anim_back, which starts further
        // down.
        back.setVisibility(View.INVISIBLE);
        //加载动画
        Animation anim_rocket= AnimationUtils.loadAnimation(this, R.anim.anim_rocket);
        Animation anim_back=AnimationUtils.loadAnimation(this,R.anim.anim_back);

        Animation anim_tv_1=AnimationUtils.loadAnimation(this,R.anim.anim_1_num);
        Animation anim_iv_1=AnimationUtils.loadAnimation(this,R.anim.anim_1_line);
        Animation anim_tv_2=AnimationUtils.loadAnimation(this,R.anim.anim_2_num);
        Animation anim_iv_2=AnimationUtils.loadAnimation(this,R.anim.anim_2_line);
        Animation anim_tv_3=AnimationUtils.loadAnimation(this,R.anim.anim_3_num);
        Animation anim_iv_3=AnimationUtils.loadAnimation(this,R.anim.anim_3_line);
        Animation anim_tv_4=AnimationUtils.loadAnimation(this,R.anim.anim_4_num);
        Animation anim_iv_4=AnimationUtils.loadAnimation(this,R.anim.anim_4_line);
        Animation anim_tv_5=AnimationUtils.loadAnimation(this,R.anim.anim_5_num);
        Animation anim_iv_5=AnimationUtils.loadAnimation(this,R.anim.anim_5_line);

        Animation anim_stable=AnimationUtils.loadAnimation(this,R.anim.anim_stable);
        Animation anim_fast=AnimationUtils.loadAnimation(this,R.anim.anim_fast);

        BT_OPEN_DRAWER.setOnClickListener(this);
        BT_drawer_user.setOnClickListener(this);
        BT_drawer_recharge.setOnClickListener(this);
        BT_drawer_web.setOnClickListener(this);
        BT_drawer_help.setOnClickListener(this);

        // The drawer button stays hidden during the animation, though its click listener is
        // already set.
        BT_OPEN_DRAWER.setVisibility(View.INVISIBLE);

        // uid must be read before speedRule, which passes it to WebAPI.speedRulePrepare.
        uid= BaseInfo.uid;
        // When offline, stop is set before finish(); finish does not return early, so the
        // animations and counter below still start, and stop keeps the end listener from opening
        // NewsActivity.
        if (NetWorkTool.isNetworkConnected(mContext)) {
            try {
                // speedRule only sends the request; its result arrives later in the callback, and
                // an exception thrown while sending is only logged.
                speedRule();
            } catch (Exception e) {
                LogTool.logException("VPN",e);
            }
        }else {
            Toast.makeText(context, getString(R.string.network_anomaly),Toast.LENGTH_LONG).show();
            stop = true;
            finish();
        }
        //加载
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

        // The counter goes from 0 to 100 with a duration of 7000; its end is what moves the user
        // on to NewsActivity.
        TV_percent.setFromAndEndNumber(0, 100);
        TV_percent.setDuration(7000);
        TV_percent.start();
        TV_percent.setOnEndListener(new NumberScrollTextView.EndListener() {
            @Override
            public void onEndFinish() {
                if(!stop)
                {
                    Intent intent=new Intent(ChooseAppAnimationActivity.this, NewsActivity.class);
                    startActivity(intent);
                    // The feedback page is opened on top of NewsActivity, and clearing the field
                    // keeps it from opening a second time.
                    if(browser_intent!=null)
                    {
                        startActivity(browser_intent);
                        browser_intent=null;
                    }
                }
            }
        });

        // On EntranceExiteError this shows the failure toast, closes the NewsActivity instance if
        // one exists, and closes this screen.
        Wrong = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("EntranceExiteError"))
            {
                Toast.makeText(context, R.string.accelerate_fail, Toast.LENGTH_SHORT).show();
                if(NewsActivity.NewsActivity_instance!=null)
                {
                    NewsActivity.NewsActivity_instance.finish();
                }
                finish();

            }
        }
    };
        IntentFilter intentFilter=new IntentFilter("EntranceExiteError");
        // Registered on this activity's context, so onDestroy unregisters it.
        context.registerReceiver(Wrong,intentFilter);
    }

    //网络请求回调对象
    Response.ErrorListener errorListener=new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            stop=true;
            Intent stopVPN=new Intent("StopVPN");
            context.sendBroadcast(stopVPN);

            CallebexCore.app_OptimalEntranceExit.clear();
            Toast.makeText(ChooseAppAnimationActivity.this,getString(R.string.get_rule_failed),Toast.LENGTH_LONG).show();
            finish();

            if(CallebexCore.app_news_act!=null) {
                CallebexCore.app_news_act.finish();
            }


        }
    };
    /**
     * Handles a stop-speed response: a feedback URL opens BrowserActivity at once, and pop equal
     * to 1 shows the dialog from pop.
     */
    Response.Listener<String> listener_stopspeed=new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            JSONObject obj= ResponseTool.responseToJson(response);
            try{
                JSONObject data=obj.getJSONObject("data");
                if(data.has("feedback"))
                {
                    // This local browser_intent hides the field of the same name, so the pending
                    // intent used by the counter is left alone.
                    Intent browser_intent=new Intent(ChooseAppAnimationActivity.this, BrowserActivity.class);
                    browser_intent.putExtra("url",data.getString("feedback"));
                    startActivity(browser_intent);
                }
                // getInt throws when pop is missing; the feedback page has already been opened by
                // then, and the exception is only printed.
                if(data.getInt("pop")==1)
                {
                    pop(data);
                }
            }catch (JSONException e)
            {
                e.printStackTrace();
            }

            LogTool.logerror("stopspeed response",obj.toString());

        }
    };
    /**
     * Receiver for EntranceExiteError, created and registered in onCreate.
     */
    BroadcastReceiver Wrong;

    /**
     * Requests speed rules for uid with the values 1 and 2 passed to speedRulePrepare; the
     * callback runs the rest of the startup chain.
     */
    void speedRule() {
        String str= WebAPI.speedRulePrepare(uid,1,2);  //加速
        WebAPI.requestSpeedRule(str, new CallebexWebAPI.CallebexCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject obj = ResponseTool.responseToJson(result);
                    LogTool.logerror("speedrule", obj.toString());
                    // Only code 0 counts as success; any other code shows the server's info text,
                    // sets stop and closes the screen.
                    if (obj.getInt("code") == 0) {
                        JSONObject data = obj.getJSONObject("data");
                        // Each getJSONArray or getInt throws JSONException when its key is
                        // missing, which sends the whole response to the catch block below, so no
                        // service starts on partial data.
                        JSONArray array_entrance = data.getJSONArray("entrance");
                        m_array_rules = data.getJSONArray("rules");
                        m_array_blacklist = data.getJSONArray("blacklist");
                        m_array_dnsrules = data.getJSONArray("dns_rule");
                        up_limit = data.getInt("up_stream_limit");
                        down_limit = data.getInt("down_stream_limit");
                        JSONArray dns_rule_exits = data.getJSONArray("dns_rule_exits");
                        int dns_rule_traffic_level = data.getInt("dns_rule_traffic_level");
                        // This value is stored only in CallebexCore.app_flow_id. The flow_id field
                        // is left unchanged.
                        int flow_id = data.getInt("flow_id");
                        CallebexCore.app_flow_id = flow_id;

                        if(data.has("feedback"))
                        {
                            browser_intent=new Intent(ChooseAppAnimationActivity.this,BrowserActivity.class);
                            browser_intent.putExtra("url",data.getString("feedback"));
                        }

                        // SnifferService gets the entrance list, rules, DNS exits and traffic
                        // level, all as strings; the level is turned into text by concatenating it
                        // with an empty string.
                        Intent intent = new Intent(context, SnifferService.class);
                        intent.putExtra("array_entrance", array_entrance.toString());
                        intent.putExtra("array_rules", m_array_rules.toString());
                        intent.putExtra("array_dns_exits", dns_rule_exits.toString());
                        intent.putExtra("dns_traffic_level", "" + dns_rule_traffic_level);
                        context.startService(intent);

                        // The VPNSTART receiver is registered only here, after the service start,
                        // so it exists only on this success path.
                        IntentFilter intentFilter = new IntentFilter("VPNSTART");
                        context.registerReceiver(receiver, intentFilter);
                    } else {
                        Toast.makeText(context, obj.getString("info"), Toast.LENGTH_SHORT).show();
                        stop = true;
                        finish();
                    }
                } catch (JSONException e) {
                    LogTool.logException("VPN  ", e);
                    // Rules that cannot be read start no VPN, so the counter must not open the
                    // news screen as if they had.
                    stop = true;
                    Toast.makeText(context, getString(R.string.get_rule_failed), Toast.LENGTH_LONG).show();
                    finish();
                }
            }
            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // Network or callback failure: it follows the same steps as errorListener,
                // stopping the VPN, clearing the optimal entrance and exit list and closing both
                // screens.
                stop=true;
                Intent stopVPN=new Intent("StopVPN");
                context.sendBroadcast(stopVPN);

                CallebexCore.app_OptimalEntranceExit.clear();
                Toast.makeText(ChooseAppAnimationActivity.this,getString(R.string.get_rule_failed),Toast.LENGTH_LONG).show();
                finish();

                if(CallebexCore.app_news_act!=null) {
                    CallebexCore.app_news_act.finish();
                }
            }
        });
    }
    /**
     收到VPNSTART广播后检查VPN权限：未授权则请求授权，已授权则直接启动VPN服务
     */
    BroadcastReceiver receiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // VpnService.prepare returns null when the app already holds VPN permission; otherwise
            // it returns an intent that must be shown to the user.
            Intent VPNIntent = VpnService.prepare(context);
            if (VPNIntent != null) {
                // The activity is stored in CommonUtils, and FIRST_VPN is broadcast to whatever
                // handles the permission request.
                CommonUtils.app_chooseAppAnimation_act=ChooseAppAnimationActivity.this;
                Intent start=new Intent("FIRST_VPN");
                context.sendBroadcast(start);

                LogTool.logerror("receivers","receivers");
                // The scrolling number is replaced by the success text at once, since the
                // permission flow takes over from here.
                TV_percent.clearAnimation();
                TV_percent.setText(getString(R.string.accelerate_success));
            }else
            {
                // With permission already granted, onActivityResult is called directly with
                // request code 2222 and RESULT_OK to start ChooseAppVpnService.
                onActivityResult(2222,RESULT_OK,null);

            }

        }
    };
    @Override
    protected void onRestart() {
        // When the user comes back to this screen after it was stopped, it closes, so the
        // animation never replays on an old instance.
        super.onRestart();
        finish();
    }
    @Override
    public void onBackPressed() {
        // Back sends the user to the home screen instead of finishing, so the activity and its VPN
        // setup stay alive.
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addCategory(Intent.CATEGORY_HOME);
        startActivity(i);
    }

    private void initDrawer(){
        // The open button is disabled while the drawer is open and enabled again once it closes.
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
    /**
     * Reads the caller's intent and sets up the two contexts and the lists that onActivityResult
     * clears.
     */
    private void initData() {
        intent=getIntent();
        user_phone=intent.getStringExtra("USER_NAME");
        mContext=getApplicationContext();
        context=this;

        list_entrance=new ArrayList<Parcelable>();
        list_exit=new ArrayList<Parcelable>();
        exit=new Exit();
        list_blackList=new ArrayList<>();
        app_list=new ArrayList<>();
        // This replaces the empty list made above with the APP_LIST extra, which is null when the
        // caller did not supply it.
        app_list=intent.getStringArrayListExtra("APP_LIST");


    }

    /**
     * Binds every view field used in onCreate; it must run before any of them is touched.
     */
    private void initView() {
        BT_drawer_user=(Button)findViewById(R.id.bt_vpn_usercenter);
        mDrawer=(DrawerLayout)findViewById(R.id.VPNDrawer);
        BT_OPEN_DRAWER =(Button)findViewById(R.id.bt_VPN_openDrawer);
        BT_drawer_recharge=(Button)findViewById(R.id.bt_vpn_recharge);
        BT_drawer_web=(Button)findViewById(R.id.bt_vpn_web);
        BT_drawer_help=(Button)findViewById(R.id.bt_vpn_help);

        rocket=(ImageView)findViewById(R.id.rocket);
        back=(ImageView)findViewById(R.id.back_2);
        TV_1= (TextView) findViewById(R.id.tv_1);
        IV_1= (ImageView) findViewById(R.id.line_1);
        TV_2= (TextView) findViewById(R.id.tv_2);
        IV_2= (ImageView) findViewById(R.id.line_2);
        TV_3= (TextView) findViewById(R.id.tv_3);
        IV_3= (ImageView) findViewById(R.id.line_3);
        TV_4= (TextView) findViewById(R.id.tv_4);
        IV_4= (ImageView) findViewById(R.id.line_4);
        TV_5= (TextView) findViewById(R.id.tv_5);
        IV_5= (ImageView) findViewById(R.id.line_5);
        TV_stable= (TextView) findViewById(R.id.stable);
        TV_fast=(TextView)findViewById(R.id.fast);
        TV_percent=(NumberScrollTextView)findViewById(R.id.percent);
        TV_percent0=(TextView)findViewById(R.id.percent0);
    }

    @Override
    public void onClick(View v) {
        // Drawer buttons: open the drawer, or start the user, payment or help screen, or view
        // BaseString.PRE_H5 through ACTION_VIEW.
        switch (v.getId()){
            case R.id.bt_VPN_openDrawer:
                mDrawer.openDrawer(Gravity.LEFT);
                break;
            case R.id.bt_vpn_usercenter:
                Intent intent=new Intent(this, UserActivity.class);
                startActivity(intent);

                break;
            case R.id.bt_vpn_recharge:
                Intent mIntent=new Intent(this, PayActivity.class);
                startActivity(mIntent);
                break;
            case R.id.bt_vpn_web:
                Intent fintent = new Intent();
                fintent.setAction("android.intent.action.VIEW");
                Uri uri=Uri.parse(BaseString.PRE_H5);
                fintent.setData(uri);
                startActivity(fintent);
                break;
            case R.id.bt_vpn_help:
                Intent intent_help=new Intent(this,HelpActivity.class);
                startActivity(intent_help);
                break;
        }
    }


    /**
     * VPN权限就绪后启动ChooseAppVpnService
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs the same way for every requestCode and resultCode, whether the system calls it
        // after the permission prompt or the VPNSTART receiver calls it directly.
        super.onActivityResult(requestCode, resultCode, data);

        mintent=new Intent(context, ChooseAppVpnService.class);
        mintent.putStringArrayListExtra("LIST", app_list);
        mintent.putExtra("array_dnsrules",m_array_dnsrules.toString());
        mintent.putExtra("array_blacklist",m_array_blacklist.toString());
        mintent.putExtra("array_rules",m_array_rules.toString());
        mintent.putExtra("up_limit",up_limit);
        mintent.putExtra("down_limit",down_limit);
        context.startService(mintent);

        // After the service is started, the shared BaseInfo.app_list and this screen's working
        // lists are emptied.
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
        // Cancels the timer and any task, and clears the static handle only if it still points at
        // this instance, so a newer instance keeps it.
        if(task!=null)
            task.cancel();
        timer.cancel();
        if(animationActivity==this)
            animationActivity=null;

        // StopVPN is broadcast on every destroy, whether the acceleration succeeded or not.
        Intent stopVPN=new Intent("StopVPN");
        context.sendBroadcast(stopVPN);
        // Any exception from unregistering Wrong or the VPNSTART receiver is ignored.
        try{
            unregisterReceiver(Wrong);
            unregisterReceiver(receiver);

        }catch (Exception e)
        {

        }
        super.onDestroy();
    }


    /**
     * Shows a two-button dialog built from pop_title, pop_content and pop_url. pop_content falls
     * back to the title, while a missing title or URL is logged and shows nothing. Confirm opens
     * the URL with ACTION_VIEW.
     */
    public void pop(JSONObject obj){
        try {
            String title = obj.getString("pop_title");
            final String pop_content = obj.optString("pop_content", title);
            final String pop_url = obj.getString("pop_url");

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(title);
            builder.setMessage(pop_content);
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

        }catch (JSONException e)
        {
            LogTool.logException("pop",e);
        }
    }

}
