/*
 * Links an email account to the user: an address and password are typed, an inline mark shows
 * whether the address fits an email pattern, and the confirm button sends both to the server. The
 * show/hide control swaps the password field between plain and masked text, using its own
 * background to remember the current mode. On a successful reply requestLink stores the returned
 * user data in BaseInfo and the application editor, logs a login event to Facebook and AppsFlyer,
 * opens SpeedActivity (plus a browser page when the reply has "feedback") and finishes. Otherwise
 * it shows the server's info text or an error toast. The shared BaseInfo.app_loading_Dialog is
 * shown while the request runs and is dismissed and cleared by either callback.
 */
package cn.callebex.n2ping.UI.Activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.callebex.n2ping.BaseClass.BaseActivity;
import cn.callebex.n2ping.BaseClass.BaseInfo;
import cn.callebex.n2ping.BaseClass.BaseString;
import cn.callebex.n2ping.R;
import cn.callebex.n2ping.Tools.LogTool;
import cn.callebex.n2ping.Tools.ResponseTool;
import cn.callebex.n2ping.Tools.StringTool;
import cn.callebex.n2ping.WebAPI.WebAPI;
import cn.callebex.n2ping.util.CallebexWebAPI;
import cn.callebex.n2ping.util.N2pingApplication;

import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsLogger;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class BindEAAccountActivity extends BaseActivity implements View.OnClickListener {
    EditText ET_EAbind_address;
    EditText ET_EAbind_password;
    TextView TV_EAbind_address_judge;
    TextView TV_EAbind_password_display;
    TextView TV_display_help;
    Button BT_confirm;
    TextView TV_EAbind_forgetPassword;
    TextView TV_EAbind_usepn;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ea_account_bind);

        initView();

        TV_EAbind_password_display.setOnClickListener(this);
        TV_display_help.setOnClickListener(this);
        BT_confirm.setOnClickListener(this);
        TV_EAbind_forgetPassword.setOnClickListener(this);
        TV_EAbind_usepn.setOnClickListener(this);
    }

    private void initView(){
        ET_EAbind_address=(EditText)findViewById(R.id.ed_EAbind_address);
        ET_EAbind_password=(EditText)findViewById(R.id.ed_EAbind_password);

        // Re-checks the address format on every edit of this field.
        ET_EAbind_address.addTextChangedListener(textWatcher);

        TV_EAbind_address_judge=(TextView)findViewById(R.id.tv_EAbind_address_judge);

        TV_EAbind_password_display=(TextView)findViewById(R.id.tv_EAbind_password_display);
        // Starting with the open icon matters: the toggle in onClick treats an open background as
        // masked mode.
        TV_EAbind_password_display.setBackground(getResources().getDrawable(R.mipmap.open));

        TV_display_help=(TextView)findViewById(R.id.tv_EAbind_password_display_help);

        BT_confirm=(Button)findViewById(R.id.bt_EAbind_confirm);

        TV_EAbind_usepn=(TextView)findViewById(R.id.tv_EAbind_usepn);
        TV_EAbind_forgetPassword=(TextView)findViewById(R.id.tv_EAbind_forgetPassword);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            /********************************************选择国家区号*************************************************/
            case R.id.tv_country_code:
                Intent intent0 = new Intent(BindEAAccountActivity.this, CountryCodeActivity.class);
                startActivity(intent0);
                break;
            /************************************************显示密码*******************************************************/
            case R.id.tv_EAbind_password_display:
            // The icon and its help label toggle the same way. An open background means masked, so
            // a tap switches to close and shows plain text; any other background switches back to
            // open and masks again.
            case R.id.tv_EAbind_password_display_help:
                Drawable drawableclose=getResources().getDrawable(R.mipmap.close);
                Drawable drawableopen=getResources().getDrawable(R.mipmap.open);
                Drawable drawable= TV_EAbind_password_display.getBackground();
                if(drawable.getConstantState().equals(getResources().getDrawable(R.mipmap.open).getConstantState())){
                    //若背景为open (条件不可为drawable==drawableopen)
                    TV_EAbind_password_display.setBackground(drawableclose);
                    ET_EAbind_password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }else{
                    TV_EAbind_password_display.setBackground(drawableopen);
                    ET_EAbind_password.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                break;

            // requestLink reads both fields as they are; the format mark does not block the
            // request.
            case R.id.bt_EAbind_confirm:
                requestLink();
                break;
            case R.id.tv_EAbind_usepn:
                finish();
                break;
            case R.id.tv_EAbind_forgetPassword:
                Intent fintent = new Intent();
                fintent.setAction("android.intent.action.VIEW");
                // Opens the forgot-password page under BaseString.PRE_H5 through a generic
                // ACTION_VIEW intent, leaving the handling app to the system.
                Uri uri = Uri.parse(BaseString.PRE_H5+"auth/forget");
                fintent.setData(uri);
                startActivity(fintent);
                break;
        }
    }

    /**
     * onTextChanged keeps the latest text in temp, and afterTextChanged checks that value once the
     * edit is applied.
     */
    TextWatcher textWatcher=new TextWatcher() {
        private int editStart;
        private int editEnd;
        private CharSequence temp;
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            temp=s;
        }

        @Override
        public void afterTextChanged(Editable s) {
            editStart=ET_EAbind_address.getSelectionStart();
            editEnd=ET_EAbind_address.getSelectionEnd();
            // A fresh drawable is set on each change, then its alpha shows the mark: 255 makes it
            // fully visible for a valid address, and 0 hides it.
            Drawable drawable=getResources().getDrawable(R.mipmap.judge);
            TV_EAbind_address_judge.setBackground(drawable);
            if(judge_format(temp.toString()))
                TV_EAbind_address_judge.getBackground().setAlpha(255);
            else
                TV_EAbind_address_judge.getBackground().setAlpha(0);
        }

        private boolean judge_format(String email){
            boolean b1=false;
            if (email != null && !"".equals(email)) {
                Pattern p = Pattern.compile("\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*");
                Matcher m = p.matcher(email);
                b1=m.matches();
            }
            return  b1;
        }
    };
    /**
     * Builds the payload with type "email", the typed address and password, the third-party login
     * details held in BaseInfo, and platform "ANDROID".
     */
    public void requestLink(){
        String email_address=ET_EAbind_address.getText().toString();
        String password=ET_EAbind_password.getText().toString();
        String str=
                WebAPI.linkAccountPrepare("email",0,email_address,password,
                        BaseInfo.access_token,BaseInfo.headimgurl,BaseInfo.identity,
                        BaseInfo.provider,BaseInfo.nickname,"ANDROID","0",BaseInfo.authcode);
        // Both callbacks dismiss the shared dialog and then set it to null.
        WebAPI.requestLinkAccount(str, new CallebexWebAPI.CallebexCallback() {
            @Override
            public void onSuccess(String result) {
                if (BaseInfo.app_loading_Dialog != null) {
                    BaseInfo.app_loading_Dialog.dismiss();
                    BaseInfo.app_loading_Dialog=null;
                }
                JSONObject obj= ResponseTool.responseToJson(result);
                LogTool.logerror("login response", obj.toString());
                try {
                    // Code 0 replaces the session fields in BaseInfo with the reply's data. Any
                    // missing key throws and is caught below; steps already done, such as a saved
                    // uid, remain.
                    if(obj.getInt("code")==0){
                        JSONObject data=obj.getJSONObject("data");
                        int pop=data.getInt("pop");
                        // A pop of 1 stores the whole data object as pop_text and raises pop_open;
                        // other values leave both as they were.
                        if(pop==1){
                            BaseInfo.pop_open=true;
                            BaseInfo.pop_text=data;
                        }
                        BaseInfo.uid=data.getString("uid");
                        // The uid is also written through the application-wide editor; apply
                        // queues the write without waiting for it.
                        N2pingApplication.editor.putString("uid", BaseInfo.uid);
                        N2pingApplication.editor.apply();
                        BaseInfo.user_id=data.getString("username");
                        BaseInfo.user_date=data.getString("expire_date");
                        BaseInfo.user_type=data.getString("package_name");
                        StringTool.initShareMsg(data);

                        // An expired value of 1 sets BaseInfo.expired; other values leave it
                        // unchanged, so it is never reset to false here.
                        int expired= data.getInt("expired");
                        if(expired==1){
                            BaseInfo.expired=true;
                        }
                        Intent intent= new Intent(BindEAAccountActivity.this, SpeedActivity.class);
                        intent.putExtra("USER_NAME", BaseInfo.user_id);
                        AppEventsLogger logger = AppEventsLogger.newLogger(BindEAAccountActivity.this);
                        logger.logEvent("Login");
                        Map<String, Object> eventValue = new HashMap<String, Object>();
                        eventValue.put("af_content_id",BaseInfo.uid);
                        AppsFlyerLib.getInstance().trackEvent(BaseInfo.app_ctx, "af_login",
                                eventValue);
                        startActivity(intent);
                        // The browser activity is started after SpeedActivity, so it shows on top
                        // of it.
                        if(data.has("feedback")) {
                            Intent browser_intent=new Intent(BindEAAccountActivity.this, BrowserActivity.class);
                            browser_intent.putExtra("url",data.getString("feedback"));
                            startActivity(browser_intent);
                        }
                        // Finishing removes this screen from the back stack, so Back from
                        // SpeedActivity does not return here.
                        finish();
                    }else {
                        // Any non-zero code shows the server's own info text for a long toast.
                        String info=obj.getString("info");
                        Toast.makeText(BindEAAccountActivity.this,info,Toast.LENGTH_LONG).show();
                    }
                }catch (Exception e){
                    LogTool.logException("login error", e);
                    Toast.makeText(BindEAAccountActivity.this,"登陆失败",Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                Toast.makeText(BindEAAccountActivity.this, getString(R.string.network_anomaly), Toast.LENGTH_LONG).show();
                if (BaseInfo.app_loading_Dialog != null) {
                    BaseInfo.app_loading_Dialog.dismiss();
                    BaseInfo.app_loading_Dialog=null;
                }
            }
        });
        // Created after the request is issued and replaces whatever BaseInfo.app_loading_Dialog
        // held before.
        BaseInfo.app_loading_Dialog = new LoadingDialogActivity(BindEAAccountActivity.this);
        BaseInfo.app_loading_Dialog.show();
    }
}
