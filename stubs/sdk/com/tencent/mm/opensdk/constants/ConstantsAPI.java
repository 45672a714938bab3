// Stand-in for the WeChat Open SDK (com.tencent.mm.opensdk), which Maven Central does not serve in the form the
// app calls (isWXAppSupportAPI). Replaces constants.ConstantsAPI: the command types of requests and responses.
package com.tencent.mm.opensdk.constants;

public final class ConstantsAPI {
    public static final int COMMAND_SENDAUTH = 1;
    public static final int COMMAND_PAY_BY_WX = 5;

    private ConstantsAPI() {
    }
}
