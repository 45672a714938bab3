/*
 * Shows which sign-in channels (phone, email, WeChat, QQ, Weibo) are linked to the current user
 * and starts linking for those that are not. On creation it looks up the buttons, wires them, asks
 * the server for the linked_sns flags and registers a receiver for "BindAccount" broadcasts. Each
 * successful server reply stores the flags in the int fields and reruns initData to relabel and
 * disable linked buttons. QQ and Weibo logins return through onActivityResult, and both a success
 * broadcast and any activity result trigger a fresh server query. The shared
 * BaseInfo.app_loading_Dialog is dismissed when replies arrive, broadcasts come in or the screen
 * resumes.
 */
package cn.callebex.n2ping.UI.Activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import cn.callebex.n2ping.BaseClass.BaseActivity;
import cn.callebex.n2ping.BaseClass.BaseInfo;
import cn.callebex.n2ping.R;
import cn.callebex.n2ping.Tools.ResponseTool;
import cn.callebex.n2ping.WebAPI.WebAPI;
import cn.callebex.n2ping.util.CallebexWebAPI;
import cn.callebex.n2ping.util.QQUiListener;
import cn.callebex.n2ping.util.SelfWbAuthListener;

import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.tencent.tauth.Tencent;

import org.json.JSONException;
import org.json.JSONObject;

public class BindAccountActivity extends BaseActivity implements View.OnClickListener{
    Context context;
    Button bt_bind_phone;
    Button bt_bind_email;
    Button bt_bind_wechat;
    Button bt_bind_qq;
    Button bt_bind_weibo;
    private BindAccountReceiver receiver;
    /**
     * Kept as a field so onActivityResult can hand the QQ login result to the same listener that
     * started the login.
     */
    private QQUiListener mIUiListener;
    /**
     * Null until the Weibo button is pressed; onActivityResult checks for null before forwarding
     * results to it.
     */
    private SsoHandler mSsoHandler;
    /**
     * Link flags copied from the server's linked_sns object; only the value 1 marks a channel as
     * linked, and the initial 0 leaves every button enabled.
     */
    int phoneLinked=0;
    int mailLinked=0;
    int weiboLinked=0;
    int qqLinked=0;
    int wechatLinked=0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_account);
        context=this;
        initView();
        initData();
        requestLinkedSns();
        BaseInfo.isBindAccount=true;
        // The receiver is registered here and unregistered in onDestroy, so "BindAccount"
        // broadcasts reach this screen only while it exists.
        receiver=new BindAccountReceiver();
        IntentFilter filter=new IntentFilter();
        filter.addAction("BindAccount");
        registerReceiver(receiver,filter);
    }

    @Override
    protected void onDestroy() {
        BaseInfo.isBindAccount=false;
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    /**
     * BaseInfo.uid must hold a numeric string, since it is parsed with Integer.parseInt before the
     * request is built.
     */
    void requestLinkedSns(){
        String str= WebAPI.LinkedSnsPrepare(Integer.parseInt(BaseInfo.uid));
        WebAPI.RequestLinkedSns(str, new CallebexWebAPI.CallebexCallback() {
            @Override
            public void onSuccess(String result) {
                if (BaseInfo.app_loading_Dialog != null) {
                    BaseInfo.app_loading_Dialog.dismiss();
                }

                JSONObject obj= ResponseTool.responseToJson(result);
                try {
                    int code=obj.getInt("code");
                    // Only code 0 updates the flags. A missing key throws at that key, so earlier
                    // fields keep their new values: if "qq" were absent, phone, mail and weibo
                    // would be set, qq and wechat not, and initData would not rerun.
                    if(code==0){
                        JSONObject data=obj.getJSONObject("data");
                        JSONObject sns=data.getJSONObject("linked_sns");
                        phoneLinked=sns.getInt("phone");
                        mailLinked=sns.getInt("mail");
                        weiboLinked=sns.getInt("weibo");
                        qqLinked=sns.getInt("qq");
                        wechatLinked=sns.getInt("wechat");
                        // initData only disables buttons whose flag is 1 and never re-enables any,
                        // so repeated refreshes can only add bound buttons.
                        initData();
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                }

            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                super.onError(ex, isOnCallback);
                if (BaseInfo.app_loading_Dialog != null) {
                    BaseInfo.app_loading_Dialog.dismiss();
                }
                Toast.makeText(context,"网络异常",Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Runs once from onCreate with all flags at 0, then again after each successful server reply;
     * each button whose flag is 1 gets the bound label and is disabled.
     */
    void initData(){
        bt_bind_phone.setOnClickListener(this);
        bt_bind_email.setOnClickListener(this);
        bt_bind_wechat.setOnClickListener(this);
        bt_bind_qq.setOnClickListener(this);
        bt_bind_weibo.setOnClickListener(this);
        getIntent();
        if(phoneLinked==1){
            bt_bind_phone.setText("已绑定");
            bt_bind_phone.setEnabled(false);
        }
        if(mailLinked==1){
            bt_bind_email.setText("已绑定");
            bt_bind_email.setEnabled(false);
        }
        if(weiboLinked==1){
            bt_bind_weibo.setText("已绑定");
            bt_bind_weibo.setEnabled(false);
        }
        if(qqLinked==1){
            bt_bind_qq.setText("已绑定");
            bt_bind_qq.setEnabled(false);
        }
        if(wechatLinked==1){
            bt_bind_wechat.setText("已绑定");
            bt_bind_wechat.setEnabled(false);
        }

    }

    /**
     * Must run before initData, which dereferences every one of these buttons.
     */
    void initView(){
        bt_bind_phone=(Button)findViewById(R.id.bt_phone);
        bt_bind_email=(Button)findViewById(R.id.bt_email);
        bt_bind_wechat=(Button)findViewById(R.id.bt_wechat);
        bt_bind_qq=(Button)findViewById(R.id.bt_qq);
        bt_bind_weibo=(Button)findViewById(R.id.bt_weibo);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 11101: QQ login request code
        if(requestCode== 11101){
            Tencent.onActivityResultData(requestCode, resultCode, data,mIUiListener);
        }else {
            // Any other request code goes to the Weibo SSO handler, if the Weibo button has
            // created one.
            if (mSsoHandler != null){
                mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
            }
        }
        // Refreshes the flags after every activity result, whatever the request code or outcome.
        requestLinkedSns();
    }

    @Override
    public void onClick(View v) {
        // Phone and email open their own binding screens; WeChat, QQ and Weibo start a third-party
        // login instead.
        switch (v.getId()){
            case R.id.bt_phone:
                Intent ph_intent = new Intent(this,BindPhoneActivity.class);
                startActivity(ph_intent);
                break;
            case R.id.bt_email:
                Intent ea_intent = new Intent(this,BindEmailActivity.class);
                startActivity(ea_intent);
                break;
            case R.id.bt_wechat:
                BaseInfo.loginWechat(this);
                break;
            case R.id.bt_qq:
                mIUiListener = new QQUiListener(this);
                QQUiListener.mTencent.login(this, "all", mIUiListener);
                // Stored in the shared BaseInfo field so the server callbacks, the receiver and
                // onResume can all dismiss it.
                BaseInfo.app_loading_Dialog = new LoadingDialogActivity(this);
                BaseInfo.app_loading_Dialog.show();
                break;
            case R.id.bt_weibo:
                mSsoHandler = new SsoHandler(BindAccountActivity.this);
                mSsoHandler.authorize(new SelfWbAuthListener(this));
                BaseInfo.app_loading_Dialog = new LoadingDialogActivity(this);
                BaseInfo.app_loading_Dialog.show();
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning to this screen closes any loading dialog still showing, such as one opened
        // before leaving for a QQ or Weibo login.
        if (BaseInfo.app_loading_Dialog != null) {
            BaseInfo.app_loading_Dialog.dismiss();
        }
    }

    /**
     * An extra "state" of true refreshes the flags and shows a success toast; false or absent
     * shows the "error" string extra instead.
     */
    public class BindAccountReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            if (BaseInfo.app_loading_Dialog != null) {
                BaseInfo.app_loading_Dialog.dismiss();
            }
            Boolean state=intent.getBooleanExtra("state",false);
            if(state){
                requestLinkedSns();
                Toast.makeText(context,"绑定成功",Toast.LENGTH_SHORT).show();
            }else {
                String error=intent.getStringExtra("error");
                Toast.makeText(context,error,Toast.LENGTH_SHORT).show();
            }
        }
    }
}
