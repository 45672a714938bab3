/*
 * Lets a user set a new password for a phone-number account by entering the SMS verification code
 * plus the new password twice, then logs them in with it. The phone number and country code come
 * from the launching intent. Confirming validates the passwords, sends a reset request and, when
 * the server returns code 0, calls pnLogin, which stores the returned profile in BaseInfo, the
 * preferences editor and the local user table before opening SpeedActivity. A 60-second
 * CountDownTimer keeps the resend label disabled; its ticks go through two Handlers that update
 * the shared time field and the label.
 */
package cn.callebex.n2ping.UI.Activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.callebex.n2ping.BaseClass.BaseActivity;
import cn.callebex.n2ping.BaseClass.BaseInfo;
import cn.callebex.n2ping.Database.DatabaseHelper;
import cn.callebex.n2ping.Database.User;
import cn.callebex.n2ping.R;
import cn.callebex.n2ping.Tools.LogTool;
import cn.callebex.n2ping.Tools.ResponseTool;
import cn.callebex.n2ping.Tools.SnackBarTool;
import cn.callebex.n2ping.Tools.StringTool;
import cn.callebex.n2ping.WebAPI.WebAPI;
import cn.callebex.n2ping.util.AppManager;
import cn.callebex.n2ping.util.CallebexWebAPI;
import cn.callebex.n2ping.util.N2pingApplication;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.facebook.appevents.AppEventsLogger;

import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for the confirm button, the resend label and both password
 * visibility toggles with their help views, dispatching on view id in onClick.
 */
public class ResetPNActivity extends BaseActivity implements View.OnClickListener {
    TextView TV_time;
    Button BT_confirm;
    EditText ET_verifyCode;
    EditText ET_password1;
    EditText ET_password2;
    CoordinatorLayout snackbar_layout;
    /**
     * Country code as a string from the COUNTRY_CODE extra; pnLogin parses it with
     * Integer.parseInt, so a missing or non-numeric extra throws there.
     */
    String country_code;
    String phone;
    String password;
    Handler mhandler;
    Handler endhandler;
    /**
     * Seconds shown on the resend label; mhandler lowers it by one per timer tick, onBackPressed
     * reads it, and a resend click sets it back to 60.
     */
    int time = 60;
    CountDownTimer timer;
    TextView TV_password1_display;
    TextView TV_password2_display;
    TextView TV_display1_help;
    TextView TV_display2_help;
    /**
     * Created only when a reset request is sent; the callbacks dismiss it when a reply or an error
     * arrives.
     */
    LoadingDialogActivity loading_Dialog;
    /**
     * Application context, used for the database helper, the event logger and the intent to
     * SpeedActivity.
     */
    Context context;
    String type;


    /**
     * Volley error listener: closes the loading dialog and reports a failed reset; like the other
     * Volley listeners below, it needs loading_Dialog to be set before it runs.
     */
    Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            loading_Dialog.dismiss();
            SnackBarTool.showSnack(snackbar_layout, getString(R.string.reset_password_failed));
        }
    };
    /**
     * Volley version of the handling in sendCode: a code of 0 shows "OK", any other code shows the
     * server's info text, and an unreadable reply is only logged.
     */
    Response.Listener listener_VerifyCode = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            loading_Dialog.dismiss();
            JSONObject mjson = ResponseTool.responseToJson(response);
            LogTool.logerror("msg", mjson.toString());
            try {
                if (mjson.getInt("code")==0) {
                    SnackBarTool.showSnack(snackbar_layout,"OK");
                } else {
                    SnackBarTool.showSnack(snackbar_layout,mjson.getString("info"));
                }
            } catch (JSONException e) {
                LogTool.logException("VerofycodeRequest", e);
            }
        }
    };
    /**
     * Volley version of the reset-reply handling in resetPhonePassword: code 0 goes on to pnLogin,
     * which reuses the password field saved in onClick.
     */
    Response.Listener listener_resetPassword = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            loading_Dialog.dismiss();

            JSONObject mjson = ResponseTool.responseToJson(response);
            LogTool.logerror("verofycode sucess", mjson.toString());
            try {
                int code = mjson.getInt("code");
                if (code == 0) {
                    pnLogin();
                } else {
                    SnackBarTool.showSnack(snackbar_layout, getString(R.string.error));
                }
            } catch (JSONException e) {
                LogTool.logException("VerofycodeRequest", e);
            }

        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_pn);
        instance=this;
        // Replaces the shared request queue in BaseInfo with a new one bound to the application
        // context each time this screen is created.
        BaseInfo.app_requestQueue = Volley.newRequestQueue(getApplicationContext());
        // initView must run before the listener calls below, because those dereference the views
        // it looks up.
        initView();
        initData();
        TV_password1_display.setOnClickListener(this);
        TV_password2_display.setOnClickListener(this);
        TV_display1_help.setOnClickListener(this);
        TV_display2_help.setOnClickListener(this);
        // Runs once per timer tick: lowers time and shows it in brackets after the resend text, so
        // the first tick of a fresh 60-second run shows 59.
        mhandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                time--;
                TV_time.setText(ResetPNActivity.this.getString(R.string.send_again) + "（" + time + ")");
            }
        };
        // Runs when the countdown ends: removes the number from the label and enables it so the
        // user can ask for a new code.
        endhandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                TV_time.setText(ResetPNActivity.this.getString(R.string.send_again));
                TV_time.setEnabled(true);

            }
        };
        // Starts disabled because a code is taken to have been sent when this screen opens, so
        // resending waits for the first countdown.
        TV_time.setEnabled(false);
        startCountDownTime(60);
        TV_time.setOnClickListener(this);
        BT_confirm.setOnClickListener(this);
    }

    private void initData() {

        Intent mIntent = getIntent();
        country_code = mIntent.getStringExtra("COUNTRY_CODE");
        phone = mIntent.getStringExtra("PN");
        context = getApplicationContext();
    }

    /**
     * Both visibility toggles start with the open icon; onClick compares against that icon to tell
     * whether the password is masked.
     */
    private void initView() {
        TV_time = (TextView) findViewById(R.id.tv_reset_time);
        ET_verifyCode = (EditText) findViewById(R.id.et_tv_verifycode);
        ET_password1 = (EditText) findViewById(R.id.ed_reset_password);
        ET_password2 = (EditText) findViewById(R.id.ed_reset_password2);
        BT_confirm = (Button) findViewById(R.id.bt_verifycode_reset_confirm);
        snackbar_layout = (CoordinatorLayout) findViewById(R.id.verifycode_reset_container);
        TV_password1_display = (TextView) findViewById(R.id.tv_reset_password_display);
        TV_password1_display.setBackground(getResources().getDrawable(R.mipmap.open));
        TV_password2_display = (TextView) findViewById(R.id.tv_reset_password2_display);
        TV_password2_display.setBackground(getResources().getDrawable(R.mipmap.open));
        TV_display1_help = (TextView) findViewById(R.id.tv_reset_password_display_help);
        TV_display2_help = (TextView) findViewById(R.id.tv_reset_password2_display_help);
    }

    @Override
    protected void onDestroy() {
        // Stops the timer so its callbacks don't update views or post to the handlers after the
        // screen is destroyed.
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }

    /**
     * The parameter hides the time field: it only sets the duration in seconds, and the displayed
     * count lives in the field the handler lowers.
     */
    private void startCountDownTime(long time) {
        // Ticks every 1000 ms over time*1000 ms; each tick re-disables the label and sends the
        // actual update through mhandler.
        timer = new CountDownTimer(time * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                TV_time.setEnabled(false);
                ResetPNActivity.this.mhandler.sendEmptyMessage(0);
            }

            @Override
            public void onFinish() {
                TV_time.setEnabled(true);
                ResetPNActivity.this.endhandler.sendEmptyMessage(0);
            }
        };
        timer.start();
    }

    @Override
    public void onBackPressed() {
        // Going back is allowed only once the countdown field is below 10, near the end of a run;
        // otherwise a snackbar prompt is shown and the screen stays.
        if (time < 10) {
            super.onBackPressed();
        } else
            SnackBarTool.showSnack(snackbar_layout, "请输入验证码或一分钟后再试");
    }

    // Rejects passwords made only of digits or only of letters
    private static boolean ispsd(String psd) {
        // Both patterns use + and are anchored, so an empty string matches neither and passes this
        // test; the 6-to-20 length check in onClick rejects it instead.
        Pattern p1 = Pattern.compile("^[0-9]+$");
        Pattern p2 = Pattern.compile("^[A-Za-z]+$");
        Matcher m1 = p1.matcher(psd);
        Matcher m2 = p2.matcher(psd);
        return !m1.matches() && !m2.matches();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_verifycode_reset_confirm:
                // Checked in this order: the two entries must match, then mix character kinds,
                // then be 6 to 20 characters long. For example, "abc123" passes all three, while
                // "123456" fails the ispsd test.
                if (ET_password1.getText().toString().equals(ET_password2.getText().toString())) {
                    if (ispsd(ET_password1.getText().toString())) {
                        if (ET_password1.getText().length() < 6 || ET_password1.getText().length() > 20) {
                            SnackBarTool.showSnack(snackbar_layout, getString(R.string.password_format));
                        } else if (ET_password2.getText().length() < 6 || ET_password2.getText().length() > 20) {
                            SnackBarTool.showSnack(snackbar_layout, getString(R.string.password_format));
                        } else {
                            // Saved to a field because pnLogin logs in with the same password
                            // after the reset succeeds.
                            password = ET_password1.getText().toString();
                            // Sends the request before creating the dialog; the callbacks check
                            // loading_Dialog for null before dismissing it.
                            resetPhonePassword();
                            loading_Dialog = new LoadingDialogActivity(ResetPNActivity.this);
                            loading_Dialog.show();
                        }
                    } else {
                        SnackBarTool.showSnack(snackbar_layout, getString(R.string.password_format));
                    }

                } else {
                    SnackBarTool.showSnack(snackbar_layout, getString(R.string.password_mismatch));
                }
                break;
            // The label is clickable only after endhandler enables it, so this path runs once a
            // previous countdown has finished.
            case R.id.tv_reset_time:
                LogTool.logerror("tag", "tag");
                // Requests a new code, starts a fresh 60-second timer and resets the displayed
                // count to 60.
                sendCode();
                startCountDownTime(60);
                time = 60;
                break;
            case R.id.tv_reset_password_display:
            case R.id.tv_reset_password_display_help:
                Drawable drawableclose1 = getResources().getDrawable(R.mipmap.close);
                Drawable drawableopen1 = getResources().getDrawable(R.mipmap.open);
                Drawable drawable1 = TV_password1_display.getBackground();
                // Identifies the current icon by comparing ConstantState with a freshly loaded
                // open icon: open means the text is masked, so it switches to the close icon and
                // shows the characters; otherwise it masks them again.
                if (drawable1.getConstantState().equals(getResources().getDrawable(R.mipmap.open).getConstantState())) {
                    TV_password1_display.setBackground(drawableclose1);
                    ET_password1.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    TV_password1_display.setBackground(drawableopen1);
                    ET_password1.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                break;
            // Same toggle as above for the confirmation field; it is the last case, so it needs no
            // break.
            case R.id.tv_reset_password2_display:
            case R.id.tv_reset_password2_display_help:
                Drawable drawableclose2 = getResources().getDrawable(R.mipmap.close);
                Drawable drawableopen2 = getResources().getDrawable(R.mipmap.open);
                Drawable drawable2 = TV_password2_display.getBackground();
                if (drawable2.getConstantState().equals(getResources().getDrawable(R.mipmap.open).getConstantState())) {
                    TV_password2_display.setBackground(drawableclose2);
                    ET_password2.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    TV_password2_display.setBackground(drawableopen2);
                    ET_password2.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
        }
    }

    void sendCode() {
        // Asks the server to send a code for the RESET_PASSWORD purpose to the phone number and
        // country code from the intent.
        String str = WebAPI.verifyCodePrepare(country_code, phone, "RESET_PASSWORD");
        WebAPI.requestVerifyCode(str, new CallebexWebAPI.CallebexCallback() {
            @Override
            public void onSuccess(String result) {
                JSONObject mjson = ResponseTool.responseToJson(result);
                LogTool.logerror("msg", mjson.toString());
                try {
                    // A code of 0 means the code was sent; any other code shows the server's info
                    // text as the explanation.
                    if (mjson.getInt("code") == 0) {
                        SnackBarTool.showSnack(snackbar_layout, "OK");
                    } else {
                        SnackBarTool.showSnack(snackbar_layout, mjson.getString("info"));
                    }
                } catch (JSONException e) {
                    LogTool.logException("VerofycodeRequest", e);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // Any network or callback failure only shows a send failure; the countdown started
                // by the click keeps running.
                SnackBarTool.showSnack(snackbar_layout, getString(R.string.send_failure));
            }
        });
    }

    void resetPhonePassword() {
        // Sends the country code, phone number, saved new password and the code typed by the user.
        String str = WebAPI.resetPhonePasswordPrepare(country_code, phone, password, ET_verifyCode.getText().toString());
        WebAPI.requestResetPhonePassword(str, new CallebexWebAPI.CallebexCallback() {
            @Override
            public void onSuccess(String result) {
                if (loading_Dialog != null) {
                    loading_Dialog.dismiss();
                }
                JSONObject mjson = ResponseTool.responseToJson(result);
                LogTool.logerror("verofycode sucess", mjson.toString());
                try {
                    int code = mjson.getInt("code");
                    // Only code 0 continues to login; any other code shows a generic error and
                    // leaves the user on this screen to try again.
                    if (code == 0) {
                        pnLogin();
                    } else {
                        SnackBarTool.showSnack(snackbar_layout, getString(R.string.error));
                    }
                } catch (JSONException e) {
                    LogTool.logException("VerofycodeRequest", e);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                if (loading_Dialog != null) {
                    loading_Dialog.dismiss();
                }
                SnackBarTool.showSnack(snackbar_layout, getString(R.string.reset_password_failed));
            }
        });
    }

    void pnLogin() {
        // Logs in with the password just set, converting the country code string to an int for the
        // login request.
        String str = WebAPI.loginPrepare(phone, password, Integer.parseInt(country_code));
        WebAPI.requestLogin(str, new CallebexWebAPI.CallebexCallback() {
            @Override
            public void onSuccess(String result) {
                if (loading_Dialog != null) {
                    loading_Dialog.dismiss();
                }
                JSONObject mjson = ResponseTool.responseToJson(result);
                try {
                    // Any missing key in the login data throws a JSONException, which the catch
                    // below only prints, so the user is neither stored nor sent on.
                    if (mjson.getInt("code") == 0) {
                        JSONObject jsonObject = mjson.getJSONObject("data");
                        BaseInfo.uid = jsonObject.getString("uid");
                        // The uid is written to BaseInfo and the preferences editor here and again
                        // below, with the same value both times.
                        N2pingApplication.editor.putString("uid", BaseInfo.uid);
                        N2pingApplication.editor.apply();
                        LogTool.logerror("test", jsonObject.toString());

                        final DatabaseHelper helper_login = new DatabaseHelper(context);
                        // Records the phone number as the local user's name with state 1; a
                        // failure to insert the row is printed and login still goes ahead.
                        User user_login = new User();
                        user_login.setName(phone);
                        user_login.setState(1);
                        StringTool.initShareMsg(jsonObject);
                        BaseInfo.uid = jsonObject.getString("uid");
                        N2pingApplication.editor.putString("uid", BaseInfo.uid);
                        N2pingApplication.editor.apply();
                        BaseInfo.user_id = jsonObject.getString("username");
                        BaseInfo.user_date = jsonObject.getString("expire_date");
                        BaseInfo.user_type = jsonObject.getString("package_name");
                        BaseInfo.nickname = jsonObject.getString("nick_name");
                        BaseInfo.phone_number = jsonObject.getString("phone_number");
                        BaseInfo.country_code = jsonObject.getInt("country_code");
                        // Sets the expired flag only when the server reports 1; any other value
                        // leaves the previous BaseInfo.expired value in place.
                        if (jsonObject.getInt("expired") == 1) {
                            BaseInfo.expired = true;
                        }
                        try {
                            helper_login.getUserDao().create(user_login);
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                        helper_login.close();
                        // Logs a Login event with the Facebook app events logger before leaving
                        // the screen.
                        AppEventsLogger logger = AppEventsLogger.newLogger(context);
                        logger.logEvent("Login");
                        Intent intent = new Intent(context, SpeedActivity.class);
                        intent.putExtra("USER_NAME", phone);
                        startActivity(intent);
                        // Starts SpeedActivity and then closes every activity AppManager tracks,
                        // so back can't return to the reset or login screens.
                        AppManager.finishAllActivity();
                    } else
                    {
                        SnackBarTool.showSnack(snackbar_layout, getString(R.string.login_error));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                if (loading_Dialog != null) {
                    loading_Dialog.dismiss();
                }
                // A transport failure here happens after the password was reset on the server, so
                // the user sees a network error even though the new password is already set.
                SnackBarTool.showSnack(snackbar_layout, getString(R.string.network_anomaly));
            }
        });
    }

    /**
     * Volley version of the login success handling: it stores fewer profile fields, passes the
     * phone as USER_PHONE, and finishes this screen plus the reset and phone login screens through
     * their static instances when they are set.
     */
    Response.Listener<String> listener_PHLogin = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            loading_Dialog.dismiss();
            JSONObject mjson = ResponseTool.responseToJson(response);
            try {
                if (mjson.getInt("code") == 0) {
                    JSONObject jsonObject = mjson.getJSONObject("data");
                    BaseInfo.uid = jsonObject.getString("uid");
                    N2pingApplication.editor.putString("uid", BaseInfo.uid);
                    N2pingApplication.editor.apply();
                    LogTool.logerror("test", jsonObject.toString());

                    DatabaseHelper helper_login = new DatabaseHelper(context);
                    User user_login = new User();
                    user_login.setName(phone);
                    user_login.setState(1);
                    StringTool.initShareMsg(jsonObject);
                    BaseInfo.uid = jsonObject.getString("uid");
                    N2pingApplication.editor.putString("uid", BaseInfo.uid);
                    N2pingApplication.editor.apply();
                    BaseInfo.user_id = jsonObject.getString("username");
                    BaseInfo.user_date = jsonObject.getString("expire_date");
                    BaseInfo.user_type = jsonObject.getString("package_name");
                    // Like pnLogin, only sets expired to true and never clears it.
                    if (jsonObject.getInt("expired") == 1) {
                        BaseInfo.expired = true;
                    }
                    try {
                        helper_login.getUserDao().create(user_login);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    helper_login.close();
                    Intent intent = new Intent(context, SpeedActivity.class);
                    intent.putExtra("USER_PHONE", phone);
                    startActivity(intent);
                    finish();
                    // Checked for null because those screens may not be open when this listener
                    // runs.
                    if (ResetPasswordActivity.ResetPasswordActivity_instance != null) {
                        ResetPasswordActivity.ResetPasswordActivity_instance.finish();
                    }
                    if (LoginPNActivity.LoginPNActivity_instance != null) {
                        LoginPNActivity.LoginPNActivity_instance.finish();
                    }
                } else {
                    SnackBarTool.showSnack(snackbar_layout, getString(R.string.login_error));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };
}
