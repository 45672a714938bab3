/*
 * Second step of email registration: the address arrives as the "EA" intent extra, the user types
 * a password, and the confirm button sends both through WebAPI. While the request runs, a loading
 * dialog is shown. The callback in eaRegister closes the dialog and reads the JSON reply. Code 0
 * records analytics events, stores the server message in BaseInfo, opens LoginEAActivity and
 * closes the activities that AppManager tracks. Any other code shows the reply's "info" text in a
 * snackbar. The static instance field lets RegisterEAActivity3 finish this screen later.
 */
package cn.callebex.n2ping.UI.Activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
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
import cn.callebex.n2ping.Tools.SnackBarTool;
import cn.callebex.n2ping.WebAPI.WebAPI;
import cn.callebex.n2ping.util.AppManager;
import cn.callebex.n2ping.util.CallebexWebAPI;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsLogger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RegisterEAActivity2 extends BaseActivity implements View.OnClickListener{
    Button BT_confirm;
    EditText ET_password;
    TextView TV_passwoird_display;
    RelativeLayout relativeLayout;
    CoordinatorLayout snackbar_layout;

    Intent pre_intent;
    String EA;
    String password;
    LoadingDialogActivity loading_Dialog;

    //Instance
    public static RegisterEAActivity2 RegisterEAActivity2_instance;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ea_register2);
        // Publishes the most recently created instance so RegisterEAActivity3 can finish this
        // screen; it stays null until this onCreate has run.
        RegisterEAActivity2_instance = this;
        initView();
        initData();

        BT_confirm.setOnClickListener(this);
        TV_passwoird_display.setOnClickListener(this);
    }

    private void initData() {
        // The Volley queue is shared through BaseInfo and created only when no earlier screen has
        // made one, so an existing queue is reused.
        if (BaseInfo.app_requestQueue == null) {
            BaseInfo.app_requestQueue = Volley.newRequestQueue(getApplicationContext());
        }

        pre_intent = getIntent();
        EA = pre_intent.getStringExtra("EA");
        // The dialog is built once here and reused on every confirm, so onClick can call show()
        // without a null check.
        loading_Dialog = new LoadingDialogActivity(this);
    }

    private void initView() {
        ET_password = (EditText) findViewById(R.id.ET_EAregister_ea2);
        BT_confirm = (Button) findViewById(R.id.BT_EAregister_confirm2);
        TV_passwoird_display = (TextView) findViewById(R.id.tv_EARegister_password_display);
        // The "open" background is the starting state; the toggle in onClick tells the two states
        // apart by comparing against this drawable.
        TV_passwoird_display.setBackground(getResources().getDrawable(R.mipmap.open));

        relativeLayout = (RelativeLayout) findViewById(R.id.RelaLayout_eareagister2);

        snackbar_layout = (CoordinatorLayout) findViewById(R.id.start_container);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tv_EARegister_password_display:
                Drawable drawableclose = getResources().getDrawable(R.mipmap.close);
                Drawable drawableopen = getResources().getDrawable(R.mipmap.open);
                Drawable drawable = TV_passwoird_display.getBackground();
                // Drawables have no useful equals, so the check compares constant states with a
                // fresh "open" drawable. When the icon shows "open", the text is revealed and the
                // icon switches to "close"; otherwise the text is masked again.
                if (drawable.getConstantState().equals(getResources().getDrawable(R.mipmap.open).getConstantState())) {
                    TV_passwoird_display.setBackground(drawableclose);
                    ET_password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    TV_passwoird_display.setBackground(drawableopen);
                    ET_password.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                break;

            case R.id.BT_EAregister_confirm2:
                password = ET_password.getText().toString();
                // Only an empty field is rejected; a password of spaces still passes and is sent,
                // and no request is made for an empty one.
                if (password.length() != 0){
                    loading_Dialog.show();
                    eaRegister();
                }else{
                    SnackBarTool.showSnack(snackbar_layout, getString(R.string.enterpassword));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sends Facebook's standard registration-complete event name; it is called only from the
     * success branch of eaRegister.
     */
    public void logCompletedRegistrationEvent() {
        AppEventsLogger logger = AppEventsLogger.newLogger(this);
        logger.logEvent("fb_mobile_complete_registration");
    }

    void eaRegister(){
        String str = WebAPI.emailRegisterPrepare(EA, password);

        WebAPI.requestEmailRegister(str,new CallebexWebAPI.CallebexCallback() {
            @Override
            public void onSuccess(String result) {

                try {
                    // Dismissing before parsing means the dialog closes even when the reply cannot
                    // be parsed and the catch below only logs.
                    if(loading_Dialog != null)
                        loading_Dialog.dismiss();
                    JSONObject json = ResponseTool.responseToJson(result);
                    LogTool.logerror("eaRegister response", json.toString());
                    // Code 0 means success; any other value falls through to the server's "info"
                    // message.
                    if (json.getInt("code") == 0) {
                        Map<String, Object> eventValue0 = new HashMap<String, Object>();
                        eventValue0.put("af_content_id", BaseInfo.uid);
                        AppsFlyerLib.getInstance().trackEvent(getApplicationContext(), "af_complete_registration", eventValue0);
                        logCompletedRegistrationEvent();

                        // A reply without data.message throws here, after both analytics events
                        // are already sent, so the catch logs it and no toast or navigation
                        // follows.
                        JSONObject json_data = json.getJSONObject("data");
                        BaseInfo.RegisterMsg = json_data.getString("message");

                        Toast.makeText(BaseInfo.app_ctx, "注册成功请登录", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(RegisterEAActivity2.this, LoginEAActivity.class);
                        startActivity(intent);
                        // Runs after startActivity so the login screen is already launched while
                        // the registration screens are closed.
                        AppManager.finishAllActivity();
                    }else {
                        // A missing "info" field also throws and ends in the log only, leaving the
                        // user on this screen with no message.
                        String info = json.getString("info");
                        SnackBarTool.showSnack(snackbar_layout, info);
                    }
                }catch (Exception e){
                    LogTool.logException("error",e);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback){
                // Transport failures only close the dialog and show a generic network toast; the
                // typed password stays in the field for a retry.
                if(loading_Dialog != null)
                    loading_Dialog.dismiss();
                Toast.makeText(RegisterEAActivity2.this, getString(R.string.network_anomaly), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Volley-style success handler with the same code-0 check as eaRegister's callback, but it
     * sends no Facebook event and does not close other activities. It dismisses the dialog without
     * a null check.
     */
    Response.Listener<String> listener = new Response.Listener<String>(){
        @Override
        public void onResponse(String response) {
            try {
                loading_Dialog.dismiss();
                JSONObject json = ResponseTool.responseToJson(response);
                LogTool.logerror("eaRegister response", json.toString());
                if (json.getInt("code") == 0) {
                    Map<String, Object> eventValue0 = new HashMap<String, Object>();
                    eventValue0.put("af_content_id", BaseInfo.uid);
                    AppsFlyerLib.getInstance().trackEvent(getApplicationContext(), "af_complete_registration", eventValue0);

                    JSONObject json_data = json.getJSONObject("data");
                    BaseInfo.RegisterMsg = json_data.getString("message");

                    Toast.makeText(BaseInfo.app_ctx, "注册成功请登录", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(RegisterEAActivity2.this, LoginEAActivity.class);
                    startActivity(intent);
                }else {
                    String info = json.getString("info");
                    SnackBarTool.showSnack(snackbar_layout, info);
                }
            }catch (Exception e){
                LogTool.logException("error",e);
            }
        }
    };

    /**
     * Volley-style error handler mirroring onError: it closes the dialog and shows the
     * network-anomaly toast.
     */
    Response.ErrorListener errorListener = new Response.ErrorListener(){
        @Override
        public void onErrorResponse(VolleyError error) {
            loading_Dialog.dismiss();
            Toast.makeText(RegisterEAActivity2.this, getString(R.string.network_anomaly), Toast.LENGTH_SHORT).show();
        }
    };
}
