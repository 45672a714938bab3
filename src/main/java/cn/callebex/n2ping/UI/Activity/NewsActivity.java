/*
 * Shows the news home screen: a looping image banner and an article list built from the JSON
 * arrays BaseInfo.pic_news and BaseInfo.artical_news, plus a side drawer whose buttons open the
 * user, payment, help, web, customer-service and speed-test screens. onCreate runs initView, then
 * initData, then wires the banner and registers a receiver for the "FIRST_VPN" broadcast, which
 * asks the system for VPN consent. onActivityResult passes a granted consent on to the activities
 * held in CommonUtils. The stop button sends a stop request through stopSpeed. On its success or
 * its error the screen broadcasts "StopVPN", clears CallebexCore's entrance/exit list, finishes
 * VPNActivity and then finishes itself. Static fields expose the live instance and its loading
 * dialog, and onDestroy clears them.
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
import android.support.annotation.Nullable;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.callebex.n2ping.BaseClass.BaseActivity;
import cn.callebex.n2ping.BaseClass.BaseInfo;
import cn.callebex.n2ping.BaseClass.BaseString;
import cn.callebex.n2ping.R;
import cn.callebex.n2ping.Tools.LogTool;
import cn.callebex.n2ping.Tools.ResponseTool;
import cn.callebex.n2ping.UI.Adapter.NewsArticalAdapter;
import cn.callebex.n2ping.WebAPI.WebAPI;
import cn.callebex.n2ping.core.callebex.CallebexCore;
import cn.callebex.n2ping.util.CommonUtils;
import cn.callebex.n2ping.util.CallebexWebAPI;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.jude.rollviewpager.OnItemClickListener;
import com.jude.rollviewpager.RollPagerView;
import com.jude.rollviewpager.adapter.LoopPagerAdapter;
import com.meiqia.meiqiasdk.util.MQIntentBuilder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 新闻界面
 */
public class NewsActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Set to this in onCreate and back to null in onDestroy.
     */
    public static NewsActivity NewsActivity_instance;
    RollPagerView rollPagerView;
    Button BT_openDrawer;
    DrawerLayout mDrawer;
    Button BT_stop;
    Button drawer_user;
    Button drawer_recharge;
    Button drawer_help;
    Button drawer_web;
    Button custormer_service;
    TextView username;
    TextView userID;

    /**
     * Static so the stop-request callbacks can reach the dialog that the stop button shows; every
     * path that dismisses it also sets it to null, so a second dismissal is skipped.
     */
    public static LoadingDialogActivity loading_Dialog = null;
    Context context;
    ListView listView;
    /**
     * pic and pic_url are parallel arrays: index i holds the banner image and its link from entry
     * i of BaseInfo.pic_news, and both stay null when that array is null.
     */
    String [] pic;
    String [] pic_url;
    /**
     * artical and artical_url are parallel in the same way, holding the title and link from entry
     * i of BaseInfo.artical_news.
     */
    String [] artical;
    String [] artical_url;
    //速度探测
    Button BT_speed_test;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters through context, which initData set to this; the receiver was registered
        // through that same object in onCreate.
        context.unregisterReceiver(first_vpn_receiver);
        // Clears the static handles, so nothing reaches this destroyed instance or its dialog
        // through them.
        CallebexCore.app_news_act = null;
        loading_Dialog = null;
        NewsActivity_instance = null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NewsActivity_instance = this;
        // A dialog left in this static field by an earlier instance is dropped here, not
        // dismissed.
        loading_Dialog = null;
        setContentView(R.layout.activity_news);
        // initView must run first, because initData sets text and listeners on the views it looks
        // up. initData also sets context, which the registerReceiver call below needs.
        initView();
        initData();


        rollPagerView.setAdapter(new LoopPagerAdapter(rollPagerView) {
            @Override
            public View getView(ViewGroup container, int position) {
                // Each page gets a fresh ImageView, and Glide loads the image URL at that position
                // into it asynchronously.
                ImageView view = new ImageView(container.getContext());
                if( pic != null) {
                    Glide.with(NewsActivity .this).load(pic[position]).into(view);
                }
                view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                return view;
            }

            @Override
            public int getRealCount() {return pic!=null?pic.length:0;}
        });
        rollPagerView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                Intent fintent=new Intent();
                fintent.setAction("android.intent.action.VIEW");
                // An entry whose link failed to parse holds null, so tapping it does nothing
                // instead of passing null to Uri.parse.
                if(pic_url!=null && pic_url[position]!=null) {
                    Uri uri = Uri.parse(pic_url[position]);
                    fintent.setData(uri);
                    startActivity(fintent);

                }
            }
        });
        // Any sender of the "FIRST_VPN" action makes this screen request VPN consent while it is
        // registered.
        IntentFilter intentFilter = new IntentFilter("FIRST_VPN");
        context.registerReceiver(first_vpn_receiver, intentFilter);
        // This exposes the activity to CallebexCore only after the views, listeners and receiver
        // are set up.
        CallebexCore.app_news_act = this;
    }

    private void initData() {
        username.setText(BaseInfo.nickname);
        userID.setText("ID:" + BaseInfo.uid);
        instance = this;
        context = this;
        // The global Volley queue in BaseInfo is built only when none exists yet.
        if (BaseInfo.app_requestQueue == null) {
            // Uses the application context because the queue is kept in a static BaseInfo field
            // and outlives this activity.
            BaseInfo.app_requestQueue = Volley.newRequestQueue(this.getApplicationContext());
        }
        // The arrays are sized from the JSON length. An entry missing "image" or "url" is logged
        // and leaves null at its index, so later entries still load; a tap on an entry without a
        // url opens nothing.
        if( BaseInfo.pic_news != null) {
            int pic_num = BaseInfo.pic_news.length();
            pic = new String[pic_num];
            pic_url = new String[pic_num];
            for(int i=0;i< pic.length;i++){
                try {
                    JSONObject obj = BaseInfo.pic_news.getJSONObject(i);
                    pic[i]=obj.getString("image");
                    pic_url[i]=obj.getString("url");
                    LogTool.logerror("img",pic[i]);
                }catch (Exception e){
                    LogTool.logException("pic",e);
                }
            }
        }

        if( BaseInfo.artical_news != null) {
            int artical_num = BaseInfo.artical_news.length();
            artical = new String[artical_num];
            artical_url = new String[artical_num];
            for(int i=0;i< artical.length;i++){
                try {
                    JSONObject obj = BaseInfo.artical_news.getJSONObject(i);
                    artical[i]=obj.getString("title");
                    artical_url[i]=obj.getString("url");
                    LogTool.logerror("artical",artical[i]);
                }catch (Exception e){
                    LogTool.logException("pic",e);
                }
            }
        }


        // The adapter is set only when both article arrays exist; otherwise the list has no
        // adapter and shows nothing.
        if(artical!=null&&artical_url!=null){
            NewsArticalAdapter adapter = new NewsArticalAdapter(NewsActivity.this,artical);
            listView.setAdapter(adapter);

        }
        BT_openDrawer.setOnClickListener(this);
        BT_openDrawer.setOnClickListener(this);
        drawer_user.setOnClickListener(this);
        drawer_recharge.setOnClickListener(this);
        drawer_help.setOnClickListener(this);
        drawer_web.setOnClickListener(this);
        BT_stop.setOnClickListener(this);
        custormer_service.setOnClickListener(this);
        BT_speed_test.setOnClickListener(this);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Intent artical_intent=new Intent();
                artical_intent.setAction("android.intent.action.VIEW");
                // List positions map straight onto artical_url; a null entry from a failed parse
                // opens nothing.
                if(artical_url!=null && artical_url[position]!=null) {
                    Uri uri1 = Uri.parse(artical_url[position]);
                    artical_intent.setData(uri1);
                    startActivity(artical_intent);

                }
            }
        });
    }

    /**
     * Every view field is looked up here and cast unchecked, so the layout must contain each id
     * with a matching view type.
     */
    private void initView(){

        rollPagerView=(RollPagerView)findViewById(R.id.news_rollPagerView);
        BT_openDrawer = (Button)findViewById(R.id.bt_news_openDrawer);
        drawer_help = (Button)findViewById(R.id.bt_news_help);
        drawer_recharge = (Button)findViewById(R.id.bt_news_recharge);
        drawer_user = (Button)findViewById(R.id.bt_news_usercenter);
        drawer_web = (Button)findViewById(R.id.bt_news_web);
        BT_stop = (Button)findViewById(R.id.news_stop);
        mDrawer = (DrawerLayout) findViewById(R.id.news_drawer);
        listView = (ListView)findViewById(R.id.lv_news);
        custormer_service = (Button)findViewById(R.id.bt_custormer_service);
        username = (TextView)findViewById(R.id.tv_username);
        userID = (TextView)findViewById(R.id.tv_userID);
        BT_speed_test = (Button)findViewById(R.id.bt_speed_test);
    }
    @Override
    public void onBackPressed() {
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addCategory(Intent.CATEGORY_HOME);
        startActivity(i);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_news_openDrawer:
                mDrawer.openDrawer(Gravity.LEFT);
                break;

            case R.id.news_stop:
                // The request is started before the dialog is built, and the callbacks dismiss
                // whatever loading_Dialog holds when they run.
                stopSpeed();

                loading_Dialog = new LoadingDialogActivity(this);
                loading_Dialog.show();

                break;
            case R.id.bt_news_usercenter:
                Intent intent_user = new Intent(this, UserActivity.class);
                startActivity(intent_user);
                break;
            case R.id.bt_news_recharge:
                Intent mIntent_recharge = new Intent(this, PayActivity.class);
                startActivity(mIntent_recharge);
                break;
            case R.id.bt_speed_test:
                // Without CallebexCore.app_optimal there is no entrance IP to pass to SpeedTest as
                // the "ip" extra, so a short toast saying no probe IP is available is shown
                // instead.
                if(CallebexCore.app_optimal!= null) {
                    String ip  = CallebexCore.app_optimal.getEntranceIP();
                    Intent intent = new Intent(this, SpeedTest.class);
                    intent.putExtra("ip",ip);
                    startActivity(intent);
                }else{
                    Toast.makeText(context,"无可用探测IP",Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.bt_news_web:

                Intent fintent=new Intent();
                fintent.setAction("android.intent.action.VIEW");
                // Opens the address in BaseString.PRE_H5 in whatever app handles ACTION_VIEW for
                // it.
                Uri uri = Uri.parse(BaseString.PRE_H5);
                fintent.setData(uri);
                startActivity(fintent);
                break;
            case R.id.bt_custormer_service:

                // The Meiqia SDK builder supplies the intent that opens its customer-service
                // screen.
                MQIntentBuilder builder = new MQIntentBuilder(this);

                Intent tintent = builder.build();
                startActivity(tintent);
                break;
            case R.id.bt_news_help:
                Intent intent_help = new Intent(this, HelpActivity.class);
                startActivity(intent_help);
                break;
        }
    }

    //停止加速
    void stopSpeed() {

        // The stop request carries the user id and the current flow id from CallebexCore.
        String str = WebAPI.stopSpeedPrepare(BaseInfo.uid,CallebexCore.app_flow_id);
        // Success and error tear down the same way: they dismiss the dialog, broadcast "StopVPN",
        // clear app_OptimalEntranceExit and finish VPNActivity. The local VPN is therefore stopped
        // even when the server call fails.
        WebAPI.requestStopSpeed(str, new CallebexWebAPI.CallebexCallback() {
            @Override
            public void onSuccess(String result) {
                if (loading_Dialog != null) {
                    loading_Dialog.dismiss();
                    loading_Dialog = null;

                }
                Intent stopVPN = new Intent("StopVPN");
                context.sendBroadcast(stopVPN);
                CallebexCore.app_OptimalEntranceExit.clear();
                if(VPNActivity.vpnActivity != null) {
                    VPNActivity.vpnActivity.finish();
                }

                final JSONObject obj = ResponseTool.responseToJson(result);
                try {
                    LogTool.logerror("stopspeed", obj.toString());
                    // A missing "data" or "pop" throws JSONException. That skips the feedback page;
                    // the catch still finishes this screen, as the VPN has been stopped.
                    final JSONObject data = obj.getJSONObject("data");
                    int pop = data.getInt("pop");
                    // When pop is 1, the whole data object is stored in BaseInfo.pop_text and
                    // pop_open0 is set; no dialog is shown here.
                    if (pop == 1) {
                        LogTool.logerror("logoutpop", "logoutpop");
                        BaseInfo.pop_open0 = true;
                        BaseInfo.pop_text = data;
                    }
                    // The feedback page is started before finish(), so it opens on top as this
                    // screen closes.
                    if (data.has("feedback")) {
                        Intent browser_intent = new Intent(NewsActivity.this, BrowserActivity.class);
                        browser_intent.putExtra("url", data.getString("feedback"));
                        startActivity(browser_intent);
                    }
                    finish();

                } catch (JSONException e) {
                    e.printStackTrace();
                    finish();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                if (loading_Dialog != null) {
                    loading_Dialog.dismiss();
                    loading_Dialog = null;

                }
                Intent stopVPN = new Intent("StopVPN");
                context.sendBroadcast(stopVPN);
                CallebexCore.app_OptimalEntranceExit.clear();
                if(VPNActivity.vpnActivity != null) {
                    VPNActivity.vpnActivity.finish();
                }
                finish();
            }
        });
    }


    /**
     * 停止加速请求的响应处理
     */
    Response.Listener<String> listener_stopspeed = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            // Runs the same teardown and parsing as the onSuccess in stopSpeed, for a Volley
            // string response. The response is logged again after the try, and that log line is
            // reached on both the normal path and the JSONException path.
            if (loading_Dialog != null) {
                loading_Dialog.dismiss();
                loading_Dialog = null;

            }
            Intent stopVPN = new Intent("StopVPN");
            context.sendBroadcast(stopVPN);
            CallebexCore.app_OptimalEntranceExit.clear();
            if(VPNActivity.vpnActivity != null) {
                VPNActivity.vpnActivity.finish();
            }

            final JSONObject obj = ResponseTool.responseToJson(response);
            try {
                LogTool.logerror("stopspeed", obj.toString());
                final JSONObject data = obj.getJSONObject("data");
                int pop = data.getInt("pop");
                if (pop == 1) {
                    LogTool.logerror("logoutpop", "logoutpop");
                    BaseInfo.pop_open0 = true;
                    BaseInfo.pop_text = data;
                }
                if (data.has("feedback")) {
                    Intent browser_intent = new Intent(NewsActivity.this, BrowserActivity.class);
                    browser_intent.putExtra("url", data.getString("feedback"));
                    startActivity(browser_intent);
                }
                finish();

            } catch (JSONException e) {
                e.printStackTrace();
                finish();
            }
            LogTool.logerror("stopspeed response", obj.toString());
        }
    };



    /**
     * Volley error counterpart: runs the same teardown as the onError in stopSpeed and finishes
     * without reading the error.
     */
    Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            if (loading_Dialog != null) {
                loading_Dialog.dismiss();
                loading_Dialog = null;

            }
            Intent stopVPN = new Intent("StopVPN");
            context.sendBroadcast(stopVPN);
            CallebexCore.app_OptimalEntranceExit.clear();
            if(VPNActivity.vpnActivity != null) {
                VPNActivity.vpnActivity.finish();
            }
            finish();
        }
    };


    /**
     * 通知弹窗pop
     */
    public void pop(JSONObject obj) {

        // If pop_title, pop_content or pop_url is missing, JSONException is thrown before the
        // builder is made; the failure is logged and no dialog appears.
        try {
            String title = obj.getString("pop_title");
            String pop_content = obj.getString("pop_content");
            final String pop_url = obj.getString("pop_url");
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(title);
            builder.setMessage(pop_content);
            // Confirm opens pop_url with ACTION_VIEW and then dismisses the dialog; cancel only
            // dismisses it.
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

    /**
     * 收到FIRST_VPN广播后请求VPN授权
     */
    BroadcastReceiver first_vpn_receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // VpnService.prepare returns null when this app already holds VPN consent, so the
            // system consent screen is launched only when consent is still needed. Its result
            // arrives in onActivityResult below.
            Intent VPNIntent = VpnService.prepare(context);

            if (VPNIntent != null) {
                startActivityForResult(VPNIntent, 2222);
            }

        }
    };


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a granted consent is passed on. It is always forwarded as request code 2222 with
        // null data, whatever requestCode arrived. A refusal reaches neither activity. Both handles
        // are cleared afterwards, so a later run's consent reaches only the screen that asked for it.
        if (resultCode == RESULT_OK) {
            if (CommonUtils.app_vpn_act != null)
                CommonUtils.app_vpn_act.onActivityResult(2222, RESULT_OK, null);
            if (CommonUtils.app_chooseAppAnimation_act != null)
                CommonUtils.app_chooseAppAnimation_act.onActivityResult(2222, RESULT_OK, null);
        }
        CommonUtils.app_vpn_act = null;
        CommonUtils.app_chooseAppAnimation_act = null;
        super.onActivityResult(requestCode, resultCode, data);
    }
}
