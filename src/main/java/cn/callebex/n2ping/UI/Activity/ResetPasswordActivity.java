/*
 * Collects a phone number, shows a tick while the number has a valid shape, and asks the server to
 * send a password-reset verification code to it. The confirm button stores the number in pn and
 * calls sendCode. On a reply with code 0 the activity opens ResetPNActivity with the number and
 * the current area code; otherwise it shows the server's info text in a snackbar. The area code
 * starts as 86 and is replaced whenever a local broadcast with action
 * cn.callebex.n2ping.select.area arrives. The receiver for that broadcast is registered in
 * onCreate and removed in onDestroy.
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
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One onClick switch handles clicks for both the country-code label and the confirm button.
 */
public class ResetPasswordActivity extends BaseActivity implements View.OnClickListener{
    Button BT_confirm;
    EditText ET_PN;
    TextView TV_PN_judge;

    String pn;
    TextView TV_countryCode;
    String mContryName, mAreaCode;
    BroadcastReceiver mReceiver;
    /**
     * Holds the most recently created instance; it is set in onCreate.
     */
    public static ResetPasswordActivity ResetPasswordActivity_instance;
    LoadingDialogActivity loading_Dialog;
    CoordinatorLayout snackbar_layout;
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resetpassword);
        ResetPasswordActivity_instance=this;
        initView();
        initData();
        TV_countryCode.setOnClickListener(this);
        BT_confirm.setOnClickListener(this);
        registerDistrictReceiver();
    }

    @Override
    protected void onDestroy() {
        // Unregistering here pairs with the registration in onCreate, so the receiver does not
        // outlive the activity.
        unregisterDistrictReceiver();
        // A newer instance may already have replaced the reference, and clearing it then would
        // drop the live one.
        if (ResetPasswordActivity_instance == this) {
            ResetPasswordActivity_instance = null;
        }
        super.onDestroy();
    }

    private void initData() {
        // This default area code is used by sendCode until a country broadcast replaces it; the
        // broadcast stores its value with a leading +.
        mAreaCode = "86";
        // Makes the shared request queue when none exists yet.
        if (BaseInfo.app_requestQueue == null) {
            BaseInfo.app_requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
    }
    private void initView() {
        BT_confirm=(Button) findViewById(R.id.bt_reset_confirm);
        ET_PN=(EditText)findViewById(R.id.ed_reset_ph);
        TV_PN_judge=(TextView)findViewById(R.id.tv_reset_ph_judge);
        ET_PN.addTextChangedListener(textWatcher);
        TV_countryCode = (TextView) findViewById(R.id.tv_reset_country_code);
        snackbar_layout=(CoordinatorLayout)findViewById(R.id.reset_container);
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_reset_confirm:
                // Only an empty field blocks the request. The format tick is not required, so a
                // number that fails judge_format is still sent.
                if(ET_PN.getText().length()>0){
                    pn=ET_PN.getText().toString();
                    sendCode();
                    // The dialog stays up while the request is in flight, and both callbacks
                    // dismiss it.
                    loading_Dialog=new LoadingDialogActivity(this);
                    loading_Dialog.show();
                }
                else{
                    SnackBarTool.showSnack(snackbar_layout,getString(R.string.input_pn));
                }
                break;
            case R.id.tv_reset_country_code:
                // No result is awaited here. The area code changes only when the local broadcast
                // handled in registerDistrictReceiver arrives.
                Intent intent0 = new Intent(this, CountryCodeActivity.class);
                startActivity(intent0);
                break;
            default:
                break;
        }

    }
    /**
     * Builds the request body with WebAPI.verifyCodePrepare from mAreaCode, pn and the
     * RESET_PASSWORD purpose, then sends it. Both outcomes close the loading dialog before doing
     * anything else.
     */
    void sendCode(){
        String str=WebAPI.verifyCodePrepare(mAreaCode,pn,"RESET_PASSWORD");
        WebAPI.requestVerifyCode(str, new CallebexWebAPI.CallebexCallback() {
            @Override
            public void onSuccess(String result) {
                if (loading_Dialog != null) {
                    loading_Dialog.dismiss();
                }
                //将返回的json字符串转换成json格式
                JSONObject obj = ResponseTool.responseToJson(result);
                // The parsed reply is logged in full before its code is checked.
                LogTool.logerror("msg",obj.toString());
                try {
                    // Code 0 means the code was sent. The next screen receives PN and COUNTRY_CODE
                    // so it works with the same number and area code.
                    if (obj.getInt("code") == 0) {
                        SnackBarTool.showSnack(snackbar_layout,getString(R.string.send_code));
                        Intent intent = new Intent(ResetPasswordActivity.this, ResetPNActivity.class);
                        intent.putExtra("PN", pn);
                        intent.putExtra("COUNTRY_CODE", mAreaCode);
                        startActivity(intent);

                    } else {
                        //错误提示
                        String info = obj.getString("info");
                        SnackBarTool.showSnack(snackbar_layout,info);
                    }
                } catch (JSONException e) {
                    // A reply with no code, or with no info on failure, lands here and is only
                    // logged; the dialog is already gone and the user sees no message.
                    LogTool.logException("VerofycodeRequest",e);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                if (loading_Dialog != null) {
                    loading_Dialog.dismiss();
                }
                // A transport failure shows the generic send-failure notice rather than a server
                // message.
                SnackBarTool.showSnack(snackbar_layout,getString(R.string.send_failure));
            }
        });

    }
    //输入的手机号码监听器
    TextWatcher textWatcher = new TextWatcher() {
        private CharSequence temp;
        private int editStart;
        private int editEnd;
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Keeps the latest text so that afterTextChanged validates the whole current content.
            temp = s;
        }
        @Override
        public void afterTextChanged(Editable s) {
            editStart = ET_PN.getSelectionStart();
            editEnd = ET_PN.getSelectionEnd();
//  修改判定对号的背景色
            Drawable drawable = getResources().getDrawable(R.mipmap.judge);
            // The tick drawable is reloaded and set on every edit. Whether it shows is then
            // controlled by alpha alone, 255 shown and 0 hidden, so the view keeps its space.
            TV_PN_judge.setBackground(drawable);
            if (judge_format(temp.toString())) {
//      判断电话号码的合法性，并对TV修改透明度
                TV_PN_judge.getBackground().setAlpha(255);//显示对号
            } else {
                TV_PN_judge.getBackground().setAlpha(0);//透明
            }
        }
        // With +86 shown, 13812345678 passes, while 12812345678 or any length other than 11 fails,
        // because matches requires the whole string to fit. For other codes only length counts, so
        // 123456 passes and 12345 fails. The label is read at check time, so a country change
        // re-checks nothing until the next edit.
        private boolean judge_format(String mobiles) {
            boolean flag = false;
            if (TV_countryCode.getText().toString().equals("+86")) {
                //                中国大陆判断方法:
                String telRegex = "[1][34578]\\d{9}";//"[1]"代表第1位为数字1，"[34578]"代表第二位可以为3、4、5、7、8中的一个，"\\d{9}"代表后面是可以是0～9的数字，有9位。
                if (TextUtils.isEmpty(mobiles))
                    flag = false;
                else
                    flag = mobiles.matches(telRegex);
            } else {
//                其它国家：长度大于5即可
                flag = (mobiles.length() > 5);
            }
            return flag;
        }

    };
    //监听国家代码，初始为中国大陆（中文名）86（区号）
    private void registerDistrictReceiver() {

        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the area-selection action is handled. The code extra gets a + prefix and is
                // shown in TV_countryCode, which judge_format compares against +86; the name is
                // kept in mContryName.
                if ("cn.callebex.n2ping.select.area".equals(intent.getAction())) {
                    mAreaCode = "+" + intent.getStringExtra("code");
                    mContryName = intent.getStringExtra("name");

                    TV_countryCode.setText(mAreaCode);
                }
            }
        };

        IntentFilter filter = new IntentFilter("cn.callebex.n2ping.select.area");
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mReceiver, filter);
    }
    private void unregisterDistrictReceiver() {
        // mReceiver is null only if registration never ran, and unregistering is skipped then.
        if (mReceiver != null) {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mReceiver);
        }
    }
    /**
     * Volley counterpart of sendCode's onError: it dismisses the dialog and shows the send-failure
     * notice.
     */
    Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            loading_Dialog.dismiss();
            SnackBarTool.showSnack(snackbar_layout,getString(R.string.send_failure));
        }
    };
    /**
     * Volley counterpart of sendCode's onSuccess. It has the same code 0 branch to ResetPNActivity
     * and the same info fallback.
     */
    Response.Listener listener_VerifyCode = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            loading_Dialog.dismiss();
            JSONObject obj = ResponseTool.responseToJson(response);
            LogTool.logerror("msg",obj.toString());
            try {
                if (obj.getInt("code") == 0) {
                    SnackBarTool.showSnack(snackbar_layout,getString(R.string.send_code));
                    Intent intent = new Intent(ResetPasswordActivity.this, ResetPNActivity.class);
                    intent.putExtra("PN", pn);
                    intent.putExtra("COUNTRY_CODE",mAreaCode);
                    startActivity(intent);

                } else {
                    //错误提示
                    String info = obj.getString("info");
                    SnackBarTool.showSnack(snackbar_layout,info);
                }
            } catch (JSONException e) {
                LogTool.logException("VerofycodeRequest",e);
            }
        }
    };
}
