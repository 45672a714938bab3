/*
 * Runs the phone-number login screen: it collects the number, password and dialling code, sends
 * them through WebAPI and, on a success response, copies the returned account data into BaseInfo
 * statics, stores the uid and a User row, then opens SpeedActivity and finishes the activities
 * AppManager tracks. Launch extras add start-up behaviour: prefilling after logout, filling from
 * saved preferences and auto-clicking login, or showing a re-login dialog. A local broadcast
 * receiver rewrites the dialling code label, which the login click then parses. onActivityResult
 * hands third-party login results back to the QQ or Weibo handler that onClick started.
 */
package cn.callebex.n2ping.UI.Activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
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

/**
 * A single onClick dispatches by view id for every widget that onCreate registers with this
 * listener.
 */
public class LoginPNActivity extends BaseActivity implements View.OnClickListener{
    /*
    函数：进行手机号的登录
    函数名：LoginPNActivity
    */
    TextView TV_qq_login;
    TextView TV_wechat_login;
    TextView TV_weibo_login;
    TextView TV_alipay_login;
    EditText ET_number_phone;
    EditText ET_password_phone;
    TextView TV_number_phone_judge;
    TextView TV_password_phone_display;
    TextView TV_display_help;
    TextView TV_forget_password;
    TextView TV_country_code;
    TextView TV_useemail;
    Button BT_phone_login;
    Button BT_testdb;
    String number_phone;
    String password_phone;
    Context context;
    CoordinatorLayout snackbar_layout;
    RelativeLayout relativeLayout;
    LoadingDialogActivity loading_Dialog;
    /**
     * Dialling code as a number, parsed from the label text on each login click; "+86" gives 86.
     */
    int country_code;
    /**
     * Set only by the area broadcast receiver; a code extra of "44" becomes "+44", and that string
     * is what the label shows.
     */
    String mAreaCode;
    String mContryName;
    BroadcastReceiver mReceiver;
    /**
     * Kept in a field so onActivityResult can pass the QQ result to the same listener the login
     * was started with.
     */
    private QQUiListener mIUiListener;
    /**
     * Created once in onCreate; the Weibo click calls authorize on it, and onActivityResult passes
     * every result without the QQ request code to it.
     */
    private SsoHandler mSsoHandler;
    /**
     * Static reference to the live screen, set in onCreate and set back to null in onDestroy.
     */
    public static LoginPNActivity LoginPNActivity_instance;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSsoHandler = new SsoHandler(this);
        LoginPNActivity_instance = this;
        instance = this;
        setContentView(R.layout.activity_pn_login);
        // initView must run before the listeners are attached and before the intent checks below,
        // because both use the views it looks up.
        initView();
        initData();
        BT_phone_login.setOnClickListener(this);
        TV_country_code.setOnClickListener(this);
        TV_forget_password.setOnClickListener(this);
        TV_useemail.setOnClickListener(this);
        TV_password_phone_display.setOnClickListener(this);
        TV_display_help.setOnClickListener(this);
        TV_wechat_login.setOnClickListener(this);
        TV_qq_login.setOnClickListener(this);
        TV_weibo_login.setOnClickListener(this);
        TV_alipay_login.setOnClickListener(this);
        // Registered here and removed in onDestroy, so dialling code broadcasts update this screen
        // for as long as it exists.
        registerDistrictReceiver();
        Intent heartbeatIntent = getIntent();
        // After a logout, the number and code that the last successful login stored in BaseInfo
        // are put back into the form.
        if (heartbeatIntent.getBooleanExtra("logout", false)) {
            ET_number_phone.setText(BaseInfo.phone_number);
            TV_country_code.setText("+" + BaseInfo.country_code);
        }
        // Auto-login fills the fields from the private "autoLogin" preferences, using empty
        // strings and 86 when keys are absent, then fires the login button so the normal onClick
        // path parses the code and calls pnLogin; this relies on the click listener set above.
        if (heartbeatIntent.getBooleanExtra("autoLogin", false)) {
            SharedPreferences autoLogin = getSharedPreferences("autoLogin", MODE_PRIVATE);
            ET_number_phone.setText(autoLogin.getString("username", ""));
            ET_password_phone.setText(autoLogin.getString("password", ""));
            TV_country_code.setText("+" + autoLogin.getInt("country_code", 86));
            BT_phone_login.performClick();
        }
        if (heartbeatIntent.getBooleanExtra("heartbeat", false)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // The dialog title falls back to the login_again string when BaseInfo has no server
            // title; the message comes from the heartbeatMsg extra.
            if (BaseInfo.pop_logout_title == null) {
                builder.setTitle(getString(R.string.login_again));
            } else {
                builder.setTitle(BaseInfo.pop_logout_title);
            }
            builder.setMessage(heartbeatIntent.getStringExtra("heartbeatMsg"));
            builder.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    // Confirm opens the server-provided logout URL with a VIEW intent only when
                    // one is set; in every case it then closes the dialog.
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
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
            LogTool.logerror("username", BaseInfo.user_id);
        }
    }


    @Override
    protected void onDestroy() {
        unregisterDistrictReceiver();
        LoginPNActivity_instance = null;
        super.onDestroy();
    }

    private void initData() {
        context = this.getApplicationContext();
    }

    private void initView() {
        ET_number_phone = (EditText) findViewById(R.id.ed_PNlogin_ph);
        ET_password_phone = (EditText) findViewById(R.id.ed_PNlogin_password);
        BT_phone_login = (Button) findViewById(R.id.bt_PNlogin_confirm);
        TV_country_code = (TextView) findViewById(R.id.tv_country_code);
        TV_useemail = (TextView) findViewById(R.id.tv_PNlogin_useemail);
        TV_forget_password = (TextView) findViewById(R.id.tv_PNlogin_forgetPassword);
        snackbar_layout = (CoordinatorLayout) findViewById(R.id.start_container);
        relativeLayout = (RelativeLayout) findViewById(R.id.login_pn_background);
        TV_number_phone_judge = (TextView) findViewById(R.id.tv_PNlogin_ph_judge);
        ET_number_phone.addTextChangedListener(textWatcher);
        TV_password_phone_display = (TextView) findViewById(R.id.tv_PNlogin_password_display);
        // The eye icon starts as the open drawable; the toggle in onClick compares against this
        // drawable to decide which way to switch.
        TV_password_phone_display.setBackground(getResources().getDrawable(R.mipmap.open));
        TV_display_help = (TextView) findViewById(R.id.tv_PNlogin_password_display_help);
        TV_wechat_login = (TextView) findViewById(R.id.login_wechat);
        TV_qq_login = (TextView) findViewById(R.id.login_qq);
        if(!BaseInfo.app_show_qq){
            TV_qq_login.setVisibility(View.GONE);
        }
        TV_weibo_login = (TextView) findViewById(R.id.login_weibo);
        TV_alipay_login = (TextView) findViewById(R.id.login_alipay);
        // QQ is also hidden when none of the three client packages is installed, and WeChat below
        // when its package is missing; the Weibo and Alipay entries stay visible.
        if (!CheackAppInstalled.isApplicationAvilible(this, "com.tencent.mobileqq") &&
            !CheackAppInstalled.isApplicationAvilible(this, "com.tencent.tim") && !CheackAppInstalled
                .isApplicationAvilible(this, "com.tencent.minihd.qq")) {
            //不存在qq软件
            TV_qq_login.setVisibility(View.GONE);
        }
        if (!CheackAppInstalled.isApplicationAvilible(this, "com.tencent.mm")) {
            //不存在wechat
            TV_wechat_login.setVisibility(View.GONE);
        }
    }

    //输入手机号时检查格式，格式正确时显示提示图标
    TextWatcher textWatcher = new TextWatcher() {

        // Holds the text from onTextChanged, which fires before afterTextChanged, so the format
        // check sees the current number.
        private CharSequence temp;
        private int editStart;
        private int editEnd;

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            temp = s;

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

            editStart = ET_number_phone.getSelectionStart();
            editEnd = ET_number_phone.getSelectionEnd();

            // The judge icon is set on every edit and then shown or hidden through its alpha, 255
            // for a valid number and 0 otherwise, so the view keeps its space in the layout.
            Drawable drawable = getResources().getDrawable(R.mipmap.judge);
            TV_number_phone_judge.setBackground(drawable);

            boolean ret = judge_format(temp.toString());

            if (ret) {
                TV_number_phone_judge.getBackground().setAlpha(255);
            } else {
                TV_number_phone_judge.getBackground().setAlpha(0);
            }

        }

        //这是我们自己定义的判断函数，通过正则表达式判断手机号的长短和国家代码进行判断
        private boolean judge_format(String mobiles) {
            // With "+86" the whole number must be 1, then one of 3, 4, 5, 7 or 8, then nine
            // digits: "13812345678" matches, "12812345678" and "1381234567" fail. Any other code
            // only needs six or more characters, so "123456" passes and "12345" fails. The code is
            // read from the label at the time of the edit, so changing the code alone does not
            // re-run the check.
            boolean flag = false;
            if (TV_country_code.getText().toString().equals("+86")) {
                Pattern p = Pattern.compile("[1][34578]\\d{9}");
                if (!TextUtils.isEmpty(mobiles)) {
                    Matcher m = p.matcher(mobiles);
                    flag = m.matches();
                }
            } else {
                // 非中国区只判断长度
                if (mobiles.length() > 5) {
                    flag = true;
                }
            }
            return flag;
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_country_code:
                // Started without a request code, so nothing returns through onActivityResult; the
                // label changes only when the area broadcast arrives.
                Intent intent0 = new Intent(this, CountryCodeActivity.class);
                startActivity(intent0);
                break;
            case R.id.login_wechat:
                BaseInfo.loginWechat(this);
                break;
            case R.id.login_qq:
                // The listener is stored before login starts so onActivityResult can deliver the
                // QQ result to it; the loading dialog goes into BaseInfo rather than this screen's
                // loading_Dialog field.
                mIUiListener = new QQUiListener(this);
                QQUiListener.mTencent.login(this, "all", mIUiListener);
                BaseInfo.app_loading_Dialog = new LoadingDialogActivity(this);
                BaseInfo.app_loading_Dialog.show();
                break;
            case R.id.login_weibo:
                mSsoHandler.authorize(new SelfWbAuthListener(this));
                BaseInfo.app_loading_Dialog = new LoadingDialogActivity(this);
                BaseInfo.app_loading_Dialog.show();
                break;
            case R.id.login_alipay:
                // requestUnionLogin navigates from OrderInfoUtil2_0.m_act.
                OrderInfoUtil2_0.m_act = this;
                BaseInfo.authV2(this);
                break;
            case R.id.bt_PNlogin_confirm:
                // Reads the form as it is at click time; auto-login reaches this branch through
                // performClick.
                number_phone = ET_number_phone.getText().toString();
                password_phone = ET_password_phone.getText().toString();
                String cc = TV_country_code.getText().toString();
                // The label must be "+" followed by digits: "+86" becomes 86, and any other text
                // makes parseInt throw.
                country_code = Integer.parseInt(cc.substring(1, cc.length()));
                // pnLogin only queues the request; the loading dialog is created after it, which
                // is why both callbacks check for null before dismissing.
                pnLogin();
                loading_Dialog = new LoadingDialogActivity(this);
                loading_Dialog.show();
                break;


            case R.id.tv_PNlogin_password_display:
            case R.id.tv_PNlogin_password_display_help:
                Drawable drawableclose = getResources().getDrawable(R.mipmap.close);
                Drawable drawableopen = getResources().getDrawable(R.mipmap.open);
                Drawable drawable = TV_password_phone_display.getBackground();
                // Drawables are compared by constant state because getDrawable returns a new
                // object each call. If the eye shows open, it switches to closed and shows the
                // password as plain text; otherwise it switches back to open and masks it.
                if (drawable.getConstantState().equals(getResources().getDrawable(R.mipmap.open).getConstantState())) {
                    TV_password_phone_display.setBackground(drawableclose);
                    ET_password_phone.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    TV_password_phone_display.setBackground(drawableopen);
                    ET_password_phone.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                break;
            case R.id.tv_PNlogin_useemail:
                Intent intent = new Intent(this, LoginEAActivity.class);
                startActivity(intent);
                break;
            case R.id.tv_PNlogin_forgetPassword:
                Intent fintent = new Intent(this, ResetPasswordActivity.class);
                startActivity(fintent);
            default:
                break;

        }
    }

    /**
     * Builds the request body from the number, password and code saved by onClick, then handles
     * the reply in the callback: code 0 leads to SpeedActivity, any other code shows the server's
     * info text and turns the form red, and a transport error shows the network message.
     */
    void pnLogin() {
        String str = WebAPI.loginPrepare(number_phone, password_phone, country_code);
        WebAPI.requestLogin(str, new CallebexWebAPI.CallebexCallback() {
            @Override
            public void onSuccess(String result) {
                if (LoginPNActivity.this.loading_Dialog != null) {
                    LoginPNActivity.this.loading_Dialog.dismiss();              //关闭加载框

                }
                JSONObject obj = ResponseTool.responseToJson(result);
                try {
                    LogTool.logerror("Login Respomse", obj.toString());
                    // The button is made clickable again on every parsed response, including
                    // failures.
                    LoginPNActivity.this.BT_phone_login.setClickable(true);
                    if (obj.getInt("code") == 0) {
                        JSONObject data = obj.getJSONObject("data");
                        // An optional feedback URL opens in BrowserActivity, and the success path
                        // still continues to SpeedActivity after it.
                        if (data.has("feedback")) {
                            Intent browser_intent = new Intent(LoginPNActivity.this, BrowserActivity.class);
                            browser_intent.putExtra("url", data.getString("feedback"));
                            startActivity(browser_intent);
                        }
                        StringTool.initShareMsg(data);
                        BaseInfo.uid = data.getString("uid");
                        // Only uid is written to the application's shared preferences here; the
                        // other fields are kept in BaseInfo statics.
                        N2pingApplication.editor.putString("uid", BaseInfo.uid);
                        N2pingApplication.editor.apply();
                        BaseInfo.user_id = data.getString("username");
                        BaseInfo.user_date = data.getString("expire_date");
                        BaseInfo.user_type = data.getString("package_name");
                        BaseInfo.phone_number = data.getString("phone_number");
                        BaseInfo.country_code = data.getInt("country_code");
                        BaseInfo.nickname = data.getString("nick_name");
                        // expired and pop are only set to true here and are not reset when the
                        // response has 0, so a true value from an earlier login stays.
                        if (data.getInt("expired") == 1) {
                            BaseInfo.expired = true;
                        }
                        if (data.getInt("pop") == 1) {
                            BaseInfo.pop_open = true;
                            // The whole data object is kept so its pop fields can be read later.
                            BaseInfo.pop_text = data;
                        }

                        // Records the login as a User row with state 1 and the uid; a failed
                        // insert is printed and login still goes on, and the helper is closed
                        // either way.
                        DatabaseHelper helper_login = new DatabaseHelper(context);
                        User user_login = new User();               //新建一个用户
                        user_login.setName(number_phone);
                        user_login.setState(1);
                        user_login.setCountry_code(country_code);
                        user_login.setUid(data.getString("uid"));
                        try {
                            helper_login.getUserDao().create(user_login);
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                        helper_login.close();

                        Intent intent = new Intent(LoginPNActivity.this.context, SpeedActivity.class);
                        intent.putExtra("USER_NAME", number_phone);
                        // Logs a Login event to Facebook and an af_login event to AppsFlyer with
                        // the uid as content id before the next screen starts.
                        AppEventsLogger.newLogger(LoginPNActivity.this.context).logEvent("Login");
                        Map<String, Object> eventValue = new HashMap<String, Object>();
                        eventValue.put("af_content_id", BaseInfo.uid);
                        AppsFlyerLib.getInstance().trackEvent(LoginPNActivity.this.context
                                .getApplicationContext(), "af_login", eventValue);
                        startActivity(intent);

                        // Comes after startActivity, so the next screen is already requested when
                        // the tracked activities are finished.
                        AppManager.finishAllActivity();
                    } else {
                        // On failure the server's info text is shown and the background, button
                        // text and code label take the wrong colour; the form stays filled for a
                        // retry.
                        String info = obj.getString("info");
                        SnackBarTool.showSnack(LoginPNActivity.this.snackbar_layout, info);
                        //警告提示
                        LoginPNActivity.this.relativeLayout.setBackgroundResource(R.color.wrong);  //修改页面的颜色为红色
                        LoginPNActivity.this.BT_phone_login.setTextColor(LoginPNActivity.this.getResources().getColor
                                (R.color.wrong));
                        LoginPNActivity.this.TV_country_code.setTextColor(LoginPNActivity.this.getResources().getColor
                                (R.color.wrong));
                        return;
                    }
                } catch (Exception e) {
                    // A JSON error, such as a missing key in a code-0 response, stops processing
                    // at that point and is only logged; BaseInfo fields already written stay and
                    // no screen change happens.
                    LogTool.logException("login", e);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // A transport failure dismisses the dialog and shows the network_anomaly message;
                // the form and its colours are left as they were.
                if (LoginPNActivity.this.loading_Dialog != null) {
                    LoginPNActivity.this.loading_Dialog.dismiss();
                }
                //提示网络不给力
                SnackBarTool.showSnack(LoginPNActivity.this.snackbar_layout, getString(R.string.network_anomaly));
            }
        });
    }

    private void registerDistrictReceiver() {
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the area-selection action is handled: the code extra gets a "+" prefix so
                // the login click can strip the first character and parse the rest.
                if ("cn.callebex.n2ping.select.area".equals(intent.getAction())) {
                    mAreaCode = "+" + intent.getStringExtra("code");
                    mContryName = intent.getStringExtra("name");
                    TV_country_code.setText(mAreaCode);
                }
            }
        };
        IntentFilter filter = new IntentFilter("cn.callebex.n2ping.select.area");
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mReceiver, filter);
    }

    private void unregisterDistrictReceiver() {
        // Guards against unregistering when registration never ran.
        if (mReceiver != null) {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mReceiver);
        }
    }

    /**
     * Builds a dialog from pop_title, pop_content and pop_url; if any of these keys is missing,
     * getString throws, the error is logged and no dialog appears. Confirm opens pop_url with a
     * VIEW intent.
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
                public void onClick(final DialogInterface dialog, final int which) {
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
                public void onClick(final DialogInterface dialog, final int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        } catch (JSONException e) {
            LogTool.logException("pop", e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 11101：QQ 登录的请求码
        if (requestCode == 11101) {
            // QQ results go to the listener saved in onClick; every other request code goes to the
            // Weibo handler when it exists.
            Tencent.onActivityResultData(requestCode, resultCode, data, mIUiListener);
        } else {
            if (mSsoHandler != null) {
                mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
            }
        }
    }

}
