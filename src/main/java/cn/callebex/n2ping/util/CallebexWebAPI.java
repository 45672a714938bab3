package cn.callebex.n2ping.util;

import cn.callebex.n2ping.Tools.LogTool;

import org.xutils.common.Callback;
import org.xutils.http.HttpMethod;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * xUtils transport for requests outside WebAPI (the Weibo OAuth calls), and the callback type every
 * request hands to x.http().
 */
public class CallebexWebAPI {

    /** Callback for x.http(): subclasses override onSuccess/onError; the others do nothing. */
    public static class CallebexCallback implements Callback.CommonCallback<String> {
        @Override
        public void onSuccess(String result) {
            LogTool.logerror("CallebexWebAPI", "response: " + result);
        }

        @Override
        public void onError(Throwable ex, boolean isOnCallback) {
            LogTool.logerror("CallebexWebAPI", "error: " + ex);
        }

        @Override
        public void onCancelled(Callback.CancelledException cex) {
        }

        @Override
        public void onFinished() {
        }
    }

    /** Weibo oauth2/get_token_info: POST with the access token; the answer is JSON with "uid". */
    public static void requestWebBoID(String url, String access_token, CallebexCallback callbackFun) {
        RequestParams params = new RequestParams(url);
        params.addBodyParameter("access_token", access_token);
        params.setMethod(HttpMethod.POST);
        params.setAsJsonContent(false);
        params.setHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
        x.http().post(params, callbackFun);
    }

    /** Weibo 2/users/show.json: GET, token and uid are already in the url. */
    public static void requestWebBoUserinfo(String url, CallebexCallback callbackFun) {
        RequestParams params = new RequestParams(url);
        params.setMethod(HttpMethod.GET);
        x.http().get(params, callbackFun);
    }
}
