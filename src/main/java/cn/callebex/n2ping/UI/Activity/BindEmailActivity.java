/*
 * Binds an email address to the signed-in user in up to two rounds. A text watcher checks the
 * account field as the user types and fades a check icon in or out. The confirm button first sends
 * the address with an empty password through request_bind_email. If the server answers
 * require_password 1, the hidden password row is revealed and isSeedPassword switches the button
 * to a second round, which validates the password and calls request_bind_email_seed_password. Both
 * request callbacks dismiss the shared loading dialog held in BaseInfo.app_loading_Dialog and, on
 * success, broadcast "BindAccount" with state true before closing the screen.
 */
package cn.callebex.n2ping.UI.Activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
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
import cn.callebex.n2ping.Tools.ResponseTool;
import cn.callebex.n2ping.WebAPI.WebAPI;
import cn.callebex.n2ping.util.CallebexWebAPI;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class BindEmailActivity extends BaseActivity implements View.OnClickListener{

    EditText et_account,et_password;
    RelativeLayout rl_password;
    TextView tv_account_judge,tv_password_display,tv_password_display_help;
    /**
     * Values sent to the server; password stays the empty string from initData until the second
     * round reads it from et_password.
     */
    String account,password;
    Button bt_confirm;
    Context context;
    /**
     * Selects the confirm round: false sends only the email, true sends email plus password; it
     * becomes true only when the server asks for a password and is never reset afterwards.
     */
    Boolean isSeedPassword;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_email);
        // initView must run first because initData attaches listeners to the views it looks up.
        initView();
        initData();
    }

    void initData(){
        bt_confirm.setOnClickListener(this);
        tv_password_display.setOnClickListener(this);
        tv_password_display_help.setOnClickListener(this);
        account = et_account.getText().toString();
        password = "";
        context = this;
        isSeedPassword=false;
    }

    void initView(){

        et_account = (EditText) findViewById(R.id.et_account);
        et_account.addTextChangedListener(account_watcher);
        et_password = (EditText) findViewById(R.id.et_password);

        rl_password = (RelativeLayout) findViewById(R.id.rl_password);
        // INVISIBLE hides the password row while keeping its space in the layout, until the server
        // requires a password.
        rl_password.setVisibility(View.INVISIBLE);

        tv_account_judge = (TextView) findViewById(R.id.tv_account_judge);

        tv_password_display = (TextView) findViewById(R.id.tv_password_display);
        // The toggle starts on the open image, which onClick reads as meaning the password is
        // currently masked.
        tv_password_display.setBackground(getResources().getDrawable(R.mipmap.open));

        tv_password_display_help = (TextView) findViewById(R.id.tv_password_display_help);

        bt_confirm = (Button) findViewById(R.id.bt_confirm);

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
            // On every edit the judge image is reapplied and set fully opaque for a valid address
            // or fully transparent otherwise, so the icon's space never changes.
            account = s.toString();
            Drawable drawable = getResources().getDrawable(	R.mipmap.judge);
            tv_account_judge.setBackground(drawable);
            if(judge_format(account)){
                tv_account_judge.getBackground().setAlpha(255);
            }else{
                tv_account_judge.getBackground().setAlpha(0);
            }
        }
    };

    private boolean judge_format(String email) {
        boolean emailFlag=false;
        if(email!=null && !"".equals(email))
        {
            //java中正则表达式Pattern编译后代表一个正则表达式
            Pattern p =
                    Pattern.compile("\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*");
            //匹配器，对要匹配的字符串进行解释，验证
            Matcher m = p.matcher(email);
            emailFlag = m.matches();
        }
        return emailFlag;

    }

    // A password must be neither digits only nor letters only
    private static boolean ispsd(String psd) {
        // An empty string matches neither pattern and returns true, so callers must enforce length
        // separately; "abc123" and "abc_" pass, "123456" and "abcdef" fail.
        Pattern p1 = Pattern.compile("^[0-9]+$");
        Pattern p2 = Pattern.compile("^[A-Za-z]+$");
        Matcher m1 = p1.matcher(psd);
        Matcher m2 = p2.matcher(psd);
        return !m1.matches() && !m2.matches();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_password_display:
            case R.id.tv_password_display_help:
                Drawable drawableclose = getResources().getDrawable(R.mipmap.close);
                Drawable drawableopen = getResources().getDrawable(R.mipmap.open);
                Drawable drawable = tv_password_display.getBackground();
                // Compares constant states with a freshly loaded open image to learn the current
                // mode: open means masked, so the click swaps to close and shows plain text; any
                // other state reverts to open and masks again.
                if (drawable.getConstantState().equals(drawableopen.getConstantState())) {
                    tv_password_display.setBackground(drawableclose);
                    et_password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    tv_password_display.setBackground(drawableopen);
                    et_password.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                break;
            case R.id.bt_confirm:
                account = et_account.getText().toString();
                // First round: only the email format is checked, and the request carries an empty
                // password.
                if(!isSeedPassword){
                    if (judge_format(account)){
                        request_bind_email();
                        // Each callback dismisses whatever dialog BaseInfo.app_loading_Dialog
                        // holds at that moment and sets it to null.
                        BaseInfo.app_loading_Dialog = new LoadingDialogActivity(this);
                        BaseInfo.app_loading_Dialog.show();
                    }else{
                        Toast.makeText(context, "邮箱格式错误", Toast.LENGTH_SHORT).show();
                    }
                } else{
                    password = et_password.getText().toString();
                    // Accepts 6 to 20 characters inclusive that are not purely digits or purely
                    // letters: "abc12" fails on length, "abcdefg" fails ispsd, "abc123" passes.
                    if (!(ispsd(password) && password.length()>=6 && password.length()<=20)){
                        Toast.makeText(context, getString(R.string.password_format), Toast.LENGTH_SHORT).show();
                    } else{
                        request_bind_email_seed_password();
                        BaseInfo.app_loading_Dialog = new LoadingDialogActivity(this);
                        BaseInfo.app_loading_Dialog.show();
                    }
                }
            default:
                break;
        }
    }


    void request_bind_email_seed_password() {
        // BaseInfo.uid must hold a decimal integer; Integer.parseInt throws NumberFormatException
        // otherwise.
        String str = WebAPI.BindEmailPrepare(Integer.parseInt(BaseInfo.uid), account, password);
        WebAPI.RequestBindEmail(str, new CallebexWebAPI.CallebexCallback() {
            @Override
            public void onSuccess(String result) {
                //关闭进度条
                if (BaseInfo.app_loading_Dialog != null) {
                    BaseInfo.app_loading_Dialog.dismiss();
                    BaseInfo.app_loading_Dialog = null;
                }
                JSONObject obj = ResponseTool.responseToJson(result);
                try {
                    if (obj.getInt("code") == 0) {

                        // In this round only require_password 2 counts as bound; code 0 with any
                        // other value is reported as a failure and the screen stays open for
                        // another try.
                        if(obj.getJSONObject("data").getInt("require_password")==2){
                            Toast.makeText(context, "绑定成功", Toast.LENGTH_SHORT).show();
                            // Sends an app-wide broadcast with action BindAccount and state true
                            // for receivers elsewhere, then finish closes this screen.
                            Intent intent = new Intent("BindAccount");
                            intent.putExtra("state", true);
                            sendBroadcast(intent);
                            finish();
                        } else{
                            Toast.makeText(context,"绑定失败，请重试", Toast.LENGTH_SHORT).show();
                        }

                    } else {
                        String info = obj.getString("info");
                        Toast.makeText(context, info, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // A missing or mistyped code, data or require_password field lands here, and
                    // the exception text is shown to the user.
                    e.printStackTrace();
                    Toast.makeText(context, e.toString(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                //关闭进度条
                if (BaseInfo.app_loading_Dialog != null) {
                    BaseInfo.app_loading_Dialog.dismiss();
                    BaseInfo.app_loading_Dialog = null;
                }
                Toast.makeText(context,"网络异常", Toast.LENGTH_SHORT).show();

            }

        });

    }

    void request_bind_email() {
        // Password is always the empty string here, since only the second-round branch assigns it
        // and that branch never calls this method.
        String str = WebAPI.BindEmailPrepare(Integer.parseInt(BaseInfo.uid), account,password);
        WebAPI.RequestBindEmail(str, new CallebexWebAPI.CallebexCallback() {
            @Override
            public void onSuccess(String result) {
                //关闭进度条
                if (BaseInfo.app_loading_Dialog != null) {
                    BaseInfo.app_loading_Dialog.dismiss();
                    BaseInfo.app_loading_Dialog = null;
                }
                JSONObject obj = ResponseTool.responseToJson(result);
                try {
                    if (obj.getInt("code") == 0) {
                        int require_password = obj.getJSONObject("data").getInt("require_password");
                        // require_password 1 means the server wants a password: reveal the row and
                        // set isSeedPassword so the next confirm takes the second round; any other
                        // value is treated as a completed bind.
                        if (require_password==1) {
                            rl_password.setVisibility(View.VISIBLE);
                            Toast.makeText(context, "请输入密码", Toast.LENGTH_SHORT).show();
                            isSeedPassword = true;
                        } else {
                            Toast.makeText(context, "绑定成功", Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent("BindAccount");
                            intent.putExtra("state", true);
                            sendBroadcast(intent);
                            finish();
                        }

                    } else {
                        // A non-zero code shows the server's info text unchanged.
                        String info = obj.getString("info");
                        Toast.makeText(context, info, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    Toast.makeText(context, e.toString(), Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                //关闭进度条
                if (BaseInfo.app_loading_Dialog != null) {
                    BaseInfo.app_loading_Dialog.dismiss();
                    BaseInfo.app_loading_Dialog = null;
                }
                Toast.makeText(context,"网络异常", Toast.LENGTH_SHORT).show();

            }

        });
        
    }
}
