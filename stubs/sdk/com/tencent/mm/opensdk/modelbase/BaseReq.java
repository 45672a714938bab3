// Stand-in for the WeChat Open SDK's modelbase.BaseReq: a request the app hands to WeChat.
package com.tencent.mm.opensdk.modelbase;

import android.os.Bundle;

public abstract class BaseReq {
    public String transaction;
    public String openId;

    public abstract int getType();

    public void toBundle(Bundle b) {
        b.putInt("_wxapi_command_type", getType());
        b.putString("_wxapi_basereq_transaction", transaction);
        b.putString("_wxapi_basereq_openid", openId);
    }

    public void fromBundle(Bundle b) {
        transaction = b.getString("_wxapi_basereq_transaction");
        openId = b.getString("_wxapi_basereq_openid");
    }

    public boolean checkArgs() {
        return true;
    }
}
