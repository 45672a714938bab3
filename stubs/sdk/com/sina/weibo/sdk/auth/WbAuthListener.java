// Stand-in for the Weibo SDK 4.x auth.WbAuthListener (the Weibo SDK is not on Maven Central): the sign-in answer.
package com.sina.weibo.sdk.auth;

public interface WbAuthListener {
    void onSuccess(Oauth2AccessToken token);

    void cancel();

    void onFailure(WbConnectErrorMessage errorMessage);
}
