/*
 * Email-and-password login screen, which also offers Alipay, WeChat, QQ and Weibo login. onCreate
 * builds the views, then reacts to intent extras: "logout" fills in BaseInfo.user_id, "autoLogin"
 * fills in the credentials saved in the "autoLogin" preferences and clicks confirm, and
 * "heartbeat" shows a re-login dialog. Confirm calls eaLogin, whose success callback copies the
 * server's profile into static BaseInfo fields and preferences, inserts a User row, logs analytics
 * events, opens SpeedActivity and calls AppManager.finishAllActivity. QQ and Weibo results come
 * back through onActivityResult. A TextWatcher shows or hides a format indicator as the email
 * field changes.
 */
package cn.callebex.n2ping.UI.Activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.callebex.n2ping.BaseClass.BaseActivity;
import cn.callebex.n2ping.BaseClass.BaseInfo;
import cn.callebex.n2ping.BaseClass.OrderInfoUtil2_0;
import cn.callebex.n2ping.BaseClass.BaseString;
import cn.callebex.n2ping.Database.DatabaseHelper;
import cn.callebex.n2ping.Database.User;
import cn.callebex.n2ping.R;
import cn.callebex.n2ping.Tools.LogTool;
import cn.callebex.n2ping.Tools.ResponseTool;
import cn.callebex.n2ping.Tools.SnackBarTool;
import cn.callebex.n2ping.Tools.StringTool;
import cn.callebex.n2ping.WebAPI.WebAPI;
import cn.callebex.n2ping.util.AppManager;
import cn.callebex.n2ping.util.CheackAppInstalled;
import cn.callebex.n2ping.util.CallebexWebAPI;
import cn.callebex.n2ping.util.N2pingApplication;
import cn.callebex.n2ping.util.QQUiListener;
import cn.callebex.n2ping.util.SelfWbAuthListener;

import com.android.volley.RequestQueue;
import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsLogger;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.tencent.tauth.Tencent;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginEAActivity extends BaseActivity implements View.OnClickListener{
    Context context;
    Button BT_confirm;
    TextView TV_usePN, TV_forgetPassword, TV_passwoird_display, TV_display_help, TV_email_judge, TV_wechat_login, TV_qq_login, TV_weibo_login, TV_alipay_login;
    RelativeLayout relativeLayout;
    EditText ET_email, ET_password;
    /**
     * Copied from the two inputs when confirm is clicked, then read later inside eaLogin's
     * asynchronous callback, which stores email_address as the User row name.
     */
    String email_address, password;
    private SsoHandler mSsoHandler;
    /**
     * Created only after eaLogin has sent its request, so both callbacks check it for null before
     * dismissing it.
     */
    LoadingDialogActivity loading_Dialog;
    CoordinatorLayout snackbar_layout;
    RequestQueue requestQueue;
    /**
     * Assigned only when the QQ button is clicked and passed to Tencent in onActivityResult, so it
     * stays null until then.
     */
    private QQUiListener mIUiListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ea_login);
        // initView must run first, because initData attaches listeners to the views that initView
        // looks up.
        initView();//初始化控件
        initData();
        Intent heartbeatIntent = getIntent();
        if(heartbeatIntent.getBooleanExtra("logout", false))
        {
            ET_email.setText(BaseInfo.user_id);
        }
        // performClick runs the confirm case at once, so it reads the credentials set on the two
        // lines above and starts eaLogin before the rest of onCreate runs.
        if (heartbeatIntent.getBooleanExtra("autoLogin", false)) {
            SharedPreferences autoLogin = getSharedPreferences("autoLogin", MODE_PRIVATE);
            ET_email.setText(autoLogin.getString("username", ""));
            ET_password.setText(autoLogin.getString("password", ""));
            BT_confirm.performClick();
        }
        mSsoHandler = new SsoHandler(this);
        // The dialog title is BaseInfo.pop_logout_title when it is non-null and the login_again
        // string otherwise. Confirm opens pop_logout_url in a viewer only when that URL is set.
        if(heartbeatIntent.getBooleanExtra("heartbeat",false)){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            if (BaseInfo.pop_logout_title == null) {
                builder.setTitle(getString(R.string.login_again));
            } else {
                builder.setTitle(BaseInfo.pop_logout_title);
            }

            builder.setMessage(heartbeatIntent.getStringExtra("heartbeatMsg"));
            builder.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (BaseInfo.pop_logout_url != null) {
                        Intent intent = new Intent();
                        intent.setAction("android.intent.action.VIEW");
                        Uri uri = Uri.parse(BaseInfo.pop_logout_url);
                        intent.setData(uri);
                        startActivity(intent);
                    }
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(getString(R.string.cancle), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }
    }

    private void initData() {
        // The request queue is shared through BaseInfo. The application context is kept for the
        // database helper, the analytics calls and the SpeedActivity intent used in eaLogin's
        // callback.
        requestQueue = BaseInfo.app_requestQueue;
        context = getApplicationContext();
        TV_usePN.setOnClickListener(this);
        BT_confirm.setOnClickListener(this);
        TV_forgetPassword.setOnClickListener(this);
        TV_passwoird_display.setOnClickListener(this);
        TV_display_help.setOnClickListener(this);
        TV_wechat_login.setOnClickListener(this);
        TV_qq_login.setOnClickListener(this);
        // QQ ends up hidden if this flag is false, or if initView found no QQ client installed.
        if (!BaseInfo.app_show_qq) {
            TV_qq_login.setVisibility(View.GONE);
        }
        TV_weibo_login.setOnClickListener(this);
        TV_alipay_login.setOnClickListener(this);
    }

    private void initView() {
        TV_usePN = findViewById(R.id.tv_EAlogin_usepn);
        BT_confirm = findViewById(R.id.bt_EAlogin_confirm);
        ET_email = findViewById(R.id.ed_EAlogin_address);
        ET_password = findViewById(R.id.ed_EAlogin_password);
        snackbar_layout = findViewById(R.id.ea_container);
        TV_forgetPassword = findViewById(R.id.tv_EAlogin_forgetPassword);
        relativeLayout = findViewById(R.id.login_ea_background);
        TV_email_judge = findViewById(R.id.tv_EAlogin_address_judge);
        ET_email.addTextChangedListener(textWatcher);
        TV_passwoird_display = findViewById(R.id.tv_EAlogin_password_display);
        TV_passwoird_display.setBackground(getResources().getDrawable(R.mipmap.open));
        TV_display_help = findViewById(R.id.tv_EAlogin_password_display_help);
        TV_wechat_login = (TextView) findViewById(R.id.login_wechat);
        TV_qq_login = (TextView) findViewById(R.id.login_qq);
        TV_weibo_login = (TextView) findViewById(R.id.login_weibo);
        TV_alipay_login = (TextView) findViewById(R.id.login_alipay);
        // QQ stays visible if any one of these three packages is installed. WeChat below is
        // checked against a single package.
        if(!CheackAppInstalled.isApplicationAvilible(LoginEAActivity.this,"com.tencent.mobileqq")&&
                !CheackAppInstalled.isApplicationAvilible(LoginEAActivity.this,"com.tencent.tim")&&
                !CheackAppInstalled.isApplicationAvilible(LoginEAActivity.this,"com.tencent.minihd.qq")){
            TV_qq_login.setVisibility(View.GONE);
        }
        if(!CheackAppInstalled.isApplicationAvilible(LoginEAActivity.this,"com.tencent.mm")){
            TV_wechat_login.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_EAlogin_usepn:
                Intent intent1 = new Intent(LoginEAActivity.this, LoginPNActivity.class);
                startActivity(intent1);
                finish();
                break;
            case R.id.login_alipay:
                // requestUnionLogin navigates from OrderInfoUtil2_0.m_act.
                OrderInfoUtil2_0.m_act = this;
                BaseInfo.authV2(this);
                break;
            case R.id.bt_EAlogin_confirm:
                email_address = ET_email.getText().toString();
                password = ET_password.getText().toString();
                // The request is sent before the progress dialog is created and assigned.
                eaLogin();
                //启动进度条
                loading_Dialog = new LoadingDialogActivity(this);
                loading_Dialog.show();
                break;
            case R.id.tv_EAlogin_forgetPassword:
                Intent fintent = new Intent();
                fintent.setAction("android.intent.action.VIEW");
                // The reset page is built from BaseString.PRE_H5 and opened through a VIEW intent,
                // so it shows outside this app.
                Uri uri = Uri.parse(BaseString.PRE_H5 + "auth/forget");
                fintent.setData(uri);
                startActivity(fintent);
                break;
            // No break, so this case falls through: the eye icon and its helper view run the same
            // toggle.
            case R.id.tv_EAlogin_password_display:

            case R.id.tv_EAlogin_password_display_help:
                Drawable drawableclose = getResources().getDrawable(R.mipmap.close);
                Drawable drawableopen = getResources().getDrawable(R.mipmap.open);
                Drawable drawable = TV_passwoird_display.getBackground();
                // The visibility state is read from the icon. If the background is the "open"
                // drawable, it switches to "close" and shows the password as plain text; otherwise
                // it switches back to "open" and masks it.
                if (drawable.getConstantState().equals(getResources().getDrawable(R.mipmap.open).getConstantState())) {
                    TV_passwoird_display.setBackground(drawableclose);
                    ET_password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    //非选中显示密文
                    TV_passwoird_display.setBackground(drawableopen);
                    ET_password.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                break;
            case R.id.login_wechat:
                BaseInfo.loginWechat(this);
                break;
            case R.id.login_qq:
                mIUiListener = new QQUiListener(LoginEAActivity.this);
                //all表示获取所有权限
                QQUiListener.mTencent.login(LoginEAActivity.this,"all", mIUiListener);
                // The QQ and Weibo progress dialogs go into BaseInfo.app_loading_Dialog instead of
                // loading_Dialog, so eaLogin's callbacks never dismiss them.
                BaseInfo.app_loading_Dialog=new LoadingDialogActivity(LoginEAActivity.this);
                BaseInfo.app_loading_Dialog.show();
                break;
            case R.id.login_weibo:
                // The Weibo result comes back through onActivityResult, which hands it to this
                // same mSsoHandler.
                mSsoHandler.authorize(new SelfWbAuthListener(this));
                BaseInfo.app_loading_Dialog=new LoadingDialogActivity(LoginEAActivity.this);
                BaseInfo.app_loading_Dialog.show();
                break;

        }
    }

    void eaLogin(){
        // The request is built from the fields captured at click time. The third argument is 0,
        // matching the country code of 0 given to the stored User.
        String str = WebAPI.loginPrepare(email_address, password, 0);
        WebAPI.requestLogin(str, new CallebexWebAPI.CallebexCallback() {
            @Override
            public void onSuccess(String result) {
                if (loading_Dialog != null) {
                    loading_Dialog.dismiss();
                }
                // Any exception below is only logged, including a missing key or a null obj. By
                // then the dialog is dismissed, so a malformed reply ends with no message on
                // screen.
                JSONObject obj = ResponseTool.responseToJson(result);
                try {
                    LogTool.logerror("ealogin", obj.toString());
                    int code = obj.getInt("code");
                    // A code of 0 means success. Any other code shows the server's "info" text in
                    // a snackbar and tints the background and button with the wrong colour.
                    if (code == 0) {
                        JSONObject data = obj.getJSONObject("data");
                        //分享
                        StringTool.initShareMsg(data);
                        // If "feedback" is present, BrowserActivity opens with that URL, and the
                        // rest of the success path still runs.
                        if (data.has("feedback")) {
                            Intent browser_intent = new Intent(LoginEAActivity.this, BrowserActivity.class);
                            browser_intent.putExtra("url", data.getString("feedback"));
                            LoginEAActivity.this.startActivity(browser_intent);
                        }
                        //首页弹窗
                        if (data.getInt("pop") == 1) {
                            BaseInfo.pop_open = true;
                            BaseInfo.pop_text = data;
                        }
                        BaseInfo.uid = data.getString("uid");
                        // The editor is shared through N2pingApplication. apply() writes the uid
                        // to disk asynchronously.
                        N2pingApplication.editor.putString("uid", BaseInfo.uid);
                        N2pingApplication.editor.apply();
                        BaseInfo.user_id = data.getString("username");
                        BaseInfo.user_date = data.getString("expire_date");
                        BaseInfo.user_type = data.getString("package_name");
                        BaseInfo.nickname = data.getString("nick_name");
                        // This only sets expired to true; a value of 0 leaves any earlier
                        // BaseInfo.expired unchanged.
                        if (data.getInt("expired") == 1) {
                            BaseInfo.expired = true;
                        }
                        // user数据库更新
                        DatabaseHelper helper_login = new DatabaseHelper(context);
                        User user_login = new User();
                        user_login.setName(email_address);
                        user_login.setState(1);
                        user_login.setCountry_code(0);
                        user_login.setUid(data.getString("uid"));

                        try {
                            helper_login.getUserDao().create(user_login);
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }

                        helper_login.close();
                        Intent intent = new Intent(context, SpeedActivity.class);
                        intent.putExtra("USER_NAME", email_address);
                        // Facebook 登录事件
                        AppEventsLogger logger = AppEventsLogger.newLogger(context);
                        logger.logEvent("Login"); //标记为自定义事件
                        //appsflyer 登录tracking
                        Map<String, Object> eventValue = new HashMap<String, Object>();
                        eventValue.put("af_content_id", BaseInfo.uid);
                        // The AppsFlyer "af_login" event carries the uid as af_content_id.
                        AppsFlyerLib.getInstance().trackEvent(context.getApplicationContext(), "af_login", eventValue);
                        startActivity(intent);
                        // SpeedActivity is started before AppManager.finishAllActivity is called.
                        AppManager.finishAllActivity();
                    } else {
                        String info = obj.getString("info");
                        SnackBarTool.showSnack(snackbar_layout, info);
                        relativeLayout.setBackgroundResource(R.color.wrong);
                        BT_confirm.setTextColor(getResources().getColor(R.color.wrong));
                    }
                } catch (Exception e) {
                    LogTool.logException("login", e);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // A network failure dismisses the dialog and shows network_anomaly; the background
                // and button are not tinted.
                if (loading_Dialog != null) {
                    loading_Dialog.dismiss();
                }
                SnackBarTool.showSnack(snackbar_layout, getString(R.string.network_anomaly));
            }
        });
    }

    /**
     * Shows a dialog built from pop_title, pop_content and pop_url, where confirm opens pop_url in
     * a viewer. If any key is missing, the JSONException is logged and no dialog appears.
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
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.VIEW");
                    Uri uri = Uri.parse(pop_url);
                    intent.setData(uri);
                    startActivity(intent);
                    dialog.dismiss();
                }
            });

            builder.setNegativeButton(getResources().getString(R.string.cancle), new DialogInterface.OnClickListener() {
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
     * onTextChanged saves the current text in temp, and afterTextChanged checks it so the
     * indicator matches the latest input.
     */
    TextWatcher textWatcher = new TextWatcher() {
        private CharSequence temp;
        private int editStart;
        private int editEnd;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            temp = s;
        }

        @Override
        public void afterTextChanged(Editable s) {
            editStart = ET_email.getSelectionStart();
            editEnd = ET_email.getSelectionEnd();
            // The judge icon is set again on every change, then made fully opaque (255) for a
            // valid address or fully transparent (0) otherwise.
            Drawable drawable = getResources().getDrawable(R.mipmap.judge);
            TV_email_judge.setBackground(drawable);
            if (judge_format(temp.toString())) {
                //可见
                TV_email_judge.getBackground().setAlpha(255);
            } else {
                //完全透明
                TV_email_judge.getBackground().setAlpha(0);
            }

        }

        private boolean judge_format(String email) {
            boolean flag;
            // Null or empty text counts as invalid without running the regex.
            if (email == null || "".equals(email)) {
                flag = false;
            } else {
                String check = "\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*";
                Pattern p = Pattern.compile(check);
                Matcher m = p.matcher(email);
                flag = m.matches();
            }
            return flag;
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // QQ 登录回调
        if (requestCode == 11101) {
            Tencent.onActivityResultData(requestCode, resultCode, data, mIUiListener);
        } else {
            if (mSsoHandler != null) {
                mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
            }
        }
    }
}
