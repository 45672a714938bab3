/*
 * Receives WeChat Pay's result through the WeChat SDK. onCreate and onNewIntent hand the intent to
 * BaseInfo.app_wx_api, which calls back onReq or onResp on this activity. onResp shows a toast for
 * a pay response's outcome. Only on success does it run reportToServer, which sends the purchase
 * to Google Analytics, AppsFlyer and Facebook from the order fields held in BaseInfo. Both
 * callbacks end in finish().
 */
package cn.callebex.n2ping.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import cn.callebex.n2ping.BaseClass.BaseActivity;
import cn.callebex.n2ping.BaseClass.BaseInfo;
import cn.callebex.n2ping.R;
import cn.callebex.n2ping.Tools.LogTool;

import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.HashMap;
import java.util.Map;

/**
 * WeChat Pay's result activity: WeChat starts it with the PayResp to the PayReq PayActivity sent.
 * A paid order is reported like PayActivity.reportToServer does for Alipay (the order details are
 * in BaseInfo from PayActivity.initWXData); otherwise the user is told the payment did not go through.
 */
public class WXPayEntryActivity extends BaseActivity implements IWXAPIEventHandler {

    /**
     * Replaced by a new tracker from R.xml.global_tracker on each reported purchase. Because it is
     * static, the last one outlives the activity.
     */
    public static Tracker globalTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Routes the launching intent through the SDK, which dispatches it to onReq or onResp
        // here. Without this call the result is never read.
        BaseInfo.app_wx_api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent() on the newest result when this activity is reused rather
        // than created again.
        setIntent(intent);
        BaseInfo.app_wx_api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        // Requests from WeChat are not handled; the activity just closes.
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        // The error code is logged before any branching, so responses of other types are traced as
        // well.
        LogTool.logerror("wxpay", "errCode " + resp.errCode);
        // Responses of any other type skip the toasts and go straight to finish().
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                Toast.makeText(this, getString(R.string.payment_success), Toast.LENGTH_LONG).show();
                // Only ERR_OK reports the purchase. Cancel and failure just tell the user.
                reportToServer();
            } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                Toast.makeText(this, getString(R.string.news_pay_cancelled), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, getString(R.string.news_pay_failed), Toast.LENGTH_LONG).show();
            }
        }
        finish();
    }

    /**
     * Revenue is in hundredths: Analytics and AppsFlyer get it divided by 100, Facebook undivided.
     */
    public void reportToServer() {
        //Google Analytics
        Product product = new Product().setId(BaseInfo.order)
                .setName(BaseInfo.item_name)
                .setCategory(BaseInfo.item_category)
                .setBrand("n2ping")
                .setVariant(BaseInfo.item_sku)
                .setPrice(Double.parseDouble(BaseInfo.revenue) / 100)
                .setCouponCode("")
                .setQuantity(1);
        // The transaction revenue is divided the same way as the product price. For example,
        // revenue "1999" gives 19.99 for both, and with quantity 1 the price equals the revenue.
        ProductAction productAction = new ProductAction(ProductAction.ACTION_PURCHASE)
                .setTransactionId(BaseInfo.order)
                .setTransactionAffiliation("Online")
                .setTransactionRevenue(Double.parseDouble(BaseInfo.revenue) / 100)
                .setTransactionTax(0)
                .setTransactionShipping(0)
                .setTransactionCouponCode("");
        // The purchase rides on a screen-view hit, so the product and the action are attached
        // before build().
        HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder()
                .addProduct(product)
                .setProductAction(productAction);
        globalTracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.global_tracker);
        globalTracker.setScreenName("transaction");
        // &cu sets the hit's currency. BaseInfo.currency must be an ISO 4217 code, which
        // Currency.getInstance below also requires.
        globalTracker.set("&cu", BaseInfo.currency);
        globalTracker.send(builder.build());

        //appflyer report to server
        Map<String, Object> eventValue = new HashMap<String, Object>();
        // This value is a float, not a double: "1999" becomes 19.99f.
        eventValue.put("af_revenue", Float.parseFloat(BaseInfo.revenue) / 100);
        eventValue.put("af_content_type", BaseInfo.item_category);
        eventValue.put("af_content_id", BaseInfo.order);
        eventValue.put("af_currency", BaseInfo.currency);
        // Sends one af_purchase event that carries the four values put above.
        AppsFlyerLib.getInstance().trackEvent(getApplicationContext(), "af_purchase", eventValue);

        //Facebook app event
        AppEventsLogger logger = AppEventsLogger.newLogger(this);
        // Integer.parseInt needs revenue to be a whole-number string. With revenue "1999",
        // Facebook logs 1999 in the given currency.
        logger.logPurchase(BigDecimal.valueOf(Integer.parseInt(BaseInfo.revenue)), Currency.getInstance(BaseInfo.currency));
    }
}
