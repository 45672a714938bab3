/*
 * Main screen shown after login, from which acceleration is started. On creation it asks the
 * server which start buttons to show, loads start-up settings (the log switch, news, the update
 * link and an outdated flag), and syncs an area/ISP table that is cached on disk and checked by
 * sha1. It also starts WhiteService and a heartbeat timer whose replies can show pop-ups or end
 * the session. Clicks go through one onClick. An outdated app is sent to download and install the
 * new APK instead of starting acceleration. onDestroy stops the heartbeat, broadcasts "StopVPN"
 * and stops WhiteService.
 */
package cn.callebex.n2ping.UI.Activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.util.Log;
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
import cn.callebex.n2ping.Database.DatabaseHelper;
import cn.callebex.n2ping.R;
import cn.callebex.n2ping.Tools.AreaISPTool;
import cn.callebex.n2ping.Tools.LogTool;
import cn.callebex.n2ping.Tools.ResponseTool;
import cn.callebex.n2ping.VPN.WhiteService;
import cn.callebex.n2ping.WebAPI.StatisticsCallback;
import cn.callebex.n2ping.WebAPI.WebAPI;
import cn.callebex.n2ping.core.callebex.CallebexCore;
import cn.callebex.n2ping.encrypt.AES256Coder;
import cn.callebex.n2ping.util.CommonUtils;
import cn.callebex.n2ping.util.CallebexWebAPI;
import cn.callebex.n2ping.util.PopUtil;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ClearCacheRequest;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.Volley;
import com.appsflyer.AppsFlyerLib;
import com.meiqia.meiqiasdk.util.MQIntentBuilder;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * Every clickable view is registered with this one listener, so onClick tells them apart by view
 * id. The static instance lets the heartbeat's session-end branch finish this screen.
 */
public class SpeedActivity extends BaseActivity implements View.OnClickListener {
    TextView tv1, tv2,TV_speedMsg,TV_sharepop,TV_username,TV_userID;
    Context context,mContext;
    Intent intent;
    Button logout, recharge, start,BT_openDrawer,BT_SpeedAll,
            BT_drawer_user,BT_drawer_recharge,BT_drawer_web,BT_drawer_help,
            BT_share,BT_chooseApp,BT_customer_service,
            BT_only_speedAll,BT_only_speed_chooseApp;
    DrawerLayout mDrawer;
    ImageView IV_up;
    AVLoadingIndicatorView V_loading;
    /**
     * IV_num counts the icon loop in the animation listener. It goes from 0 to 9 and then back to
     * 0, and each pair of steps shows the same icon, so each icon lasts two animation rounds.
     */
    int IV_num=0,up_limit=0,down_limit=0,flow_id=0;
    int flow_level=0;
    AlertDialog.Builder builder;
    String user_phone,m_ispSavePath;
    /**
     * Both dialogs are created in onCreate only after their requests have been sent, so the
     * callbacks check for null before dismissing.
     */
    LoadingDialogActivity appStart_loadingDialog,areaIP_loadingDialog;
    public String m_apkFoder;
    public String m_apksavePath;
    /**
     * Starts empty, so a start-button tap that arrives before appStart answers while the app is
     * marked outdated gets the failure toast rather than a download.
     */
    public String m_new_version_download_url = "";
    /**
     * These flags start false and are only ever set to true, by the acceleration-modes reply in
     * onCreate.
     */
    Boolean smart_mode=false,bundle_mode=false;
    /**
     * The heartbeat timer and its task, set in startHeartBeat and cancelled in stopHearBeat and on
     * session end.
     */
    public Timer h_timer;
    public TimerTask h_task;
    private BroadcastReceiver broadcastReceiver;


    ArrayList<Parcelable> test_mEntrance;
    ArrayList<Parcelable> test_mExit;
    /**
     * Package names the server excludes, rebuilt by speedRule on each tap and passed to
     * ChooseAppActivity.
     */
    ArrayList<String> list_blackList;
    ArrayList<Parcelable> list_entrance;
    ArrayList<Parcelable> list_exit;
    Exit exit;

    /**
     * Set to this in onCreate and read by the heartbeat's code-101 branch to finish the screen.
     */
    static SpeedActivity SpeedActivity_instance;

     /**
      * Turns the exception's stack trace into a string, prefixes it with a fixed tag and sends it
      * to the server's log endpoint. Both callbacks only defer to the base callback. onCreate
      * calls this when the user id cannot be parsed as a number.
      */
     void uploadErrorLog(Exception e){
         String err = Log.getStackTraceString(e);
         String str = WebAPI.uploadLogPrepare(BaseInfo.uid,"SpeedActivity line 177" + err);
         WebAPI.requestUploadLog(str, new CallebexWebAPI.CallebexCallback(){
             @Override
             public void onSuccess(String result){
                 super.onSuccess(result);
             }

             @Override
             public void onError(Throwable ex, boolean isOnCallback){
                 super.onError(ex,isOnCallback);
             }
         });
    }

    private CountDownTimer timer = new CountDownTimer(1000 * 20, 1000) {

        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            if (TV_sharepop.getVisibility() == View.VISIBLE)
                TV_sharepop.setVisibility(View.INVISIBLE);
        }
    };

    Response.ErrorListener appStart_errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            appStart_loadingDialog.dismiss();
            String errortoast = getString(R.string.network_anomaly);
            errortoast = errortoast + error.toString();
            Toast.makeText(context, errortoast, Toast.LENGTH_SHORT).show();
        }
    };

    Response.Listener<String> listener_appstart = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            appStart_loadingDialog.dismiss();
            JSONObject obj = ResponseTool.responseToJson(response);
            LogTool.logerror("appstart", obj.toString());
            try {
                JSONObject data = obj.getJSONObject("data");
                int enable_access_log = data.getInt("enable_access_log");
                LogTool.logerror("logstate", enable_access_log);
                if (1 == enable_access_log) {
                    BaseInfo.enable_log = true;
                } else {
                    BaseInfo.enable_log = false;
                }
                JSONArray articalMsg = data.getJSONArray("article");
                JSONArray picMsg = data.getJSONArray("picture_news");
                BaseInfo.artical_news = articalMsg;
                BaseInfo.pic_news = picMsg;
                m_new_version_download_url = data.getString("new_version_download_url");
                CallebexCore.app_m_new_version_download_url = m_new_version_download_url;
                int outdated = data.getInt("outdated");
                if (outdated == 1) {
                    CallebexCore.app_outdated = true;
                    AlertDialog.Builder builder = new AlertDialog.Builder(SpeedActivity.this.context);
                    builder.setTitle(getString(R.string.upgrade_prompt));
                    builder.setMessage(getString(R.string.confirm_upgrade));
                    builder.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            if (m_new_version_download_url != null && !m_new_version_download_url.isEmpty()) {
                                onReceivedConfirmDownload(m_new_version_download_url);
                            }
                        }
                    });
                    builder.setCancelable(false);
                    builder.create().show();
                } else {
                    CallebexCore.app_outdated = false;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * The order here matters. The layout must be set before initView looks up views, and initView
     * must run before initData, because initData writes to TV_username and TV_userID. initData
     * must run before tv1 is filled and before the listeners, because it reads user_phone from the
     * intent and sets the context field that later toasts and dialogs use.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_speed);
        SpeedActivity_instance = this;

        initView();
        initData();

        tv1.setText(user_phone);
        logout.setOnClickListener(this);
        recharge.setOnClickListener(this);
        start.setOnClickListener(this);
        BT_openDrawer.setOnClickListener(this);
        BT_SpeedAll.setOnClickListener(this);
        BT_drawer_recharge.setOnClickListener(this);
        BT_drawer_user.setOnClickListener(this);
        BT_drawer_web.setOnClickListener(this);
        BT_drawer_help.setOnClickListener(this);
        BT_share.setOnClickListener(this);
        TV_sharepop.setOnClickListener(this);
        BT_chooseApp.setOnClickListener(this);
        BT_customer_service.setOnClickListener(this);
        BT_only_speed_chooseApp.setOnClickListener(this);
        BT_only_speedAll.setOnClickListener(this);
        BT_SpeedAll.setEnabled(true);


        // If BaseInfo.uid is not numeric, the error is uploaded and the request still goes out
        // with uid 0.
        int m_uid = 0;
        try{
            m_uid = Integer.parseInt(BaseInfo.uid);
        }catch (Exception e){
            uploadErrorLog(e);
        }
        String str = WebAPI.AccelerationModesPrepare(m_uid);
        // Chooses the visible start buttons. With both modes set to 1, the two main buttons are
        // shown. With exactly one, for example smart_mode 1 and bundle_mode 0, both main buttons
        // are hidden and only BT_only_speedAll is shown. With neither, or with a non-zero code,
        // visibility is left as the layout defines it. A parse failure or a network error falls
        // back to showing BT_only_speedAll.
        WebAPI.RequestAcceleretionModes(str, new CallebexWebAPI.CallebexCallback() {
            @Override
            public void onSuccess(String result) {
                JSONObject obj = ResponseTool.responseToJson(result);
                try {
                    int code = obj.getInt("code");
                    if (code == 0) {
                        JSONObject data = obj.getJSONObject("data");
                        int m_smart = data.getInt("smart_mode");
                        if (m_smart == 1) {
                            smart_mode = true;
                        }

                        int m_bundle = data.getInt("bundle_mode");
                        if (m_bundle == 1) {
                            bundle_mode = true;
                        }

                        if (smart_mode && bundle_mode) {
                            BT_SpeedAll.setVisibility(View.VISIBLE);
                            BT_chooseApp.setVisibility(View.VISIBLE);
                        }else if(smart_mode||bundle_mode){
                            BT_SpeedAll.setVisibility(View.INVISIBLE);
                            BT_chooseApp.setVisibility(View.INVISIBLE);
                            if (smart_mode) {
                                BT_only_speedAll.setVisibility(View.VISIBLE);
                            }
                            if (bundle_mode) {
                                BT_only_speed_chooseApp.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                } catch (JSONException e) {
                    BT_only_speedAll.setVisibility(View.VISIBLE);
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                BT_only_speedAll.setVisibility(View.VISIBLE);
                super.onError(ex, isOnCallback);
            }
        });


        // pop_open is a one-shot flag that is cleared once the dialog is shown. A "buttons" key
        // selects the PopUtil dialog, otherwise the local pop dialog is used.
        if (BaseInfo.pop_open) {
            if(BaseInfo.pop_text.has("buttons")){
                PopUtil.pop_new(SpeedActivity.this,BaseInfo.pop_text);
            }else {
                pop(BaseInfo.pop_text);
            }
            BaseInfo.pop_open = false;
        }

        // The share tip is shown only when sharing is on and the tip text is non-empty. Otherwise
        // the view stays invisible but keeps its space in the layout.
        if (BaseInfo.share_open && BaseInfo.share_tips != null && !BaseInfo.share_tips.isEmpty()) {
            TV_sharepop.setVisibility(View.VISIBLE);
            TV_sharepop.setText(BaseInfo.share_tips);
        } else {
            TV_sharepop.setVisibility(View.INVISIBLE);
        }

        TV_sharepop.setGravity(Gravity.CENTER);
        V_loading.setVisibility(View.INVISIBLE);
        // An endless icon loop. Each time the animation ends, the listener swaps IV_up's
        // background and starts the same animation again, so this listener drives every later
        // round.
        final Animation anim_final = AnimationUtils.loadAnimation(this.context, R.anim.anim_final);
        anim_final.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Trace: at IV_num 0 and 1 the music icon is set, at 2 and 3 video, then work,
                // live, and at 8 and 9 game. Step 9 resets the count to 0 instead of incrementing,
                // so the cycle repeats every ten rounds.
                switch (IV_num) {
                    case 0:
                        IV_up.setBackgroundResource(R.mipmap.music);
                        IV_num++;
                        break;
                    case 1:
                        IV_up.setBackgroundResource(R.mipmap.music);
                        IV_num++;
                        break;
                    case 2:
                        IV_up.setBackgroundResource(R.mipmap.video);
                        IV_num++;
                        break;
                    case 3:
                        IV_up.setBackgroundResource(R.mipmap.video);
                        IV_num++;
                        break;
                    case 4:
                        IV_up.setBackgroundResource(R.mipmap.work);
                        IV_num++;
                        break;
                    case 5:
                        IV_up.setBackgroundResource(R.mipmap.work);
                        IV_num++;
                        break;
                    case 6:
                        IV_up.setBackgroundResource(R.mipmap.live);
                        IV_num++;
                        break;
                    case 7:
                        IV_up.setBackgroundResource(R.mipmap.live);
                        IV_num++;
                        break;
                    case 8:
                        IV_up.setBackgroundResource(R.mipmap.game);
                        IV_num++;
                        break;
                    case 9:
                        IV_up.setBackgroundResource(R.mipmap.game);
                        IV_num = 0;
                        break;
                    default:
                        break;
                }
                IV_up.startAnimation(anim_final);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // Starts the first round. Every later round is started from onAnimationEnd.
        IV_up.startAnimation(anim_final);
        // The request is sent before appStart_loadingDialog exists. Its callbacks guard against
        // null for that reason.
        appStart();

        appStart_loadingDialog = new LoadingDialogActivity(this);
        appStart_loadingDialog.show();
        requestIP();
        areaIP_loadingDialog = new LoadingDialogActivity(this);
        areaIP_loadingDialog.show();
        //appsflyer统计用户
        AppsFlyerLib.getInstance().setCustomerUserId(BaseInfo.uid);
        // WhiteService is started here and stopped in onDestroy. The heartbeat's first run comes
        // one minute later.
        CommonUtils.verifyStoragePermissions(SpeedActivity.this);
        Intent whiteIntent = new Intent(getApplicationContext(), WhiteService.class);
        startService(whiteIntent);
        startHeartBeat();
    }

    /*获取归属地和运营商对应表*/
    void requestIP() {
        JSONObject obj = new JSONObject();
        String str = new String(AES256Coder.encode(obj.toString()));
        WebAPI.requestAreaISP(str, new CallebexWebAPI.CallebexCallback() {
            @Override
            public void onSuccess(String result) {
                if (areaIP_loadingDialog != null) {
                    areaIP_loadingDialog.dismiss();
                    areaIP_loadingDialog = null;
                }
                JSONObject object = ResponseTool.responseToJson(result);
                try {
                    JSONObject data = object.getJSONObject("data");
                    String url_file = data.getString("file");
                    String sha1 = data.getString("sha1");
                    SharedPreferences sp_isp = getSharedPreferences("isp_data", Context.MODE_PRIVATE);
                    String sp_sha1 = sp_isp.getString("sp_shar1", "");
                    DatabaseHelper helper = new DatabaseHelper(context);
                    try {
                        String ispFolder = getExternalCacheDir().toString() + "/update/";
                        m_ispSavePath = ispFolder+ "isp.txt";
                        File ispFile = new File(m_ispSavePath);
                        if(sp_sha1.equals(sha1)&&ispFile.exists()){
                            initISP();
                        }else {
                            downloadAreaISP(url_file);
                            SharedPreferences.Editor editor = getSharedPreferences("isp_data", MODE_PRIVATE).edit();
                            editor.putString("sp_shar1", sha1);
                            editor.apply();
                        }
                    } catch (Exception e) {
                        LogTool.logException("error", e);
                    }
                    helper.close();
                } catch (Exception e) {
                    LogTool.logException("AREAIPrequest", e);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                if (areaIP_loadingDialog != null) {
                    areaIP_loadingDialog.dismiss();
                    areaIP_loadingDialog = null;
                }
                String errortoast = getString(R.string.network_anomaly);
                Toast.makeText(context, errortoast, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /*APP启动后与服务器交互获取信息*/
    void appStart() {
        String str = WebAPI.appStartPrepare();
        WebAPI.RequestAppStart(str, new CallebexWebAPI.CallebexCallback() {
            @Override
            public void onSuccess(String result) {
                if(appStart_loadingDialog != null) {
                    appStart_loadingDialog.dismiss();
                }
                JSONObject obj = ResponseTool.responseToJson(result);
                LogTool.logerror("appstart", obj.toString());
                try {
                    JSONObject data = obj.getJSONObject("data");
                    int enable_access_log = data.getInt("enable_access_log");
                    LogTool.logerror("logstate", enable_access_log);
                    if (1 == enable_access_log) {
                        BaseInfo.enable_log = true;
                    } else {
                        BaseInfo.enable_log = false;
                    }
                    JSONArray articalMsg = data.getJSONArray("article");
                    JSONArray picMsg = data.getJSONArray("picture_news");
                    BaseInfo.artical_news = articalMsg;
                    BaseInfo.pic_news = picMsg;
                    m_new_version_download_url = data.getString("new_version_download_url");
                    BaseInfo.speed_test_range_part1 = data.getInt("speed_test_range_part1");
                    BaseInfo.speed_test_range_part2 = data.getInt("speed_test_range_part2");
                    BaseInfo.speed_test_link = data.getString("speed_test_link");
                    CallebexCore.app_m_new_version_download_url = m_new_version_download_url;
                    int outdated = data.getInt("outdated");

                    // The upgrade dialog cannot be cancelled and has only a confirm button.
                    // Confirm starts the APK download only when a download URL was received.
                    if (outdated == 1) {
                        CallebexCore.app_outdated = true;
                        AlertDialog.Builder builder = new AlertDialog.Builder(SpeedActivity.this.context);
                        builder.setTitle(getString(R.string.upgrade_prompt));
                        builder.setMessage(getString(R.string.confirm_upgrade));
                        builder.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                                if (m_new_version_download_url != null && !m_new_version_download_url.isEmpty()) {
                                    onReceivedConfirmDownload(m_new_version_download_url);
                                }
                            }
                        });
                        builder.setCancelable(false);
                        builder.create().show();
                    } else {
                        CallebexCore.app_outdated = false;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                if (appStart_loadingDialog != null) {
                    appStart_loadingDialog.dismiss();
                }
                String errortoast = getString(R.string.network_anomaly);
                Toast.makeText(context, errortoast, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Safe to call before startHeartBeat has run, because both fields are null-checked. The task
     * is cancelled first, then the timer.
     */
    public void stopHearBeat() {
        if (h_task != null) {
            h_task.cancel();
        }
        if(h_timer != null){
            h_timer.cancel();
        }
    }

    /*心跳包 每2分钟与服务器交互一次 获取服务器信息*/
    public void startHeartBeat() {
        h_timer = new Timer();
        h_task = new TimerTask() {
            @Override
            public void run() {
                hearBeat();
            }
        };
        h_timer.schedule(h_task, 60 * 1000, 120 * 1000);
    }

    /**
     * Code 0 may carry a "feedback" URL, which opens BrowserActivity before any pop is checked. A
     * missing "pop" key throws and is only logged. Code 101 ends the session. Any other code is
     * ignored.
     */
    void hearBeat() {
        String str = WebAPI.heartBeatPrepare(BaseInfo.uid, BaseInfo.getMac());
        WebAPI.requestHeartBeat(str, new CallebexWebAPI.CallebexCallback() {
            @Override
            public void onSuccess(String result) {
                JSONObject obj = ResponseTool.responseToJson(result);
                LogTool.logerror("heartbeat response", obj.toString());
                try {
                    int code = obj.getInt("code");
                    if (code == 0) {
                        JSONObject data = obj.getJSONObject("data");
                        if (data.has("feedback")){
                            Intent browser_intent = new Intent(SpeedActivity.this, BrowserActivity.class);
                            browser_intent.putExtra("url", data.getString("feedback"));
                            startActivity(browser_intent);
                        }
                        int pop = data.getInt("pop");
                        if (pop == 1) {
                            if (data.has("buttons")) {
                                PopUtil.pop_new(SpeedActivity.this, data);
                            } else {
                                pop(data);
                            }
                        }
                    } else if (code == 101) {
                        // Session end: the timer is cancelled first so no further beats fire. The
                        // server is told about the logout and the VPN is told to stop. Then the
                        // login screen is chosen by whether the user id contains "@":
                        // LoginEAActivity if it does, LoginPNActivity if not. That screen receives
                        // the server's "info" text as heartbeatMsg, and this screen and
                        // NewsActivity are finished.
                        BaseInfo.pop_logout_url = null;
                        h_timer.cancel();
                        logout();
                        Intent stopVPN = new Intent("StopVPN");
                        context.sendBroadcast(stopVPN);
                        if (BaseInfo.user_id.indexOf("@") != -1) {
                            Intent H_EA_Intent = new Intent(SpeedActivity.this, LoginEAActivity.class);
                            H_EA_Intent.putExtra("heartbeat", true);
                            H_EA_Intent.putExtra("heartbeatMsg", obj.getString("info"));
                            startActivity(H_EA_Intent);
                            if(SpeedActivity_instance != null) {
                                SpeedActivity_instance.finish();
                            }
                            if (NewsActivity.NewsActivity_instance != null) {
                                NewsActivity.NewsActivity_instance.finish();
                            }
                            SpeedActivity.this.finish();
                        } else {
                            Intent H_PH_Intent = new Intent(SpeedActivity.this, LoginPNActivity.class);
                            H_PH_Intent.putExtra("heartbeat", true);
                            H_PH_Intent.putExtra("heartbeatMsg", obj.getString("info"));
                            startActivity(H_PH_Intent);
                            if(SpeedActivity_instance != null) {
                                SpeedActivity_instance.finish();
                            }
                            if (NewsActivity.NewsActivity_instance != null) {
                                NewsActivity.NewsActivity_instance.finish();
                            }
                            SpeedActivity.this.finish();
                        }
                    }
                } catch (Exception e) {
                    LogTool.logException("exception", e);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                super.onError(ex, isOnCallback);
            }
        });
    }

    /**
     * Sends the logout request. The reply can carry a pop-up, shown the same way as the
     * heartbeat's. The activity finishes after the try block, so it closes even when the reply has
     * no "data" or "pop".
     */
    void logout() {
        String str = WebAPI.logoutPrepare(BaseInfo.uid);
        WebAPI.requestLogout(str, new CallebexWebAPI.CallebexCallback() {
            @Override
            public void onSuccess(String result) {
                JSONObject obj = ResponseTool.responseToJson(result);
                try {
                    JSONObject data = obj.getJSONObject("data");
                    int pop = data.getInt("pop");
                    if (pop == 1) {
                        if (data.has("buttons")) {
                            PopUtil.pop_new(SpeedActivity.this,data);
                        } else {
                            pop(data);
                        }
                    }
                } catch (JSONException e) {
                    LogTool.logException("pop", e);
                }
                SpeedActivity.this.finish();
                LogTool.logerror("logout", obj.toString());
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                super.onError(ex, isOnCallback);
            }
        });
    }

    /**
     * Re-enables the start button on every return to this screen. pop_open0 is a second one-shot
     * pop flag, separate from pop_open, which onCreate handles, so a pop-up queued elsewhere
     * appears when this screen resumes.
     */
    @Override
    protected void onResume() {
        BT_SpeedAll.setEnabled(true);
        super.onResume();
        if(BaseInfo.pop_open0){
            if(BaseInfo.pop_text.has("buttons")){
                PopUtil.pop_new(SpeedActivity.this,BaseInfo.pop_text);
            }else{
                pop(BaseInfo.pop_text);
            }
            BaseInfo.pop_open0 = false;
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onRestart() {
        BT_SpeedAll.setEnabled(true);
        super.onRestart();
    }

    /**
     * Only forwards to startDownloadISP. requestIP calls it when the cached sha1 or the file does
     * not match.
     */
    public void downloadAreaISP(String url_file) {
        startDownloadISP(url_file);
    }

    /**
     * Rebuilds the in-memory table: it is cleared, then each UTF-8 line of isp.txt is added in
     * order. If the file is absent, the current table is kept. If a read fails partway, only the
     * lines read so far remain, and the error is logged.
     */
    void initISP() {
        File ispF = new File(m_ispSavePath);
        if (ispF.exists()) {
            AreaISPTool.clear();
            try (InputStreamReader isr = new InputStreamReader(new FileInputStream(ispF), "UTF-8");
                 BufferedReader br = new BufferedReader(isr)) {
                String ispLine;
                while ((ispLine = br.readLine()) != null) {
                    AreaISPTool.addMsg(ispLine);
                }

            } catch (Exception e) {
                LogTool.logException("txt", e);
            }
        }
    }

    /**
     * Writes to the same isp.txt path that requestIP checks, creating the update folder first. The
     * progress dialog is configured and shown from inside onLoading, so it appears only once bytes
     * arrive. Progress is cast to int. On success the table is loaded from m_ispSavePath. On error
     * a toast is shown and the dialog is dismissed, and the table is left as it was.
     */
    public void startDownloadISP(String url_file) {
        String ispFolder = getExternalCacheDir().toString() + "/update/";
        m_ispSavePath = ispFolder+ "isp.txt";
        File ispFile = new File(m_ispSavePath);
        final ProgressDialog progressDialog = new ProgressDialog(SpeedActivity.this, ProgressDialog.THEME_HOLO_LIGHT);
        File ispDir = new File(ispFolder);
        if (!ispDir.exists() && !ispDir.isDirectory()) {
            ispDir.mkdirs();
        }
        RequestParams requestParams = new RequestParams(url_file);
        requestParams.setAutoRename(true);
        requestParams.setSaveFilePath(m_ispSavePath);
        x.http().get(requestParams, new org.xutils.common.Callback.ProgressCallback<File>() {
            @Override
            public void onWaiting() {
            }

            @Override
            public void onStarted() {
            }

            @Override
            public void onLoading(long total, long current, boolean isDownloading) {
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setMessage(getString(R.string.download_configuration_file));
                progressDialog.show();
                progressDialog.setMax((int) total);
                progressDialog.setProgress((int) current);
            }

            @Override
            public void onSuccess(File result) {
                String path_re = result.getAbsolutePath();
                progressDialog.dismiss();
                initISP();
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                ex.printStackTrace();
                Toast.makeText(SpeedActivity.this, getString(R.string.SA_msg1), Toast.LENGTH_SHORT).show();
                progressDialog.dismiss();
            }

            @Override
            public void onCancelled(org.xutils.common.Callback.CancelledException cex) {

            }

            @Override
            public void onFinished() {
            }
        });
    }

    /**
     * Sets m_apkFoder and m_apksavePath, which startDownload relies on, so a download should start
     * through this method. A cached APK is installed only if its version code is newer than the
     * installed one. For example, cached 12 against installed 11 gives re = 1 and installs. Cached
     * 11 gives re = 0 and downloads again.
     */
    public void onReceivedConfirmDownload(String update_url){
        m_apkFoder = getExternalCacheDir().toString() + "/update/";
        m_apksavePath = m_apkFoder + "n2ping.apk";
        File apksavePath = new File(m_apksavePath);
        if (apksavePath.exists()){
            int version = CommonUtils.getVersionCodeFromApk(SpeedActivity.this,m_apksavePath);
            int currentVer = CommonUtils.getVersionCode(SpeedActivity.this);
            int re = version - currentVer;
            if(re>0){
                installApk(apksavePath);
            }else {
                startDownload(update_url);
            }
        }else {
            startDownload(update_url);
        }
    }

    /**
     * Auto-resume lets an interrupted download continue into the same file. On success the APK is
     * installed from m_apksavePath, if that file exists. Progress is shown the same way as for the
     * ISP file.
     */
    public void startDownload(String downloadurl) {
        final ProgressDialog progressDialog = new ProgressDialog(SpeedActivity.this, ProgressDialog.THEME_HOLO_LIGHT);
        File apkfolder = new File(m_apkFoder);
        if (!apkfolder.exists() && !apkfolder.isDirectory()) {
            apkfolder.mkdirs();
        }
        RequestParams requestParams = new RequestParams(downloadurl);
        requestParams.setAutoResume(true);
        requestParams.setAutoRename(true);
        requestParams.setSaveFilePath(m_apksavePath);
        x.http().get(requestParams, new org.xutils.common.Callback.ProgressCallback<File>() {
            @Override
            public void onWaiting() {
            }

            @Override
            public void onStarted() {
            }

            @Override
            public void onLoading(long total, long current, boolean isDownloading) {
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setMessage(getString(R.string.downloading));
                progressDialog.show();
                progressDialog.setMax((int) total);
                progressDialog.setProgress((int) current);
            }

            @Override
            public void onSuccess(File result) {
                String path_re = result.getAbsolutePath();
                Toast.makeText(SpeedActivity.this, getString(R.string.download_success), Toast.LENGTH_SHORT).show();
                progressDialog.dismiss();
                File apkfile = new File(m_apksavePath);
                if (apkfile.exists()) {
                    installApk(apkfile);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                ex.printStackTrace();
                Toast.makeText(SpeedActivity.this, getString(R.string.SA_msg1), Toast.LENGTH_SHORT).show();
                progressDialog.dismiss();
            }

            @Override
            public void onCancelled(org.xutils.common.Callback.CancelledException cex) {

            }

            @Override
            public void onFinished() {
            }
        });
    }

    /**
     * From Android N on, the APK is shared through the FileProvider authority with a read grant
     * instead of a file URI. setFlags replaces all flags, so it has to come before addFlags, or
     * FLAG_ACTIVITY_NEW_TASK would be lost.
     */
    public void installApk(File apkFile) {
        //新建Intent
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri contentUri = FileProvider.getUriForFile(this, "cn.callebex.n2ping.fileProvider", apkFile);
            //设置intent要启动的apk的uri和MIME type
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            //Uri.fromFile(File file)会将File转化为如下形式的Uril:file:///...
            intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        startActivity(intent);
    }

    /**
     * Undoes what onCreate started: the heartbeat timer, the VPN (through the "StopVPN" broadcast)
     * and WhiteService. It relies on the context field set in initData.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopHearBeat();
        Intent stopVPN = new Intent("StopVPN");
        context.sendBroadcast(stopVPN);

        // 停止服务
        Intent whiteIntent = new Intent(getApplicationContext(), WhiteService.class);
        stopService(whiteIntent);
    }

    /**
     * Must run after setContentView, since every lookup reads the inflated activity_speed layout.
     */
    public void initView() {
        TV_sharepop = (TextView) findViewById(R.id.sharepop);
        tv1 = (TextView) findViewById(R.id.speed_phone);
        tv2 = (TextView) findViewById(R.id.speed_password);
        logout = (Button) findViewById(R.id.logout);
        recharge = (Button) findViewById(R.id.reCharge);
        start = (Button) findViewById(R.id.startspeed);
        BT_openDrawer = (Button) findViewById(R.id.bt_news_openDrawer);
        V_loading = (AVLoadingIndicatorView) findViewById(R.id.loading);
        BT_SpeedAll = (Button) findViewById(R.id.bt_speedAll);
        TV_speedMsg = (TextView)findViewById(R.id.tv_speed_Msg);
        mDrawer = (DrawerLayout) findViewById(R.id.drawer);
        BT_drawer_user = (Button) findViewById(R.id.bt_speed_usercenter);
        BT_drawer_recharge = (Button) findViewById(R.id.bt_speed_recharge);
        BT_drawer_web = (Button) findViewById(R.id.bt_speed_web);
        BT_drawer_help = (Button) findViewById(R.id.bt_speed_help);
        IV_up = (ImageView) findViewById(R.id.live);
        BT_share = (Button)findViewById(R.id.bt_speed_share);
        BT_chooseApp = (Button)findViewById(R.id.bt_speed_chooseApp);
        BT_customer_service = (Button)findViewById(R.id.bt_custormer_service);
        TV_username = (TextView) findViewById(R.id.tv_username);
        TV_userID = (TextView) findViewById(R.id.tv_userID);
        BT_only_speedAll = (Button)findViewById(R.id.bt_only_speedAll);
        BT_only_speed_chooseApp = (Button)findViewById(R.id.bt_speed_Only_chooseApp);
    }

    /**
     * Sets the context field that most callbacks and toasts in this class use. On a first login, a
     * dialog shows BaseInfo.RegisterMsg. Its positive button opens PayActivity and its negative
     * button only closes the dialog. A new Volley queue is stored in BaseInfo for shared use, and
     * the working lists start empty.
     */
    public void initData() {
        TV_username.setText(BaseInfo.nickname);
        TV_userID.setText("ID:"+BaseInfo.uid);

        this.context = this;
        intent = getIntent();
        user_phone = intent.getStringExtra("USER_NAME");
        boolean first_login = intent.getBooleanExtra("FIRST_LOGIN", false);
        if (first_login) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.SA_msg2));
            builder.setMessage(BaseInfo.RegisterMsg);
            builder.setPositiveButton(getString(R.string.go), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent mintent = new Intent(SpeedActivity.this, PayActivity.class);
                    startActivity(mintent);
                }
            });
            builder.setNegativeButton(getString(R.string.shut_down), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }

        mContext = getApplicationContext();
        BaseInfo.app_requestQueue = Volley.newRequestQueue(getApplicationContext());

        list_entrance = new ArrayList<>();
        list_exit = new ArrayList<>();
        exit = new Exit();
        list_blackList = new ArrayList<>();
    }

    /**
     * Routes every registered view by id. Paired ids share a branch, so a main button and its
     * matching "only" variant behave the same.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_news_openDrawer:
            mDrawer.openDrawer(Gravity.LEFT);
            break;
            //客服
            case R.id.bt_custormer_service:
                Intent tintent = new MQIntentBuilder(SpeedActivity.this).build();
                startActivity(tintent);
                break;
            case R.id.bt_speed_share:
                // Sharing runs only when share text has been received. Each share also reports an
                // af_share event to AppsFlyer, tagged with the user id.
                if (BaseInfo.share_text != null) {
                    SharePopActivity.showShare();
                    Map<String, Object> eventValue = new HashMap<String, Object>();
                    eventValue.put("af_content_id",BaseInfo.uid);
                    AppsFlyerLib.getInstance().trackEvent(context.getApplicationContext(),"af_share",eventValue);
                }
                break;
            case R.id.sharepop:
                Intent intent_pop = new Intent(SpeedActivity.this, SharePopActivity.class);
                startActivity(intent_pop);
                break;
            case R.id.bt_only_speedAll:
            case R.id.bt_speedAll:
                // While the app is marked outdated, acceleration is blocked. With no download URL
                // the tap only shows a toast, otherwise the APK update starts. Either way, the
                // method returns without contacting the speed-rule service.
                if (CallebexCore.app_outdated) {
                    if (m_new_version_download_url == null || m_new_version_download_url.isEmpty()) {
                        Toast.makeText(context, getString(R.string.accelerate_failure), Toast.LENGTH_SHORT).show();
                    } else {
                        onReceivedConfirmDownload(m_new_version_download_url);
                    }
                    return;
                }

                // VPNActivity receives an empty APP_LIST. SpeedAllRule decides whether it is
                // started. The loading dialog is created after the request is sent and stored in
                // BaseInfo, where the callback finds and dismisses it.
                ArrayList<String> final_app = new ArrayList<>();
                Intent s_intent = new Intent(SpeedActivity.this, VPNActivity.class);
                s_intent.putStringArrayListExtra("APP_LIST",final_app);
                SpeedAllRule(s_intent);

                BaseInfo.app_loading_Dialog = new LoadingDialogActivity(SpeedActivity.this);
                BaseInfo.app_loading_Dialog.show();
                break;
            case R.id.bt_speed_Only_chooseApp:
            case R.id.bt_speed_chooseApp:
                Toast.makeText(context,"Loading...",Toast.LENGTH_SHORT).show();
                speedRule();
                break;
            case R.id.bt_speed_usercenter:
                Intent intent_user = new Intent(SpeedActivity.this, UserActivity.class);
                startActivity(intent_user);
                break;
            case R.id.bt_speed_recharge:
                // Reports the package-click statistic before opening the payment screen. The
                // report's callback does not delay navigation.
                String str = WebAPI.statisticsReportPrepare("accessPackage_click");
                WebAPI.RequestStatisticsReport(str, new StatisticsCallback());
                Intent mIntent_recharge = new Intent(SpeedActivity.this, PayActivity.class);
                startActivity(mIntent_recharge);
                break;
            case R.id.bt_speed_web:
                Intent fintent = new Intent();
                fintent.setAction(Intent.ACTION_VIEW);
                Uri uri = Uri.parse(BaseString.PRE_H5);
                fintent.setData(uri);
                startActivity(fintent);
                break;
            case R.id.bt_speed_help:
                Intent intent_help = new Intent(SpeedActivity.this,HelpActivity.class);
                startActivity(intent_help);
                break;
            default:
                break;
        }
    }

    /**
     * Outcomes: code 0 with pop 1 and "buttons" shows SpeedPop, which gates the start. Code 0
     * otherwise starts VPNActivity directly. A non-zero code only shows the server's "info" text.
     * A JSON error or a network error still starts VPNActivity, so acceleration goes ahead unless
     * the server explicitly refuses.
     */
    void SpeedAllRule(final Intent s_intent){
        String str = WebAPI.speedRulePrepare(BaseInfo.uid,2,1);
        WebAPI.requestSpeedRule(str, new CallebexWebAPI.CallebexCallback() {
            @Override
            public void onSuccess(String result) {
                if (BaseInfo.app_loading_Dialog != null) {
                    BaseInfo.app_loading_Dialog.dismiss();
                }
                try {
                    JSONObject obj = ResponseTool.responseToJson(result);
                    int code = obj.getInt("code");
                    if(code == 0) {
                        JSONObject data = obj.getJSONObject("data");
                        int pop = data.getInt("pop");
                        if (pop == 1) {
                            if (data.has("buttons")) {
                                SpeedPop(data, s_intent);
                            }else{
                                startActivity(s_intent);
                            }
                        }else{
                            startActivity(s_intent);
                        }
                    }
                    else{
                        String str = obj.getString("info");
                        Toast.makeText(context, str, Toast.LENGTH_SHORT).show();
                    }
                }catch (JSONException e) {
                    e.printStackTrace();
                    startActivity(s_intent);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                if (BaseInfo.app_loading_Dialog != null) {
                    BaseInfo.app_loading_Dialog.dismiss();
                }
                startActivity(s_intent);
            }
        });
    }

    /**
     * Unlike SpeedAllRule, a non-zero code only shows a toast and parsing still continues, so
     * navigation depends on whether "data" is present. A JSON error or a network error never opens
     * ChooseAppActivity.
     */
    void speedRule(){
        String str = WebAPI.speedRulePrepare(BaseInfo.uid,2,2);
        WebAPI.requestSpeedRule(str, new CallebexWebAPI.CallebexCallback() {
            @Override
            public void onSuccess(String result) {
                try{
                    JSONObject obj = ResponseTool.responseToJson(result);
                    int code = obj.getInt("code");
                    if(code != 0){
                        Toast.makeText(context,obj.getString("info"),Toast.LENGTH_SHORT).show();
                    }
                    JSONObject data = obj.getJSONObject("data");

                    // Flattens every entry's "process" array into one list. For example,
                    // [{process:[a,b]},{process:[c]}] gives [a,b,c]. The list is cleared first, so
                    // repeated taps do not collect duplicates.
                    JSONArray array_blacklist = data.getJSONArray("blacklist");
                    list_blackList.clear();
                    for(int i = 0;i<array_blacklist.length();i++){
                        JSONArray packageArray = array_blacklist.getJSONObject(i).getJSONArray("process");
                        for(int j = 0;j<packageArray.length();j++){
                            String packagename = packageArray.getString(j);
                            list_blackList.add(packagename);
                        }
                    }

                    Intent s_intent = new Intent(SpeedActivity.this, ChooseAppActivity.class);
                    s_intent.putStringArrayListExtra("BLACK_LIST",list_blackList);
                    s_intent.putExtra("USER_NAME",user_phone);
                    int pop = data.getInt("pop");
                    if (pop == 1) {
                        if (data.has("buttons")) {
                            SpeedPop(data, s_intent);
                        }else{
                            startActivity(s_intent);
                        }
                    }else{
                        startActivity(s_intent);
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                    LogTool.logException("error",e);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                Toast.makeText(SpeedActivity.this.context,"获取服务器应用黑名单失败",Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Only the first button's text is used, and the positive button starts the target screen.
     * Dismissing the dialog in any other way does not navigate. If title, content or buttons are
     * missing, the target screen is started directly.
     */
    void SpeedPop(JSONObject data,final Intent s_intent){
        try {
            String pop_title = data.getString("pop_title");
            String pop_content = data.getString("pop_content");
            JSONArray buttons = data.getJSONArray("buttons");
            String bt_text = buttons.getJSONObject(0).getString("text");
            AlertDialog.Builder builder = new AlertDialog.Builder(SpeedActivity.this);
            builder.setTitle(pop_title);
            builder.setMessage(pop_content);
            builder.setPositiveButton(bt_text, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int i) {
                    startActivity(s_intent);
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }catch (JSONException e){
            startActivity(s_intent);
            e.printStackTrace();
        }
    }

    //清除requestQueew缓存
    private void clearRequestQueewCatch() {
        File cacheDir = new File(getCacheDir(), "volley");
        DiskBasedCache cache = new DiskBasedCache(cacheDir);
        BaseInfo.app_requestQueue.add(new ClearCacheRequest(cache, null));
    }

    /**
     * Shows a dialog with title and content. Confirm opens "pop_url" with ACTION_VIEW, and cancel
     * only closes the dialog. If any of the three keys is missing, nothing is shown and the error
     * is logged.
     */
    public void pop(JSONObject obj) {
        try {
            String title = obj.getString("pop_title");
            String pop_content = obj.getString("pop_content");
            final String pop_url = obj.getString("pop_url");
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(title);
            builder.setMessage(pop_content);
            builder.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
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
