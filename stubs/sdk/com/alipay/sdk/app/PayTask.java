// Stand-in for the Alipay SDK's app.PayTask (billing). There is no Alipay app here and nothing is ever paid:
// fetchOrderInfoFromH5PayUrl recognises an Alipay H5 cashier address (mclient.alipay.com / mapi.alipay.com, not
// contacted) and hands back its order query; h5Pay answers every order unpaid, as Alipay does when the user leaves
// the cashier (result code "6001", no return url).
package com.alipay.sdk.app;

import android.app.Activity;
import android.net.Uri;

import com.alipay.sdk.util.H5PayResultModel;

public class PayTask {
    private final Activity activity;

    public PayTask(Activity activity) {
        this.activity = activity;
    }

    public String fetchOrderInfoFromH5PayUrl(String h5PayUrl) {
        if (h5PayUrl == null) {
            return "";
        }
        Uri uri = Uri.parse(h5PayUrl);
        String host = uri.getHost();
        String query = uri.getEncodedQuery();
        if (host == null || query == null
                || !(host.equalsIgnoreCase("mclient.alipay.com") || host.equalsIgnoreCase("mapi.alipay.com"))) {
            return "";
        }
        return query;
    }

    public H5PayResultModel h5Pay(String orderInfo, boolean isShowPayLoading) {
        return new H5PayResultModel("6001", "");
    }
}
