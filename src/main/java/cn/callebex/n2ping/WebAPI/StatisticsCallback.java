/*
 * Handles the server reply to a statistics report. A reply whose top-level "code" is 0 yields a
 * "data.code" string, which is saved in the "callebex_n2ping" preferences.
 * WebAPI.statisticsReportPrepare reads that value back and sends it with later reports. Errors,
 * cancellations and completion are ignored.
 */
package cn.callebex.n2ping.WebAPI;

import android.content.Context;
import android.content.SharedPreferences;

import cn.callebex.n2ping.BaseClass.BaseInfo;
import cn.callebex.n2ping.Tools.LogTool;
import cn.callebex.n2ping.Tools.ResponseTool;
import cn.callebex.n2ping.util.CallebexWebAPI;

import org.json.JSONObject;
import org.xutils.common.Callback;

public class StatisticsCallback extends CallebexWebAPI.CallebexCallback {

    @Override
    public void onSuccess(String result) {
        // A missing key, a wrong type or a null parsed object all raise inside the try and end in
        // the catch below.
        JSONObject obj = ResponseTool.responseToJson(result);
        try{
            if(obj.getInt("code") == 0){
                JSONObject dataObj = obj.getJSONObject("data");
                String code = dataObj.getString("code");
                // The value is saved under key "code" in "callebex_n2ping".
                // statisticsReportPrepare reads that same file and key, so the names must stay in
                // step.
                SharedPreferences.Editor editor = BaseInfo.app_ctx.getSharedPreferences("callebex_n2ping", Context.MODE_PRIVATE).edit();
                editor.putString("code", code);
                editor.apply();
            }
        }catch(Exception e){
            LogTool.logException("login", e);
        }
    }    @Override
    public void onError(Throwable ex, boolean isOnCallback) {

    }    @Override
    public void onCancelled(Callback.CancelledException cex) {

    }    @Override
    public void onFinished() {

    }
}
