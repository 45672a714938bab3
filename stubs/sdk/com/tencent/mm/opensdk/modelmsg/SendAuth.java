// Stand-in for the WeChat Open SDK's modelmsg.SendAuth: the sign-in request (scope, state) and its answer (code).
package com.tencent.mm.opensdk.modelmsg;

import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;

public final class SendAuth {
    private SendAuth() {
    }

    public static class Req extends BaseReq {
        public String scope;
        public String state;

        public Req() {
        }

        public Req(Bundle b) {
            fromBundle(b);
        }

        @Override
        public int getType() {
            return ConstantsAPI.COMMAND_SENDAUTH;
        }

        @Override
        public void toBundle(Bundle b) {
            super.toBundle(b);
            b.putString("_wxapi_sendauth_req_scope", scope);
            b.putString("_wxapi_sendauth_req_state", state);
        }

        @Override
        public void fromBundle(Bundle b) {
            super.fromBundle(b);
            scope = b.getString("_wxapi_sendauth_req_scope");
            state = b.getString("_wxapi_sendauth_req_state");
        }

        /**
         * Checks only that scope is non-empty; the SDK also rejects a scope or state longer than
         * 1024 characters.
         */
        @Override
        public boolean checkArgs() {
            return scope != null && scope.length() > 0;
        }
    }

    public static class Resp extends BaseResp {
        public String code;
        public String state;
        public String url;
        public String lang;
        public String country;

        public Resp() {
        }

        public Resp(Bundle b) {
            fromBundle(b);
        }

        @Override
        public int getType() {
            return ConstantsAPI.COMMAND_SENDAUTH;
        }

        @Override
        public void toBundle(Bundle b) {
            super.toBundle(b);
            b.putString("_wxapi_sendauth_resp_token", code);
            b.putString("_wxapi_sendauth_resp_state", state);
            b.putString("_wxapi_sendauth_resp_url", url);
            b.putString("_wxapi_sendauth_resp_lang", lang);
            b.putString("_wxapi_sendauth_resp_country", country);
        }

        @Override
        public void fromBundle(Bundle b) {
            super.fromBundle(b);
            code = b.getString("_wxapi_sendauth_resp_token");
            state = b.getString("_wxapi_sendauth_resp_state");
            url = b.getString("_wxapi_sendauth_resp_url");
            lang = b.getString("_wxapi_sendauth_resp_lang");
            country = b.getString("_wxapi_sendauth_resp_country");
        }
    }
}
