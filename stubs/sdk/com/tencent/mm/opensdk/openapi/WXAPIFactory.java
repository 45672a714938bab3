// Stand-in for the WeChat Open SDK's openapi.WXAPIFactory and the WeChat app behind IWXAPI. There is no WeChat
// app here: this stand-in plays it for one WeChat user; it counts as installed when a package com.tencent.mm is.
// A sign-in request (SendAuth.Req) is confirmed by that user and answered, as WeChat does, by starting the app's
// <package>.wxapi.WXEntryActivity with a SendAuth.Resp carrying the fixed auth code STAND_IN_CODE (the API
// stand-in turns that code into the user's identity), or ERR_USER_CANCEL when standInCancel is set. A WeChat Pay
// order (PayReq) is never paid: the answer to <package>.wxapi.WXPayEntryActivity is a PayResp with ERR_USER_CANCEL.
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

public class WXAPIFactory {
    /** The auth code the stand-in WeChat user's sign-in yields. */
    public static final String STAND_IN_CODE = "wechat-code-oStandInWeChatUser01";
    /** When set, the stand-in WeChat user cancels the sign-in. */
    public static boolean standInCancel = false;

    public static IWXAPI createWXAPI(Context context, String appId) {
        return createWXAPI(context, appId, true);
    }

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new StandInWXAPI(context.getApplicationContext() != null ? context.getApplicationContext() : context, appId);
    }

    static final class StandInWXAPI implements IWXAPI {
        private final Context ctx;
        private String appId;

        StandInWXAPI(Context ctx, String appId) {
            this.ctx = ctx;
            this.appId = appId;
        }

        @Override
        public boolean registerApp(String appId) {
            this.appId = appId;
            return true;
        }

        @Override
        public boolean isWXAppInstalled() {
            try {
                ctx.getPackageManager().getPackageInfo("com.tencent.mm", 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }

        @Override
        public boolean isWXAppSupportAPI() {
            return true;
        }

        @Override
        public boolean sendReq(BaseReq req) {
            if (appId == null || req == null || !req.checkArgs()) {
                return false;
            }
            BaseResp resp;
            String entry;
            if (req instanceof SendAuth.Req) {
                SendAuth.Resp r = new SendAuth.Resp();
                r.state = ((SendAuth.Req) req).state;
                if (standInCancel) {
                    r.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
                } else {
                    r.errCode = BaseResp.ErrCode.ERR_OK;
                    r.code = STAND_IN_CODE;
                    r.lang = "zh_CN";
                    r.country = "CN";
                }
                resp = r;
                entry = ".wxapi.WXEntryActivity";
            } else if (req instanceof PayReq) {
                PayResp r = new PayResp();
                r.prepayId = ((PayReq) req).prepayId;
                r.extData = ((PayReq) req).extData;
                r.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
                resp = r;
                entry = ".wxapi.WXPayEntryActivity";
            } else {
                return false;
            }
            resp.transaction = req.transaction;
            Bundle b = new Bundle();
            resp.toBundle(b);
            Intent intent = new Intent();
            intent.setClassName(ctx.getPackageName(), ctx.getPackageName() + entry);
            intent.putExtras(b);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
            return true;
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            if (intent == null || intent.getExtras() == null || handler == null) {
                return false;
            }
            Bundle b = intent.getExtras();
            switch (b.getInt("_wxapi_command_type", 0)) {
                case ConstantsAPI.COMMAND_SENDAUTH:
                    handler.onResp(new SendAuth.Resp(b));
                    return true;
                case ConstantsAPI.COMMAND_PAY_BY_WX:
                    handler.onResp(new PayResp(b));
                    return true;
                default:
                    return false;
            }
        }
    }
}
