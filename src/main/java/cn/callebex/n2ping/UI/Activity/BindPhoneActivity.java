/*
 * Binds a phone number to the account whose id is in BaseInfo.uid, in one or two server rounds.
 * The user picks a country code, which arrives as a local broadcast after CountryCodeActivity is
 * opened. They type a number, which a watcher checks on each edit, and ask for a verify code. That
 * request starts a 60-second resend countdown, and the back key is refused for roughly its first
 * half. Confirm sends uid, number, country code and code. If the reply's data.require_password is
 * 1, the password row appears and isSeedPassword makes the next confirm send a password as well.
 * On success a "BindAccount" broadcast with state true goes out and the activity finishes.
 */
package cn.callebex.n2ping.UI.Activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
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
import android.widget.Toast;

import cn.callebex.n2ping.BaseClass.BaseActivity;
import cn.callebex.n2ping.BaseClass.BaseInfo;
import cn.callebex.n2ping.R;
import cn.callebex.n2ping.Tools.LogTool;
import cn.callebex.n2ping.Tools.ResponseTool;
import cn.callebex.n2ping.WebAPI.WebAPI;
import cn.callebex.n2ping.util.CallebexWebAPI;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class BindPhoneActivity extends BaseActivity implements View.OnClickListener{
    EditText et_account;
    EditText et_verify_code;
    EditText et_password;
    TextView tv_request_code;
    TextView tv_account_judge;
    TextView tv_password_display;
    TextView tv_password_display_help;
    TextView tv_country_code;
    Button bt_confirm;
    RelativeLayout rl_password;
    /**
     * account, country_code, verify_code and password hold the values sent in the bind request;
     * they are re-read from the views on clicks, and the watcher also updates account.
     */
    String account;
    String country_code;
    String verify_code;
    String password;
    /**
     * Seconds left on the resend countdown: set to 60 when a code is requested, lowered once per
     * tick through mhandler and reset to 0 when the countdown ends; onBackPressed reads it.
     */
    int time;
    String mAreaCode;
    BroadcastReceiver mReceiver;
    /**
     * Kept so onDestroy can cancel it; each code request creates a new one.
     */
    CountDownTimer timer;

    Context context;
    /**
     * False for the first bind step; set true only when the server answers require_password 1,
     * after which confirm sends the typed password.
     */
    Boolean isSeedPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_phone);
        initView();
        initData();
        bt_confirm.setOnClickListener(this);
        tv_password_display.setOnClickListener(this);
        tv_password_display_help.setOnClickListener(this);
        tv_request_code.setOnClickListener(this);
        tv_country_code.setOnClickListener(this);
        // Registered here and unregistered in onDestroy, so a pick made in CountryCodeActivity
        // while this activity is still alive reaches tv_country_code.
        registerDistrictReceiver();
    }

    @Override
    protected void onDestroy() {
        unregisterDistrictReceiver();
        // Stops further ticks so the countdown no longer drives the views once the activity is
        // destroyed.
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // time is 60 right after a code request and falls by one each tick, so back is refused
        // until it drops below 30; with no countdown running, time is 0 and back works.
        if (time < 30){
            super.onBackPressed();
        }else {
            Toast.makeText(context,"请输入验证码或一分钟后再试",Toast.LENGTH_SHORT).show();
        }
    }

    void initData(){
        account = et_account.getText().toString();
        country_code = tv_country_code.getText().toString();
        verify_code = et_verify_code.getText().toString();
        password = "";
        time = 0;
        // The activity is kept as the context for toasts shown from network callbacks.
        context = this;
        isSeedPassword =false;
    }

    void initView(){
        tv_country_code = (TextView) findViewById(R.id.tv_country_code);
        tv_request_code = (TextView)findViewById(R.id.tv_request_code);
        et_account = (EditText) findViewById(R.id.et_account);
        et_account.addTextChangedListener(account_watcher);
        et_verify_code = (EditText) findViewById(R.id.et_verify_code);
        et_password = (EditText) findViewById(R.id.et_password);
        rl_password = (RelativeLayout)findViewById(R.id.rl_password);
        // INVISIBLE keeps the row's space in the layout; it is shown only after the server asks
        // for a password.
        rl_password.setVisibility(View.INVISIBLE);
        tv_account_judge = (TextView)findViewById(R.id.tv_account_judge);
        tv_password_display = (TextView)findViewById(R.id.tv_password_display);
        // The open icon marks the password as masked; the toggle in onClick compares against it to
        // decide which way to switch.
        tv_password_display.setBackground(getResources().getDrawable(R.mipmap.open));
        tv_password_display_help = (TextView)findViewById(R.id.tv_password_display_help);
        bt_confirm = (Button)findViewById(R.id.bt_confirm);
    }

    TextWatcher account_watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            account = s.toString();
            Drawable drawable = getResources().getDrawable(R.mipmap.judge);
            // The check icon is always set as the background; alpha 255 shows it for a valid
            // number and 0 hides it.
            tv_account_judge.setBackground(drawable);
            if (judge_format(account)){
                tv_account_judge.getBackground().setAlpha(255);

            }else {
                tv_account_judge.getBackground().setAlpha(0);
            }
        }

        // For "+86" the number must be 11 digits, a 1, then one of 3, 4, 5, 7 or 8, then nine
        // digits: "13812345678" passes and "12812345678" fails. For any other code, more than five
        // characters is enough, so "123456" passes and "12345" fails. Only an edit to the number
        // re-runs this, so changing the country code alone leaves the icon as it was.
        private boolean judge_format(String mobiles){
            boolean state = false;
            country_code = tv_country_code.getText().toString();
            if (country_code.equals("+86")){
                String telRegex = "[1][34578]\\d{9}";
                if (!TextUtils.isEmpty(mobiles)){
                    state = mobiles.matches(telRegex);
                }
            }else{
                if (mobiles.length()>5){
                    state = true;
                }else {
                    state = false;
                }
            }

            return state;
        }


    };

    /**
     * Returns false when the password is all letters or all digits. For example, "abc123" gives
     * true and "123456", "000000" or "abcdef" give false.
     */
    private static boolean ispsd(String psd){
        // 纯数字正则表达式
        Pattern pNumber = Pattern.compile("^[0-9]+$");
        // 纯字母正则表达式
        Pattern pLetters = Pattern.compile("^[A-Za-z]+$");

        // matches() needs the whole string to fit a pattern, so a single letter among digits
        // breaks the all-digit case; an empty string fits neither pattern and returns true,
        // leaving the length check in onClick to reject it.
        Matcher mNumber = pNumber.matcher(psd);
        Matcher mLetters = pLetters.matcher(psd);
        if (mNumber.matches() || mLetters.matches() ){
            // 密码不能全为英文或全数字
            return false;
        }
        return true;

    }

    /**
     * Both handlers bind to the looper of the thread that builds the activity, the main thread, so
     * their handleMessage runs on the UI thread after the current event finishes.
     */
    Handler mhandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // For example, 60 becomes 59 and the label shows the send-again text followed by
            // "（59)".
            time--;
            tv_request_code.setText(getString(R.string.send_again)+"（"+time+")");
        }
    };
    Handler endhandler = new  Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Ends the countdown: the label loses its number, the button is enabled again and time
            // returns to 0, so back works.
            tv_request_code.setText(getString(R.string.send_again));
            tv_request_code.setEnabled(true);
            time = 0;
        }
    };

    /**
     * time is in seconds; the timer runs time*1000 ms in 1000 ms steps, and each tick disables the
     * button and posts one decrement.
     */
    private void startCountDownTime(long time){
        timer = new CountDownTimer(time * 1000,1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                tv_request_code.setEnabled(false);
                mhandler.sendEmptyMessage(0);
            }

            @Override
            public void onFinish() {
                tv_request_code.setEnabled(true);
                endhandler.sendEmptyMessage(0);
            }
        };
        timer.start();
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()){
            case R.id.tv_country_code:
                intent = new Intent(this,CountryCodeActivity.class);
                startActivity(intent);
                break;
            case R.id.tv_request_code:
                account = et_account.getText().toString();
                country_code = tv_country_code.getText().toString();
                // The decrement is posted through mhandler and runs after this click handler
                // returns, so setting time to 60 on the next line still yields 59, 58 and so on.
                startCountDownTime(60L);
                time = 60;
                String mrequest = WebAPI.verifyCodePrepare(country_code,account,"BIND_PHONE");
                // A reply with code 0 shows the sent toast, and any other code shows the reply's
                // info text; the countdown keeps running either way.
                WebAPI.requestVerifyCode(mrequest, new CallebexWebAPI.CallebexCallback() {
                    @Override
                    public void onSuccess(String result) {
                        JSONObject obj = ResponseTool.responseToJson(result);
                        LogTool.logerror("msg",obj.toString());
                        try {
                            if(obj.getInt("code") == 0){

                                Toast.makeText(context,getString(R.string.send_code),Toast.LENGTH_SHORT).show();
                            }else{
                                Toast.makeText(context,obj.getString("info"),Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        super.onError(ex, isOnCallback);
                    }
                });
                break;
            case R.id.tv_password_display_help:
            case R.id.tv_password_display:

                // The current background is compared by constant state with a freshly loaded open
                // icon. Open means the text is masked, so the click swaps to the close icon and
                // plain text; otherwise it goes back to open and masked text. The help label and
                // the icon act the same.
                Drawable drawableclose = getResources().getDrawable(R.mipmap.close);
                Drawable drawableopen = getResources().getDrawable(R.mipmap.open);
                Drawable drawable = tv_password_display.getBackground();
                if (drawable.getConstantState().equals(drawableopen.getConstantState())){
                    tv_password_display.setBackground(drawableclose);
                    et_password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }else {
                    tv_password_display.setBackground(drawableopen);
                    et_password.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                break;
            case R.id.bt_confirm:

                account = et_account.getText().toString();
                country_code = tv_country_code.getText().toString();
                // The first step sends an empty password with the typed code. The second step
                // reuses verify_code from the first step and sends the typed password.
                if (!isSeedPassword){
                    password = "";
                    verify_code = et_verify_code.getText().toString();
                    request_bind_phone();
                    // The loading dialog is stored in BaseInfo so the callbacks can dismiss it on
                    // both success and error.
                    BaseInfo.app_loading_Dialog = new LoadingDialogActivity(this);
                    BaseInfo.app_loading_Dialog.show();
                }else {
                    password = et_password.getText().toString();
                    // For example, "abc123" passes, while "abc12" is too short, "123456" is all
                    // digits and a 21-character mix is too long; any failure only shows the format
                    // toast and sends nothing.
                    if (ispsd(password) && password.length()>=6 && password.length()<=20){
                        request_bind_phone_seed_password();
                        BaseInfo.app_loading_Dialog = new LoadingDialogActivity(this);
                        BaseInfo.app_loading_Dialog.show();
                    }else {
                        Toast.makeText(context,getString(R.string.password_format),Toast.LENGTH_SHORT).show();
                    }

                }
                break;
        }
    }

    void request_bind_phone_seed_password(){
        // BaseInfo.uid must hold a decimal integer, or parseInt throws before any request is sent.
        String m_request = WebAPI.BindPhonePrepare(Integer.parseInt(BaseInfo.uid),account,country_code,verify_code,password);
        WebAPI.RequestBindPhone(m_request, new CallebexWebAPI.CallebexCallback() {
            @Override
            public void onSuccess(String result) {
                if (BaseInfo.app_loading_Dialog!=null){
                    BaseInfo.app_loading_Dialog.dismiss();
                }
                JSONObject obj = ResponseTool.responseToJson(result);
                int code;
                try {
                    code = obj.getInt("code");
                    if (code == 0){
                        int require_password = obj.getJSONObject("data").getInt("require_password");
                        // In this step only require_password 2 counts as bound; any other value
                        // keeps the activity open so the user can try again.
                        if (require_password == 2){
                            Toast.makeText(context,"绑定成功",Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent("BindAccount");
                            intent.putExtra("state",true);
                            // Sent through the application context as a normal broadcast, not
                            // through LocalBroadcastManager.
                            BaseInfo.app_ctx.sendBroadcast(intent);
                            finish();
                        }else {
                            Toast.makeText(context,"绑定失败，请重试",Toast.LENGTH_SHORT).show();
                        }

                    }else{
                        String msg = obj.getString("info");
                        Toast.makeText(BindPhoneActivity.this,msg,Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // A missing code, data or require_password field ends up here, and its
                    // exception text is shown.
                    e.printStackTrace();
                    Toast.makeText(BindPhoneActivity.this,e.toString(),Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                if (BaseInfo.app_loading_Dialog!=null){
                    BaseInfo.app_loading_Dialog.dismiss();
                }
                Toast.makeText(context,"网络异常",Toast.LENGTH_SHORT).show();
            }
        });
    }

    void request_bind_phone(){
        // Same request as the password step, with password set to "" by onClick.
        String m_request = WebAPI.BindPhonePrepare(Integer.parseInt(BaseInfo.uid),account,country_code,verify_code,password);
        WebAPI.RequestBindPhone(m_request, new CallebexWebAPI.CallebexCallback() {
            @Override
            public void onSuccess(String result) {
                if (BaseInfo.app_loading_Dialog!=null){
                    BaseInfo.app_loading_Dialog.dismiss();
                }
                JSONObject obj = ResponseTool.responseToJson(result);
                int code;
                try {
                    code = obj.getInt("code");
                    if (code == 0){
                        int require_password = obj.getJSONObject("data").getInt("require_password");
                        // A value of 1 means the server needs a password: the row is shown and the
                        // next confirm goes to request_bind_phone_seed_password. Any other value
                        // with code 0 is taken as bound.
                        if (require_password == 1){
                            rl_password.setVisibility(View.VISIBLE);
                            Toast.makeText(context,"请输入密码",Toast.LENGTH_SHORT).show();
                            isSeedPassword =true;
                        }else {
                            Toast.makeText(context,"绑定成功",Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent("BindAccount");
                            intent.putExtra("state",true);
                            // Broadcast from the activity's own context, with the same action and
                            // extra as in the password step.
                            sendBroadcast(intent);
                            finish();
                        }

                    }else{
                        String msg = obj.getString("info");
                        Toast.makeText(BindPhoneActivity.this,msg,Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    Toast.makeText(BindPhoneActivity.this,e.toString(),Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }


            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                if (BaseInfo.app_loading_Dialog!=null){
                    BaseInfo.app_loading_Dialog.dismiss();
                }
                Toast.makeText(context,"网络异常",Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void registerDistrictReceiver(){
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                if("cn.callebex.n2ping.select.area".equals(intent.getAction())){
                    // For example, a code extra "86" becomes "+86", the form judge_format compares
                    // with.
                    mAreaCode = "+" + intent.getStringExtra("code");
                    tv_country_code.setText(mAreaCode);
                }
            }
        };
        IntentFilter filter = new IntentFilter("cn.callebex.n2ping.select.area");
        // A local registration only receives intents sent through LocalBroadcastManager within
        // this process.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mReceiver, filter);

    }

    private void unregisterDistrictReceiver(){
        // The null check covers a destroy that happens before registration ran.
        if(mReceiver != null){
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mReceiver);
        }
    }
}
