/*
 * Runs the account screen: onCreate binds views, paints them from static BaseInfo fields, takes a
 * uid from the local user table when BaseInfo.uid is null, and requests the profile, whose reply
 * refreshes BaseInfo and repaints. A logout tap clears stored login keys, marks active user rows
 * inactive, broadcasts StopVPN, finishes other screens and sends the logout request. That reply
 * opens the email or phone login screen, depending on whether the username contains "@", then
 * finishes this one. Other screens are reached through their static instance fields, and state
 * passes through BaseInfo and shared preferences.
 */
package cn.callebex.n2ping.UI.Activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.callebex.n2ping.BaseClass.BaseActivity;
import cn.callebex.n2ping.BaseClass.BaseInfo;
import cn.callebex.n2ping.BaseClass.BaseString;
import cn.callebex.n2ping.Database.DatabaseHelper;
import cn.callebex.n2ping.Database.User;
import cn.callebex.n2ping.R;
import cn.callebex.n2ping.Tools.LogTool;
import cn.callebex.n2ping.Tools.ResponseTool;
import cn.callebex.n2ping.WebAPI.WebAPI;
import cn.callebex.n2ping.util.CallebexWebAPI;
import cn.callebex.n2ping.util.N2pingApplication;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.sql.SQLException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UserActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Application context, set on each initData call; the logout tap uses it to open the database,
     * so initData must have run first.
     */
    Context mContext;

    /**
     * This activity, also set in initData; onCreate's DatabaseHelper and the StopVPN broadcast use
     * it.
     */
    Context context;
    /**
     * Account status from the profile reply. initData reads 1 as paused, 2 as expired and 3 as
     * speed-limited; 0, the value before any reply, and any other value leave the status views
     * unchanged.
     */
    int expired_and_pause_status;
    //开关
    Button BT_logout, BT_bindAccount;

    //文本展示
    TextView TV_date, TV_type, TV_userID;

    //在API链接时候的背景rotate
    LoadingDialogActivity loadingDialog;

    /**
     * Its displayed text also chooses the page that onClick opens when it is tapped.
     */
    TextView TV_user_state;


    /*
    * 请求失败回调函数
    * */
    Response.ErrorListener errorListener = new Response.ErrorListener() {
        // Hides this screen's loading dialog, shows the network-error toast and dismisses the
        // app-wide loading dialog if one is set; unlike logout()'s onError it keeps the BaseInfo
        // reference.
        @Override
        public void onErrorResponse(VolleyError error) {
            loadingDialog.dismiss();
            Toast.makeText(UserActivity.this, getString(R.string.network_anomaly), Toast.LENGTH_LONG).show();
            if (BaseInfo.app_loading_Dialog != null) {
                BaseInfo.app_loading_Dialog.dismiss();
            }
        }
    };


    //用户信息请求的返回信息
    Response.Listener<String> listener_user_profile = new Response.Listener<String>() {

        // Parses the same profile reply as userInfo(), but also stores phone_number and
        // country_code and does not read expired_and_pause_status.
        @Override
        public void onResponse(String response) { //在response中收到请求到登陆用户的信息

            JSONObject obj = ResponseTool.responseToJson(response);
            JSONObject data = null;
            LogTool.logerror("userInfo", obj.toString());
            // Any missing key throws here and skips the rest of the block, including initData;
            // fields stored before the failing key keep their new values.
            try {
                data = obj.getJSONObject("data");
                //判断是否需要弹窗
                if (data.getInt("pop") == 1) {

                }
                //记录用户数据
                BaseInfo.uid = data.getString("uid");
                // The uid is also persisted through the application's shared editor; apply()
                // writes it asynchronously.
                N2pingApplication.editor.putString("uid", BaseInfo.uid);
                N2pingApplication.editor.apply();
                BaseInfo.user_id = data.getString("username");
                BaseInfo.user_date = data.getString("expire_date");
                BaseInfo.user_type = data.getString("package_name");
                BaseInfo.phone_number = data.getString("phone_number");
                BaseInfo.country_code = data.getInt("country_code");
                //刷新用户登陆界面的显示界面
                initData();
            } catch (JSONException e) {
                LogTool.logException("pop", e);
            }
            //打开反馈页面
            try {
                // If the data object could not be read, data is still null here; the resulting
                // exception is caught below and only logged.
                if (data.has("feedback")) {

                    Intent browser_intent = new Intent(UserActivity.this, BrowserActivity.class);
                    browser_intent.putExtra("url", data.getString("feedback"));
                    startActivity(browser_intent);
                }
            } catch (Exception e) {
                LogTool.logException("feedback", e);
            }

        }
    };

    //注销请求的返回信息
    Response.Listener<String> listener_Logout = new Response.Listener<String>() {
        // Handles a logout reply by dismissing the dialog, opening any feedback page, and then
        // routing to a login screen exactly as logout()'s callback does, except that it does not
        // keep the data object in BaseInfo.pop_text.
        @Override
        public void onResponse(String response) {
            loadingDialog.dismiss();
            JSONObject obj = ResponseTool.responseToJson(response);
            JSONObject data = null;
            try {
                data = obj.getJSONObject("data");
            } catch (JSONException e) {
                //记录错误信息
                LogTool.logException("pop", e);
            }

            //打开反馈页面
            try {
                if (data.has("feedback")) {

                    Intent browser_intent = new Intent(UserActivity.this, BrowserActivity.class);
                    browser_intent.putExtra("url", data.getString("feedback"));
                    startActivity(browser_intent);
                }
            } catch (Exception e) {
                LogTool.logException("feedback", e);
            }

            LogTool.logerror("logout", obj.toString());
            //如果用户名与电子邮箱有关，则回到电子邮箱登陆界面，反之回到手机登陆界面
            try {
                String userId = BaseInfo.user_id;
                // A reply without "pop" throws here, so no login screen is opened and this screen
                // stays; the catch at the end only logs it.
                int pop = data.getInt("pop");
                //判断条件为当前账号是用邮箱还是电话登陆
                if (userId.indexOf("@") != -1) {
                    //显示电子邮箱登陆界面
                    Intent H_EA_Intent = new Intent(UserActivity.this, LoginEAActivity.class);
                    //通过provider 的信息判断当前用的第3方app登陆
                    if (BaseInfo.provider != null && (BaseInfo.provider.equals("wechat") || BaseInfo.provider.equals("qq") ||
                            BaseInfo.provider.equals("alipay") || BaseInfo.provider.equals("weibo"))) {
                        // The flag is false for the wechat, qq, alipay and weibo providers and
                        // true otherwise. For example, provider "qq" gives false, while a null
                        // provider gives true.
                        H_EA_Intent.putExtra("logout", false);
                    } else {
                        H_EA_Intent.putExtra("logout", true);
                    }
                    // Cleared only after the flag is chosen, so the next login starts with no
                    // provider.
                    BaseInfo.provider = null;
                    // When the server asks for a popup, its message travels as an extra, and its
                    // title and link are left in BaseInfo for the login screen to read.
                    if (pop == 1) {
                        H_EA_Intent.putExtra("heartbeat", true);
                        H_EA_Intent.putExtra("heartbeatMsg", data.getString("pop_content"));

                        BaseInfo.pop_logout_title = data.getString("pop_title");
                        BaseInfo.pop_logout_url = data.getString("pop_url");
                    }
                    // The login screen is started before the other screens and this one are
                    // finished, so the task never runs out of activities.
                    startActivity(H_EA_Intent);

                    //结束其他页面
                    if (SpeedActivity.SpeedActivity_instance != null) {
                        SpeedActivity.SpeedActivity_instance.finish();
                    }
                    if (NewsActivity.NewsActivity_instance != null) {
                        NewsActivity.NewsActivity_instance.finish();
                    }

                    //结束现在的页面-> UserActivity
                    finish();

                } else { //手机登陆方式
                    // Reached when the username has no "@", and it mirrors the email branch with
                    // the phone login screen.
                    Intent H_PH_Intent = new Intent(UserActivity.this, LoginPNActivity.class);
                    //通过provider 的信息判断当前用的第3方app登陆
                    if (BaseInfo.provider != null && (BaseInfo.provider.equals("wechat") || BaseInfo.provider.equals("qq") ||
                            BaseInfo.provider.equals("alipay") || BaseInfo.provider.equals("weibo"))) {
                        H_PH_Intent.putExtra("logout", false);
                    } else {
                        H_PH_Intent.putExtra("logout", true);
                    }
                    BaseInfo.provider = null;

                    if (pop == 1) {
                        H_PH_Intent.putExtra("heartbeat", true);
                        H_PH_Intent.putExtra("heartbeatMsg", data.getString("pop_content"));

                        BaseInfo.pop_logout_title = data.getString("pop_title");
                        BaseInfo.pop_logout_url = data.getString("pop_url");

                    }
                    startActivity(H_PH_Intent);

                    //结束其他页面
                    if (SpeedActivity.SpeedActivity_instance != null) {
                        SpeedActivity.SpeedActivity_instance.finish();
                    }
                    if (NewsActivity.NewsActivity_instance != null) {
                        NewsActivity.NewsActivity_instance.finish();
                    }
                    finish();
                }
            } catch (Exception e) {
                LogTool.logException("error", e);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_usercenter);

        // initView must run first because initData writes into the views it binds; initData also
        // sets context, which the DatabaseHelper below needs.
        initView();
        initData();
        BT_logout.setOnClickListener(this);
        BT_bindAccount.setOnClickListener(this);
        TV_user_state.setOnClickListener(this);

        //检查数据库中存在几个用户
        DatabaseHelper helper = new DatabaseHelper(context);
        try {
            // Only rows with state 1 count as signed in. The first such row supplies the uid, but
            // only when none is already held, and it also supplies the name kept in user_phone.
            List<User> users = helper.getUserDao().queryBuilder().where().eq("state", 1).query();
            if (users.size() != 0) {
                uid = BaseInfo.uid;
                if (uid == null) {
                    uid = BaseInfo.uid = users.get(0).getUid();
                }
                user_phone = users.get(0).getName();
            }
        } catch (SQLException e) {
            LogTool.logException("error", e);
        }
        // The helper is closed on both paths, because the SQLException is caught above.
        helper.close();

        // BaseInfo.uid holds the database uid when it was unset (e.g. after a restart), so the
        // profile request, logout() and the bind screens all use it.
        uid = BaseInfo.uid;
        // The reply arrives later, and until then the views show whatever BaseInfo held when
        // initData ran.
        userInfo(uid);
    }


    /**
     * Builds the profile request for the given uid with WebAPI and sends it. On success the reply
     * refreshes BaseInfo, persists the uid and repaints through initData, and a feedback URL in
     * the reply opens BrowserActivity.
     */
    void userInfo(String uid) {
        String request = WebAPI.userInfoPrepare(uid);

        WebAPI.requestUserInfo(request, new CallebexWebAPI.CallebexCallback() {
            @Override
            public void onSuccess(String result) {
                JSONObject obj = ResponseTool.responseToJson(result);
                JSONObject data = null;
                LogTool.logerror("userInfo", obj.toString());
                try {
                    data = obj.getJSONObject("data");
                    //判断是否需要弹窗
                    if (data.getInt("pop") == 1) {

                    }
                    //记录用户数据
                    BaseInfo.uid = data.getString("uid");
                    N2pingApplication.editor.putString("uid", BaseInfo.uid);
                    N2pingApplication.editor.apply();
                    BaseInfo.user_id = data.getString("username");
                    BaseInfo.user_date = data.getString("expire_date");
                    BaseInfo.user_type = data.getString("package_name");
                    // This key is read last, so a reply lacking any earlier key leaves the
                    // previous status and skips the repaint.
                    expired_and_pause_status = data.getInt("expired_and_pause_status");
                    //刷新用户登陆界面的显示界面
                    initData();
                } catch (JSONException e) {
                    LogTool.logException("pop", e);
                }
                //打开反馈页面
                try {
                    if (data.has("feedback")) {

                        Intent browser_intent = new Intent(UserActivity.this, BrowserActivity.class);
                        browser_intent.putExtra("url", data.getString("feedback"));
                        startActivity(browser_intent);
                    }
                } catch (Exception e) {
                    LogTool.logException("feedback", e);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // Errors only go to the base callback; no toast is shown and no dialog is
                // dismissed here.
                super.onError(ex, isOnCallback);
            }

        });

    }

    /**
     * 初始化数据
     */
    private void initData() {
        // Both contexts are reset on every refresh, which is harmless because the values never
        // change for this instance.
        mContext = getApplicationContext();
        context = this;
        //--创建请求队列--
        if (BaseInfo.app_requestQueue == null) {
            // The Volley queue is created once and shared through BaseInfo; later calls reuse it.
            BaseInfo.app_requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        //--设置日期显示--
        TV_date.setText(BaseInfo.user_date);
        //--设置用户套餐类型--
        TV_type.setText(BaseInfo.user_type);
        //--设置用户信息--
        TV_userID.setText(BaseInfo.nickname);
        //判断用户状态
        switch (expired_and_pause_status) {
            case 1:
                //已暂停
                TV_user_state.setText("已暂停");
                TV_user_state.setVisibility(View.VISIBLE);
                TV_user_state.setClickable(false);
                //日期不需要显示
                TV_date.setVisibility(View.GONE);
                break;
            case 2:
                //已过期
                TV_date.setVisibility(View.GONE);
                TV_user_state.setText("已过期");
                TV_user_state.setVisibility(View.VISIBLE);
                TV_user_state.setClickable(true);
                TV_user_state.setTextColor(getResources().getColor(R.color.colorAccent));
                break;
            case 3:
                //已限速
                TV_user_state.setText("已限速");
                TV_user_state.setVisibility(View.VISIBLE);
                TV_user_state.setClickable(true);
                TV_user_state.setTextColor(getResources().getColor(R.color.colorAccent));
                break;
            default:
                break;
        }
    }

    /**
     * 初始化视图
     */
    private void initView() {
        // Binds the six views that initData and onClick use; it must run after setContentView.
        BT_logout = (Button) findViewById(R.id.bt_user_logout);
        TV_date = (TextView) findViewById(R.id.tv_user_date);
        TV_type = (TextView) findViewById(R.id.tv_user_type);
        TV_userID = (TextView) findViewById(R.id.tv_userMsg);
        BT_bindAccount = (Button) findViewById(R.id.bt_bind_account);
        TV_user_state = (TextView) findViewById(R.id.tv_user_state);
    }


    /**
     * Current account id. onCreate and the logout tap copy it from BaseInfo, and logout() reads
     * BaseInfo.uid directly.
     */
    String uid;
    /**
     * Name column of the first active user row found in onCreate.
     */
    String user_phone;



    /*
    * 处理3个点击事件
    * 1 登出按钮-清空用户信息并注销
    * 2 用户状态-打开购买或帮助页面
    * 3 绑定账号-打开绑定账号页面
    * */
    @Override
    public void onClick(View v) {
        // Dispatches on view id: the logout button, the status label and the bind button. Any
        // other id is ignored.
        switch (v.getId()) {

            //点击登出按钮-》清空用户信息
            case R.id.bt_user_logout:
                // Created only here, which is why logout()'s callbacks check it for null before
                // dismissing.
                loadingDialog = new LoadingDialogActivity(this);
                loadingDialog.show();

                try {

                    // The login keys are blanked in the "callebex_n2ping" preferences and written
                    // synchronously with commit() before the in-memory copies are cleared.
                    SharedPreferences sp = getSharedPreferences("callebex_n2ping", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString("access_token", null);
                    editor.putString("headimgurl", null);
                    editor.putString("identity", null);
                    editor.putString("provider", null);
                    editor.putString("nickname", null);
                    editor.putString("authcode", null);

                    editor.commit();

                    // BaseInfo.provider is left set here, because the logout callback still reads
                    // it to choose the "logout" extra and then clears it itself.
                    BaseInfo.access_token = null;
                    BaseInfo.headimgurl = null;
                    BaseInfo.identity = null;
                    BaseInfo.nickname = null;
                    BaseInfo.authcode = null;

                    DatabaseHelper helper = new DatabaseHelper(mContext);
                    //检查数据库中存在几个用户
                    List<User> users = helper.getUserDao().queryBuilder().where().eq("state", 1).query();
                    //将几个用户状态设为0
                    if (users.size() != 0) {
                        // Each active row is set to state 0 and saved, so the next onCreate query
                        // finds no signed-in user.
                        for (int i = 0; i < users.size(); i++) {
                            users.get(i).setState(0);
                            helper.getUserDao().update(users.get(i));
                        }
                        uid = BaseInfo.uid;
                        if (uid == null) {
                            uid = users.get(0).getUid();
                        }
                    }
                    // Whatever the row lookup above chose, uid ends up as BaseInfo.uid, which is
                    // also what logout() sends.
                    uid = BaseInfo.uid;
                    // The request is asynchronous. The helper is closed, StopVPN is sent and the
                    // other screens finish before the reply arrives.
                    logout();
                    helper.close();


                    //通知停止VPN服务
                    Intent stopVPN = new Intent("StopVPN");
                    // Sends an implicit broadcast with action "StopVPN" using this activity as
                    // context.
                    context.sendBroadcast(stopVPN);

                    //结束SpeedActivity
                    if (SpeedActivity.SpeedActivity_instance != null) {
                        SpeedActivity.SpeedActivity_instance.finish();
                    }
                    if (VPNActivity.vpnActivity != null) {
                        VPNActivity.vpnActivity.finish();
                    }

                } catch (Exception e) {
                    // An exception here, for example from the user table, skips every later step,
                    // including the logout request, and the loading dialog stays on screen.
                    e.printStackTrace();
                }

                break;


            case R.id.tv_user_state:
                Intent pay_intent = new Intent(UserActivity.this, PayActivity.class);
                String load_url = "";
                // The choice depends on the label text. Status 3 shows "已限速" and opens PRE_H5 +
                // "help/posts/223", while status 2 shows "已过期" and opens PRE_H5 + "package".
                // Status 1 made the label unclickable, so it does not get here.
                if (TV_user_state.getText().toString().equals("已限速")) {
                    load_url = BaseString.PRE_H5 + "help/posts/223";
                } else {
                    load_url = BaseString.PRE_H5 + "package";
                }
                pay_intent.putExtra("url", load_url);
                startActivity(pay_intent);
                break;

            //绑定账号
            case R.id.bt_bind_account:
                // Opens account binding without finishing this screen, so returning shows the same
                // state.
                Intent intent = new Intent(this, BindAccountActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * 请求服务器注销当前账号
     */
    void logout() {
        // Sends the logout for BaseInfo.uid, so the logout tap must leave that field set. On
        // success it routes to a login screen; on failure it only reports the error.
        String request = WebAPI.logoutPrepare(BaseInfo.uid);
        WebAPI.requestLogout(request,
                new CallebexWebAPI.CallebexCallback() {
                    @Override
                    public void onSuccess(String result) {

                        // The dialog is checked for null because logout() itself does not create
                        // it.
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        JSONObject obj = ResponseTool.responseToJson(result);
                        JSONObject data = null;
                        try {
                            data = obj.getJSONObject("data");
                        } catch (JSONException e) {
                            //记录错误信息
                            LogTool.logException("pop", e);
                        }
                        //打开反馈页面
                        try {
                            // A null data object from a failed read throws here; the exception is
                            // caught and logged, and the code goes on to routing.
                            if (data.has("feedback")) {

                                Intent browser_intent = new Intent(UserActivity.this, BrowserActivity.class);
                                browser_intent.putExtra("url", data.getString("feedback"));
                                startActivity(browser_intent);
                            }
                        } catch (Exception e) {
                            LogTool.logException("feedback", e);
                        }
                        LogTool.logerror("logout", obj.toString());
                        //如果用户名与电子邮箱有关，则回到电子邮箱登陆界面，反之回到手机登陆界面
                        try {
                            String userId = BaseInfo.user_id;
                            // A missing "pop" stops routing in the same way as in listener_Logout,
                            // and the user stays on this screen.
                            int pop = data.getInt("pop");
                            //判断条件为当前账号是用邮箱还是电话登陆
                            if (userId.indexOf("@") != -1) {
                                //显示电子邮箱登陆界面
                                Intent H_EA_Intent = new Intent(UserActivity.this, LoginEAActivity.class);
                                //通过provider 的信息判断当前用的第3方app登陆
                                if (BaseInfo.provider != null && (BaseInfo.provider.equals("wechat") || BaseInfo.provider.equals("qq") ||
                                        BaseInfo.provider.equals("alipay") || BaseInfo.provider.equals("weibo"))) {
                                    H_EA_Intent.putExtra("logout", false);
                                } else {
                                    H_EA_Intent.putExtra("logout", true);
                                }
                                BaseInfo.provider = null;

                                if (pop == 1) {
                                    H_EA_Intent.putExtra("heartbeat", true);
                                    H_EA_Intent.putExtra("heartbeatMsg", data.getString("pop_content"));

                                    BaseInfo.pop_logout_title = data.getString("pop_title");
                                    BaseInfo.pop_logout_url = data.getString("pop_url");
                                    // The whole data object is kept as well, so later screens can
                                    // read every popup field, not just the title and link.
                                    BaseInfo.pop_text = data;

                                }
                                startActivity(H_EA_Intent);
                                //结束其他页面
                                if (SpeedActivity.SpeedActivity_instance != null) {
                                    SpeedActivity.SpeedActivity_instance.finish();
                                }
                                if (NewsActivity.NewsActivity_instance != null) {
                                    NewsActivity.NewsActivity_instance.finish();
                                }

                                //结束现在的页面-> UserActivity
                                finish();

                            } else { //手机登陆方式
                                Intent H_PH_Intent = new Intent(UserActivity.this, LoginPNActivity.class);
                                //通过provider 的信息判断当前用的第3方app登陆
                                if (BaseInfo.provider != null && (BaseInfo.provider.equals("wechat") || BaseInfo.provider.equals("qq") ||
                                        BaseInfo.provider.equals("alipay") || BaseInfo.provider.equals("weibo"))) {
                                    H_PH_Intent.putExtra("logout", false);
                                } else {
                                    H_PH_Intent.putExtra("logout", true);
                                }
                                BaseInfo.provider = null;

                                if (pop == 1) {
                                    H_PH_Intent.putExtra("heartbeat", true);
                                    H_PH_Intent.putExtra("heartbeatMsg", data.getString("pop_content"));

                                    BaseInfo.pop_logout_title = data.getString("pop_title");
                                    BaseInfo.pop_logout_url = data.getString("pop_url");
                                    BaseInfo.pop_text = data;

                                }
                                startActivity(H_PH_Intent);
                                //结束其他页面
                                if (SpeedActivity.SpeedActivity_instance != null) {
                                    SpeedActivity.SpeedActivity_instance.finish();
                                }
                                if (NewsActivity.NewsActivity_instance != null) {
                                    NewsActivity.NewsActivity_instance.finish();
                                }
                                finish();
                            }
                        } catch (Exception e) {
                            LogTool.logException("error", e);
                        }
                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        // Here the global loading dialog is both dismissed and cleared. The screen
                        // stays open even though the stored login keys and user rows were already
                        // reset by the tap.
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        //显示网络异常提示
                        Toast.makeText(UserActivity.this, getString(R.string.network_anomaly), Toast.LENGTH_LONG)
                                .show();
                        //关闭全局加载框
                        if (BaseInfo.app_loading_Dialog != null) {
                            BaseInfo.app_loading_Dialog.dismiss();
                            BaseInfo.app_loading_Dialog = null;
                        }

                    }


                });


    }

    /**
     * Reads the title, content and link. Any missing key throws before the builder is made, so it
     * only logs and shows nothing.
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
                    // Confirm opens pop_url with a generic ACTION_VIEW intent, so the system picks
                    // the handler, for example a browser for an http link.
                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.VIEW");
                    Uri uri = Uri.parse(pop_url);
                    intent.setData(uri);
                    startActivity(intent);
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancle), new DialogInterface.OnClickListener() {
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
