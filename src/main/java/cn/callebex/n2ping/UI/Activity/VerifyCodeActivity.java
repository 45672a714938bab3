/*
 * Runs the verification-code step of phone registration, using the country code, phone number and
 * password passed in by the starting Intent. A countdown keeps the resend label disabled while a
 * handler updates its seconds, and tapping the label again calls sendCode and restarts the
 * countdown. Confirming sends the entered code with pnRegister; on success it records analytics
 * events and chains into pnLogin. pnLogin copies the account fields into BaseInfo statics and
 * shared preferences, saves a User row and opens SpeedActivity. The loading dialog lives in the
 * shared static app_loading_Dialog, so each callback path dismisses and clears it.
 */
package cn.callebex.n2ping.UI.Activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.callebex.n2ping.BaseClass.BaseActivity;
import cn.callebex.n2ping.BaseClass.BaseInfo;
import cn.callebex.n2ping.Database.DatabaseHelper;
import cn.callebex.n2ping.Database.User;
import cn.callebex.n2ping.R;
import cn.callebex.n2ping.Tools.StringTool;
import cn.callebex.n2ping.WebAPI.WebAPI;
import cn.callebex.n2ping.util.AppManager;
import cn.callebex.n2ping.util.CallebexWebAPI.CallebexCallback;
import cn.callebex.n2ping.util.N2pingApplication;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsLogger;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import static cn.callebex.n2ping.BaseClass.BaseInfo.RegisterMsg;
import static cn.callebex.n2ping.BaseClass.BaseInfo.app_loading_Dialog;
import static cn.callebex.n2ping.BaseClass.BaseInfo.expired;
import static cn.callebex.n2ping.BaseClass.BaseInfo.nickname;
import static cn.callebex.n2ping.BaseClass.BaseInfo.pop_open;
import static cn.callebex.n2ping.BaseClass.BaseInfo.pop_text;
import static cn.callebex.n2ping.BaseClass.BaseInfo.uid;
import static cn.callebex.n2ping.BaseClass.BaseInfo.user_date;
import static cn.callebex.n2ping.BaseClass.BaseInfo.user_id;
import static cn.callebex.n2ping.BaseClass.BaseInfo.user_type;
import static cn.callebex.n2ping.Tools.LogTool.logException;
import static cn.callebex.n2ping.Tools.LogTool.logerror;
import static cn.callebex.n2ping.Tools.ResponseTool.responseToJson;
import static cn.callebex.n2ping.Tools.SnackBarTool.showSnack;

public class VerifyCodeActivity extends BaseActivity implements View.OnClickListener {
    CoordinatorLayout snackbar_layout;
    EditText ET_verifyCode;
    TextView TV_time;
    Button BT_confirm;

    /**
     * Receives one empty message per countdown tick and lowers time by one, so the label counts
     * down from 59.
     */
    Handler mhandler;
    /**
     * Receives one message when the countdown ends and restores the plain resend text with the
     * label enabled.
     */
    Handler endhandler;

    String country_code;
    String phone;
    String password;
    String type;
    Context context;
    /**
     * Seconds left on the resend countdown. onBackPressed also reads it, and a resend click resets
     * it to 60.
     */
    int time=60;
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verifycode);
        instance=this;
        // Replaces the shared Volley queue in BaseInfo with a new one built on the application
        // context, so it does not hold this activity.
        BaseInfo.app_requestQueue= Volley.newRequestQueue(getApplicationContext());
        // initView must run first, because initData attaches click listeners to TV_time and
        // BT_confirm and needs them already found.
        initView();
        initData();
        // Built in onCreate on the UI thread, so both no-argument handlers bind to the main looper
        // and may touch views.
        mhandler=new Handler(){
            public void handleMessage(Message msg) {
                time--;
                TV_time.setText(getString(R.string.send_again)+"（"+time+")");
            }
        };
        endhandler=new Handler(){
            public void handleMessage(Message msg) {
                TV_time.setText(getString(R.string.send_again));
                TV_time.setEnabled(true);
            }
        };
        // Starts the resend lockout as soon as the screen opens, without requesting a code here.
        startCountDownTime(60);
    }
    @Override
    public void onBackPressed(){
        // Back is allowed only after at least eleven ticks, when time has gone from 60 to 49 or
        // lower. Before that a fixed snackbar message is shown instead.
        if(time<50){
            super.onBackPressed();
        }else{
            showSnack(snackbar_layout,"请输入验证码或一分钟后再试");
        }
    }


    private void initData(){
        Intent mIntent=getIntent();
        country_code=mIntent.getStringExtra("COUNTRY_CODE");
        // For example, "+86" becomes "86". sendCode and pnRegister pass it as a string, and
        // pnLogin parses it to the integer 86.
        if(country_code!=null){
            // strip the leading "+"
            country_code=country_code.substring(1);
        }
        phone=mIntent.getStringExtra("PN");
        password=mIntent.getStringExtra("PASSWORD");
        // Fixed request type sent with every code request made by sendCode.
        type="REGISTER";
        TV_time.setOnClickListener(this);
        BT_confirm.setOnClickListener(this);
        context=getApplicationContext();

    }

    private void initView(){
        snackbar_layout=(CoordinatorLayout)findViewById(R.id.verifycode_container);
        ET_verifyCode=(EditText)findViewById(R.id.et_verifycode);
        TV_time=(TextView)findViewById(R.id.tv_time);
        // Disabled until the countdown finishes, so a new code cannot be requested at once.
        TV_time.setEnabled(false);
        BT_confirm=(Button) findViewById(R.id.bt_verifycode_confirm);

    }

     Listener listener_VerifyCode=new Listener<String>() {
        @Override
        public void onResponse(String response) {
            JSONObject obj = responseToJson(response);
            logerror("msg", obj.toString());
            try {
                if (obj.getInt("code") == 0) {

                    showSnack(snackbar_layout,getString(R.string.send_code));
                } else {
                    logerror("exception", obj.toString());
                }
            }catch(JSONException e) {
                logException("VerofycodeRequest",e);
            }

        }
    };
    Listener listener_VerifyCode_Confirm=new Listener<String>() {
        @Override
        public void onResponse(String response) {
            JSONObject obj = responseToJson(response);
            logerror("verofycode sucess", obj.toString());
            try {
                if (obj.getInt("code") == 0) {
                    RegisterMsg = obj.getJSONObject("data").getString("content");
                    pnLogin();
                } else {
                    app_loading_Dialog.dismiss();
                    showSnack(snackbar_layout, obj.getString("info"));
                }
            }catch(JSONException e) {
                app_loading_Dialog.dismiss();
                logException("VerofycodeRequest",e);

            }

        }
    };
    ErrorListener errorListener=new ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            app_loading_Dialog.dismiss();
            Toast.makeText(VerifyCodeActivity.this,getString(R.string.error),Toast.LENGTH_SHORT).show();

        }
    };

    /**
     * Called only after registration succeeds. It logs in with the same phone, password and
     * numeric country code and is still covered by the loading dialog opened on confirm.
     */
    void pnLogin(){
        String loginRequest = WebAPI.loginPrepare(phone, password,Integer.parseInt(country_code));
        WebAPI.requestLogin(loginRequest, new CallebexCallback() {
            @Override
            public void onSuccess(String result) {
                // Dismisses and clears the dialog before parsing, so it closes on every outcome,
                // parse failures included.
                if(app_loading_Dialog != null) {
                    app_loading_Dialog.dismiss();
                    app_loading_Dialog = null;
                }
                JSONObject obj = responseToJson(result);

                logerror("loginPN response", obj.toString());

                try {
                    if (obj.getInt("code") == 0) {
                        JSONObject data = obj.getJSONObject("data");
                        int pop = data.getInt("pop");
                        // A pop value of 1 keeps the whole data object for a later popup. Any
                        // other value leaves pop_open unchanged.
                        if (pop == 1) {
                            pop_open = true;
                            pop_text = data;
                        }
                        StringTool.initShareMsg(data);
                        uid = data.getString("uid");


                        // Saves the uid in shared preferences. apply writes it asynchronously,
                        // without blocking the callback.
                        N2pingApplication.editor.putString("uid", uid);
                        N2pingApplication.editor.apply();

                        user_id = data.getString("username");
                        user_date = data.getString("expire_date");
                        user_type = data.getString("package_name");
                        nickname = data.getString("nick_name");
                        BaseInfo.phone_number = data.getString("phone_number");
                        // A missing field makes getString or getInt throw here. The outer catch
                        // only prints the trace, so the user stays on this screen with no message
                        // shown.
                        BaseInfo.country_code = data.getInt("country_code");
                        logerror("test",data.toString());

                        // Only ever sets the flag to true. A value of 0 leaves any earlier state
                        // as it is.
                        if (data.getInt("expired") == 1) {
                            expired = true;
                        }

                        // Records the phone number locally with state 1. A SQLException is printed
                        // and skipped, and the helper is closed on both paths.
                        DatabaseHelper helper_login=new DatabaseHelper(context);
                        User user_login=new User();
                        user_login.setName(phone);
                        user_login.setState(1);
                        try {
                            helper_login.getUserDao().create(user_login);
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                        helper_login.close();

                        // FIRST_LOGIN tells SpeedActivity that this login directly follows
                        // registration.
                        Intent intent = new Intent(context, SpeedActivity.class);
                        intent.putExtra("USER_NAME", phone);
                        intent.putExtra("FIRST_LOGIN", true);
                        AppEventsLogger logger=AppEventsLogger.newLogger(context);
                        logger.logEvent("Login");
                        Map<String, Object> eventValue = new HashMap<String, Object>();
                        eventValue.put("af_content_id", uid);
                        AppsFlyerLib.getInstance().trackEvent(context.getApplicationContext(), "af_login", eventValue);
                        // The new activity starts before AppManager.finishAllActivity is called.
                        startActivity(intent);
                        AppManager.finishAllActivity();
                    } else {
                        // A non-zero code shows a generic login error, and the dialog is already
                        // gone.
                        showSnack(snackbar_layout, getResources().getString(R.string.login_error));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                if(app_loading_Dialog != null) {
                    app_loading_Dialog.dismiss();
                    app_loading_Dialog = null;
                }
                showSnack(snackbar_layout, getString(R.string.network_anomaly));

            }
        });
                }


    /**
     * The parameter shadows the field time and only sets the duration. An argument of 60 gives a
     * 60000 ms timer that ticks every 1000 ms.
     */
    private void  startCountDownTime(long time) {
        CountDownTimer timer = new CountDownTimer(time * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Re-disables the label on every tick, so it stays off for the whole countdown.
                TV_time.setEnabled(false);
                // Updates go through mhandler, which owns the decrement of time.
                mhandler.sendEmptyMessage(0);
            }

            @Override
            public void onFinish() {
                // Enables the label here and again through endhandler, which also resets its text.
                TV_time.setEnabled(true);
                endhandler.sendEmptyMessage(0);
            }
        };
        timer.start();
    }



    @Override
    public void onClick(View view) {
        switch(view.getId()){
            case R.id.bt_verifycode_confirm:
                // An empty code is ignored silently: no dialog and no request.
                if(ET_verifyCode.getText().length()>0){
                    // The dialog opened here is closed by whichever pnRegister or pnLogin callback
                    // ends the flow.
                    app_loading_Dialog = new LoadingDialogActivity(VerifyCodeActivity.this);
                    app_loading_Dialog.show();
                    pnRegister();
                }
                break;
            case R.id.tv_time:
                logerror("tag","tag");
                // Requests a new code, then restarts the countdown. The timer's first tick arrives
                // through the looper after this handler returns, so time is back at 60 before any
                // decrement.
                sendCode();
                startCountDownTime(60);
                time=60;
                break;

        }

    }
    /**
     * Asks the server to send a code for the stored country code and phone, with the type set in
     * initData.
     */
    void sendCode(){
        String verifyCodeRequest= WebAPI.verifyCodePrepare(country_code, phone, type);
        WebAPI.requestVerifyCode(verifyCodeRequest, new CallebexCallback() {

            @Override
            public void onSuccess(String result) {
                JSONObject obj = responseToJson(result);
                logerror("msg", obj.toString());
                try {
                    // Code 0 confirms the code was sent. Other codes are only logged, and the user
                    // sees nothing.
                    if (obj.getInt("code") == 0) {

                        showSnack(snackbar_layout,getString(R.string.send_code));
                    } else {
                        logerror("exception", obj.toString());
                    }
                }catch(JSONException e) {
                    logException("VerofycodeRequest",e);
                }

            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // The confirm flow is the only place that opens a dialog. If one is open, it is
                // cleared here before the generic error toast.
                if(app_loading_Dialog != null) {
                    app_loading_Dialog.dismiss();
                    app_loading_Dialog = null;
                }
                Toast.makeText(VerifyCodeActivity.this,getString(R.string.error),Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Sends the registration-complete event to the Facebook app-events logger for this activity.
     */
    public void logCompletedRegistrationEvent() {
        AppEventsLogger logger = AppEventsLogger.newLogger(this);
        logger.logEvent("fb_mobile_complete_registration");
    }

    /**
     * Registers the account with the code the user typed. Success leaves the dialog open because
     * pnLogin continues the flow.
     */
    void pnRegister(){
        String registerRequest=WebAPI.phoneRegisterPrepare(country_code,phone,password,ET_verifyCode.getText().toString());
        WebAPI.requestPhoneRegister(registerRequest, new CallebexCallback() {
            @Override
            public void onSuccess(String  response) {
                JSONObject obj = responseToJson(response);
                logerror("verofycode sucess", obj.toString());
                try {
                    // On success, RegisterMsg keeps the server's content text. The AppsFlyer event
                    // carries whatever uid BaseInfo holds before the login below sets it.
                    if (obj.getInt("code") == 0) {
                        RegisterMsg = obj.getJSONObject("data").getString("content");
                        Map<String, Object> eventValue0 = new HashMap<String, Object>();
                        eventValue0.put("af_content_id", uid);
                        AppsFlyerLib.getInstance().trackEvent(getApplicationContext(), "af_complete_registration", eventValue0);
                        logCompletedRegistrationEvent();
                        pnLogin();
                    } else {
                        if(app_loading_Dialog != null) {
                            app_loading_Dialog.dismiss();
                            app_loading_Dialog = null;
                        }
                        showSnack(snackbar_layout, obj.getString("info"));

                    }
                }catch(JSONException e) {
                    if(app_loading_Dialog != null) {
                        app_loading_Dialog.dismiss();
                        app_loading_Dialog = null;
                    }
                    logException("VerofycodeRequest",e);

                }

            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // Network failure: clears the dialog and shows the generic error toast, so the
                // user can try confirming again.
                if(app_loading_Dialog != null) {
                    app_loading_Dialog.dismiss();
                    app_loading_Dialog = null;
                }
                Toast.makeText(VerifyCodeActivity.this,getString(R.string.error),Toast.LENGTH_SHORT).show();
            }
        });



    }

}
