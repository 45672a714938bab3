/*
 * Runs the phone-number registration screen. It reads a phone number and a password entered twice,
 * and checks them locally. If they pass, it asks WebAPI for a verification code, and when the
 * server replies with code 0 it opens VerifyCodeActivity with the number, password and area code.
 * The area code starts at +86 and is replaced when a local area-selection broadcast arrives, while
 * a text watcher shows a check icon when the number fits the current prefix. A loading dialog
 * opens on each confirm tap and is closed either by a failed local check or by the request
 * callbacks.
 */
package cn.callebex.n2ping.UI.Activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.callebex.n2ping.BaseClass.BaseActivity;
import cn.callebex.n2ping.BaseClass.BaseInfo;
import cn.callebex.n2ping.R;
import cn.callebex.n2ping.Tools.LogTool;
import cn.callebex.n2ping.Tools.ResponseTool;
import cn.callebex.n2ping.Tools.SnackBarTool;
import cn.callebex.n2ping.WebAPI.WebAPI;
import cn.callebex.n2ping.util.CallebexWebAPI;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterPNActivity extends BaseActivity implements View.OnClickListener{
    Button BT_register;
    EditText ET_PN, ET_password_1, ET_password_2;
    /**
     * Copies of the phone number and both passwords, taken on each confirm tap; the request
     * callbacks read them later to fill the extras for VerifyCodeActivity.
     */
    String PN_password_1, PN_password_2, PN_register;
    CoordinatorLayout snackbar_layout;
    TextView TV_useEA, TV_country_code, TV_PN_judge, TV_display1_help, TV_display2_help;
    TextView TV_password_1_display, TV_password_2_display;
    RelativeLayout relativeLayout;

    /**
     * Dialing prefix with a leading plus, passed to WebAPI.verifyCodePrepare and forwarded as
     * COUNTRY_CODE; initData sets it to +86 and the area broadcast replaces it.
     */
    String mAreaCode;
    String mContryName;

    BroadcastReceiver mReceiver;
    /**
     * Static handle to the most recently created screen; it becomes null once that instance is
     * destroyed.
     */
    public static RegisterPNActivity RegisterPNActivity_instance = null;
    /**
     * Created anew on each confirm tap and dismissed either by a failing validation branch in
     * onClick or by a sendCode callback.
     */
    LoadingDialogActivity loading_Dialog;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pn_register);
        instance = this;
        RegisterPNActivity_instance = this;

        // initView must run before the listeners below are attached, because it looks up the views
        // they are set on.
        initView();
        initData();
        TV_country_code.setOnClickListener(this);
        BT_register.setOnClickListener(this);
        TV_useEA.setOnClickListener(this);

        // The receiver is registered here and removed in onDestroy, so area choices arrive only
        // while this screen exists.
        registerDistrictReceiver();
        // The request queue is built on the application context, so the shared queue does not keep
        // this activity alive. It is made only when none exists yet.
        if (BaseInfo.app_requestQueue == null) {
            BaseInfo.app_requestQueue = Volley.newRequestQueue(this.getApplicationContext());
        }

        TV_password_1_display.setOnClickListener(this);

        TV_password_2_display.setOnClickListener(this);
        TV_display1_help.setOnClickListener(this);
        TV_display2_help.setOnClickListener(this);

    }

    /**
     * 初始化默认区号
     */
    private void initData(){
        this.mAreaCode = "+86";

    }

    @Override
    protected void onDestroy() {
        unregisterDistrictReceiver();
        // Cleared only if it still points at this instance, so destroying an older screen cannot
        // wipe a newer screen's reference.
        if (RegisterPNActivity_instance == this) {
            RegisterPNActivity_instance = null;
        }
        super.onDestroy();
    }

    private void initView(){
        TV_country_code = (TextView)this.findViewById(R.id.tv_r_country_code);
        BT_register = (Button) this.findViewById(R.id.bt_PNregister_confirm);
        ET_PN = (EditText) this.findViewById(R.id.ed_PNregister_ph);
        ET_password_1 = (EditText) this.findViewById(R.id.ed_PNregister_password);
        ET_password_2 = (EditText) this.findViewById(R.id.ed_PNregister_password_2);
        snackbar_layout = (CoordinatorLayout)findViewById(R.id.register_container);
        TV_useEA = (TextView) findViewById(R.id.tv_useemail);
        TV_PN_judge = (TextView) this.findViewById(R.id.tv_PNregister_ph_judge);
        // The watcher reads TV_country_code and TV_PN_judge, which are looked up above, before any
        // text can be typed.
        ET_PN.addTextChangedListener(textWatcher);

        TV_password_1_display = (TextView) findViewById(R.id.tv_PNregister_password_display);
        // Both reveal toggles start with the open icon, which onClick treats as the masked state,
        // so the first tap shows the password.
        TV_password_1_display.setBackground(getResources().getDrawable(R.mipmap.open));

        TV_password_2_display = (TextView) findViewById(R.id.tv_PNregister_password_2_display);
        TV_password_2_display.setBackground(getResources().getDrawable(R.mipmap.open));

        TV_display1_help = (TextView) findViewById(R.id.tv_PNregister_password_display_help);
        TV_display2_help = (TextView) findViewById(R.id.tv_PNregister_password_2_display_help);

        relativeLayout = (RelativeLayout) findViewById(R.id.register_pn_background);

    }
    /**
     * Returns false when the whole string is digits, or only
     * ASCII letters. Mixed letters and digits, or any other character, return true. An empty
     * string also returns true; the length checks in onClick reject it.
     */
    private static boolean ispsd(String psd){
        Pattern p1 = Pattern.compile("^[0-9]+$");
        Pattern p2 = Pattern.compile("^[A-Za-z]+$");
        boolean bl = true;
        Matcher m1 = p1.matcher(psd);
        Matcher m2 = p2.matcher(psd);
        if(m1.matches()||m2.matches()){
            bl = false;
        }
        return bl;
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.bt_PNregister_confirm:
                // Hides the soft keyboard, using the decor view's window token, before validation
                // starts.
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                View view = getWindow().peekDecorView();
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                // The dialog is shown before validation, so each failing branch below must dismiss
                // it; on the passing path it stays up until a sendCode callback closes it.
                loading_Dialog = new LoadingDialogActivity(RegisterPNActivity.this);
                loading_Dialog.show();
                PN_register = ET_PN.getText().toString();
                PN_password_1 = ET_password_1.getText().toString();
                PN_password_2 = ET_password_2.getText().toString();
                // An empty phone number lands in the same else branch as unequal passwords and
                // shows the mismatch message.
                if ((PN_register.length() > 0) && PN_password_2.equals(PN_password_1)){
                    // Both passwords are equal at this point, so the test means 6 to 20 characters
                    // that are not all digits and not all letters: "abc123" passes, "123456" and
                    // "abcdef" fail ispsd, and "abc12" fails on length.
                    if (ispsd(PN_password_1) && (PN_password_1.length() >= 6) && (PN_password_1.length() <= 20) &&
                            (PN_password_2.length() >= 6) && (PN_password_2.length() <= 20)) {
                        sendCode();
                    } else{
                        relativeLayout.setBackgroundResource(R.color.wrong);
                        loading_Dialog.dismiss();
                        SnackBarTool.showSnack(snackbar_layout,getString(R.string.password_format));
                    }
                } else {
                    relativeLayout.setBackgroundResource(R.color.wrong);
                    loading_Dialog.dismiss();
                    SnackBarTool.showSnack(snackbar_layout,getResources().getString(R.string.password_mismatch));
                }
                break;
            case R.id.tv_r_country_code:
                Intent intent1 = new Intent(RegisterPNActivity.this,CountryCodeActivity.class);
                startActivity(intent1);
                break;
            // The icon and its help label share one toggle. If the current icon is not the open
            // one, the field is masked again and the open icon restored; otherwise the text is
            // revealed and the close icon shown.
            case R.id.tv_PNregister_password_display:
            case R.id.tv_PNregister_password_display_help:
                Drawable close = getResources().getDrawable(R.mipmap.close);
                Drawable open = getResources().getDrawable(R.mipmap.open);

                Drawable current = TV_password_1_display.getBackground();

                // Drawables are compared by constant state, because a fresh getDrawable call
                // returns a different object for the same resource.
                if (!current.getConstantState().equals(getResources().getDrawable(R.mipmap.open).getConstantState())){
                    TV_password_1_display.setBackground(open);
                    ET_password_1.setTransformationMethod(PasswordTransformationMethod.getInstance());
                } else {
                    TV_password_1_display.setBackground(close);
                    ET_password_1.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }
                break;
            // Same toggle as above, applied to the confirmation field and its own icon.
            case R.id.tv_PNregister_password_2_display:
            case R.id.tv_PNregister_password_2_display_help:
                Drawable close_0 = getResources().getDrawable(R.mipmap.close);
                Drawable open_0 = getResources().getDrawable(R.mipmap.open);
                Drawable current_0 = TV_password_2_display.getBackground();
                if (!current_0.getConstantState().equals(getResources().getDrawable(R.mipmap.open).getConstantState())){
                    TV_password_2_display.setBackground(open_0);
                    ET_password_2.setTransformationMethod(PasswordTransformationMethod.getInstance());

                } else {
                    TV_password_2_display.setBackground(close_0);
                    ET_password_2.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }
                break;
            case R.id.tv_useemail:
                Intent intent = new Intent(this, RegisterEAActivity.class);
                startActivity(intent);

                break;
        }
    }
    /**
     * 验证码弹出文本
     */
    Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            loading_Dialog.dismiss();
            SnackBarTool.showSnack(snackbar_layout,getString(R.string.send_failure));
        }
    };
    /**
     * Handles a verification-code reply the same way as the onSuccess callback in sendCode: code 0
     * opens VerifyCodeActivity, any other code shows the server's info text, and a JSON error is
     * only logged.
     */
    Response.Listener listener_VerifyCode = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            loading_Dialog.dismiss();
            JSONObject json = ResponseTool.responseToJson(response);
            LogTool.logerror("msg", json.toString());
            try {
                if(json.getInt("code") == 0){
                    SnackBarTool.showSnack(snackbar_layout,getString(R.string.send_code));
                    Intent intent = new Intent(RegisterPNActivity.this,VerifyCodeActivity.class);
                    intent.putExtra("PN", PN_register);
                    intent.putExtra("PASSWORD", PN_password_1);
                    intent.putExtra("COUNTRY_CODE", mAreaCode);
                    startActivity(intent);
                }else{
                    String info = json.getString("info");
                    SnackBarTool.showSnack(snackbar_layout,info);
                }
            } catch (JSONException e) {
                LogTool.logException("VerofycodeRequest", e);
            }
        }
    };
    TextWatcher textWatcher = new TextWatcher() {
        // temp holds the latest text passed to onTextChanged, and afterTextChanged validates that
        // value.
        private CharSequence temp;
        private int editStart, editEnd;
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            temp = s;
        }

        @Override
        public void afterTextChanged(Editable s) {
            editStart = ET_PN.getSelectionStart();
            editEnd = ET_PN.getSelectionEnd();

            // A fresh judge icon is set on every change, and its alpha decides whether it shows:
            // 255 when the number passes judge_format, 0 otherwise.
            Drawable close = getResources().getDrawable(R.mipmap.judge);
            TV_PN_judge.setBackground(close);
            if(judge_format(temp.toString())){
                TV_PN_judge.getBackground().setAlpha(255);
            }else{
                TV_PN_judge.getBackground().setAlpha(0);
            }

        }
        // The rule depends on the prefix text currently shown in TV_country_code, not on
        // mAreaCode.
        private boolean judge_format(String mobiles){
            boolean flag = false;
            // For +86 the number must be exactly 11 digits: "13812345678" passes, "12812345678"
            // fails at the second digit, and "1381234567" fails on length.
            if(TV_country_code.getText().toString().equals("+86")){
                String telRegex = "[1][34578]\\d{9}";//"[1]"代表第1位为数字1，"[34578]"代表第二位可以为3、4、5、7、8中的一个，"\\d{9}"代表后面是可以是0～9的数字，有9位。
                if (TextUtils.isEmpty(mobiles))
                    return false;
                else
                    flag = mobiles.matches(telRegex);
                return flag;
            }else{
                // Any other prefix needs only more than five characters, whatever they are:
                // "123456" passes and "12345" does not.
                if(mobiles.length()>5) {
                    flag = true;
                }
                return flag;
            }
        }
    };
    void sendCode(){
        // The request is built from the area code, the number and the purpose tag REGISTER, and
        // the resulting string is what requestVerifyCode sends.
        String str = WebAPI.verifyCodePrepare(mAreaCode,PN_register, "REGISTER");
        WebAPI.requestVerifyCode(str, new CallebexWebAPI.CallebexCallback() {

            @Override
            public void onSuccess(String result) {
                if (loading_Dialog != null) {
                    loading_Dialog.dismiss();
                }
                JSONObject json = ResponseTool.responseToJson(result);
                LogTool.logerror("msg", json.toString());
                try {
                    // Only code 0 counts as success. It sends the user on with extras PN, PASSWORD
                    // and COUNTRY_CODE, while any other code shows the server's info string. A
                    // malformed reply is only logged and leaves the user on this screen.
                    if(json.getInt("code") == 0){
                        SnackBarTool.showSnack(snackbar_layout,RegisterPNActivity.this.getString(R.string.send_code));
                        Intent intent = new Intent(RegisterPNActivity.this,VerifyCodeActivity.class);
                        intent.putExtra("PN", PN_register);
                        intent.putExtra("PASSWORD", PN_password_1);
                        intent.putExtra("COUNTRY_CODE", mAreaCode);
                        startActivity(intent);
                    }else{
                        String info = json.getString("info");
                        SnackBarTool.showSnack(snackbar_layout,info);
                    }
                } catch (JSONException e) {
                    LogTool.logException("VerofycodeRequest", e);
                }

            }

            // A transport failure closes the dialog and shows the generic send-failure message;
            // confirm can then be tapped again.
            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                if (loading_Dialog != null) {
                    loading_Dialog.dismiss();
                }
                SnackBarTool.showSnack(snackbar_layout, getString(R.string.send_failure));
            }
        });
    }
    private void registerDistrictReceiver() {
        this.mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("cn.callebex.n2ping.select.area".equals(intent.getAction())) {
                    // The code extra arrives without a plus sign, which is added here: code "1"
                    // becomes "+1". That value is stored for the request and shown in
                    // TV_country_code, so judge_format then uses the non-+86 rule.
                    RegisterPNActivity.this.mAreaCode = "+" + intent.getStringExtra("code");
                    RegisterPNActivity.this.mContryName = intent.getStringExtra("name");
                    TV_country_code.setText(RegisterPNActivity.this.mAreaCode);
                }
            }
        };

        IntentFilter filter = new IntentFilter("cn.callebex.n2ping.select.area");
        // The receiver is registered with the application context's LocalBroadcastManager, so it
        // gets only in-app broadcasts with this action.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(this.mReceiver, filter);
    }

    private void unregisterDistrictReceiver() {
        // Skips unregistering if no receiver was ever created.
        if (this.mReceiver != null) {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(this.mReceiver);
        }
    }


}
