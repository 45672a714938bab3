// Stand-in for the QQ Open SDK's tauth.IUiListener (QQ's SDK is not on Maven Central): the answer to a QQ call.
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError e);

    void onCancel();
}
