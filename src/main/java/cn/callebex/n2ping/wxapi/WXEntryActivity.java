package cn.callebex.n2ping.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import cn.callebex.n2ping.BaseClass.BaseActivity;
import cn.callebex.n2ping.BaseClass.BaseInfo;
import cn.callebex.n2ping.BaseClass.OrderInfoUtil2_0;
import cn.callebex.n2ping.Tools.ResponseTool;
import cn.callebex.n2ping.WebAPI.WebAPI;
import cn.callebex.n2ping.util.CallebexDebug;
import cn.callebex.n2ping.util.CallebexWebAPI;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * WeChat's auth-result activity: WeChat starts it with the SendAuth answer to BaseInfo.loginWechat.
 * The auth code goes to the server, which turns it into the WeChat user; it then either links WeChat to the
 * current account (BindAccountActivity open) or signs in through the union login.
 */
public class WXEntryActivity extends BaseActivity implements IWXAPIEventHandler {

    public static CallebexDebug m_callebexDebug = CallebexDebug.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BaseInfo.app_wx_api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        BaseInfo.app_wx_api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        // The waiting dialog loginWechat opened belongs to the screen that asked.
        if (BaseInfo.app_loading_Dialog != null) {
            BaseInfo.app_loading_Dialog.dismiss();
            BaseInfo.app_loading_Dialog = null;
        }
        if (resp.getType() != ConstantsAPI.COMMAND_SENDAUTH) {
            finish();
            return;
        }
        if (resp.errCode != BaseResp.ErrCode.ERR_OK) {
            Toast.makeText(this, resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL ? "授权取消" : "授权失败", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        m_callebexDebug.saveLog("****************wechat code received");
        // WeChat's answer is only a code: it goes to the server as the access token, and the server
        // turns it into the WeChat user.
        BaseInfo.access_token = ((SendAuth.Resp) resp).code;
        BaseInfo.identity = null;
        BaseInfo.headimgurl = null;
        BaseInfo.nickname = null;
        BaseInfo.provider = "wechat";
        if (BaseInfo.isBindAccount) {
            requestLinkWechat();
        } else {
            // requestUnionLogin navigates from OrderInfoUtil2_0.m_act and shows its dialog on m_ali_act.
            OrderInfoUtil2_0.m_act = this;
            BaseInfo.m_ali_act = this;
            BaseInfo.saveToSharePre();
            BaseInfo.requestUnionLogin();
        }
    }

    void requestLinkWechat() {
        String str = WebAPI.LinkSnsPrepare(BaseInfo.access_token, BaseInfo.headimgurl, BaseInfo.identity, "wechat", BaseInfo.nickname, Integer.parseInt(BaseInfo.uid));
        WebAPI.RequestLinkSns(str, new CallebexWebAPI.CallebexCallback() {
            @Override
            public void onSuccess(String result) {
                JSONObject obj = ResponseTool.responseToJson(result);
                try {
                    Intent intent = new Intent("BindAccount");
                    if (obj.getInt("code") == 0) {
                        intent.putExtra("state", true);
                    } else {
                        intent.putExtra("state", false);
                        intent.putExtra("error", obj.getString("info"));
                    }
                    BaseInfo.app_ctx.sendBroadcast(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                finish();
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                Intent intent = new Intent("BindAccount");
                intent.putExtra("state", false);
                BaseInfo.app_ctx.sendBroadcast(intent);
                finish();
            }
        });
    }
}
