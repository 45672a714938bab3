/*
 * Hosts the H5 purchase page in a WebView and hands its payment links to the native WeChat and
 * Alipay SDKs. onCreate builds an AES-encoded, URL-encoded login code from device and user data,
 * clears cache and cookies, and loads the page with that code in the query. The WebViewClient
 * intercepts every navigation: wxpay links are parsed by initWXData into a PayReq for
 * BaseInfo.app_wx_api, and http(s) links that the Alipay SDK recognises are paid on a worker
 * thread. Order details are parsed into the static BaseInfo fields before paying, and
 * reportToServer reads them after an Alipay result of 9000 to send purchase events to Google
 * Analytics, AppsFlyer and Facebook.
 */
package cn.callebex.n2ping.UI.Activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.callebex.n2ping.BaseClass.BaseActivity;
import cn.callebex.n2ping.BaseClass.BaseInfo;
import cn.callebex.n2ping.BaseClass.BaseString;
import cn.callebex.n2ping.R;
import cn.callebex.n2ping.Tools.IPTools.AppTool;
import cn.callebex.n2ping.Tools.LogTool;
import cn.callebex.n2ping.Tools.StringTool;
import cn.callebex.n2ping.encrypt.AES256Coder;
import cn.callebex.n2ping.wxapi.WXPayEntryActivity;

import com.alipay.sdk.app.PayTask;
import com.alipay.sdk.util.H5PayResultModel;
import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;
import com.tencent.mm.opensdk.modelpay.PayReq;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.Currency;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PayActivity extends BaseActivity {

    WebView webView;
    /**
     * Filled by initWXData from the query of a wxpay link and copied one-to-one into a PayReq in
     * shouldOverrideUrlLoading.
     */
    String WX_nonceStr;
    String WX_packageValue;
    String WX_partnerid;
    String WX_prepayid;
    String WX_timeStamp;
    String WX_sign;
    String WX_appid;
    String WX_return;

    String Ali_partner;
    String Ali_seller_id;
    String Ali_out_trade_no;
    String Ali_subject;
    String Ali_body;
    String Ali_total_fee;
    String Ali_notify_url;
    String Ali_service;
    String Ali_payment_type;
    String Ali__input_charset;
    String Ali_it_b_pay;
    String Ali_sign;
    String Ali_sign_type;
    /**
     * Last mclient.alipay.com URL the page navigated to; it is reloaded when the Alipay SDK
     * answers with result code 4000.
     */
    String m_web_ali;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wxtest);
        // The extra is only honoured when its scheme and host match PRE_H5; a missing or foreign
        // URL falls back to the package page.
        String url = getIntent().getStringExtra("url");
        if (url == null || !isH5Origin(url)) {
            url = BaseString.PRE_H5 + "package";
        }
        webView = (WebView) findViewById(R.id.pay_wv);
        webView.getSettings().setJavaScriptEnabled(true);
        WebSettings settings = webView.getSettings();

        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        // Cache and all cookies are dropped before the first load, so the page gets no session
        // from an earlier visit and has only the logincode in the query to identify the user.
        webView.clearCache(true);
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
        String loadurl;
        // Only the WeChat-installed branch uses the validated url and adds wx_installed=1; the
        // other branch always loads PRE_H5 + "package", ignoring the extra.
        if (AppTool.isWeixinAvilible(PayActivity.this)) {
            String log_in = "system_name=android" + "&os_version=" + BaseInfo.ADNROID_BERSION + "&client_version=" + BaseString.CLIENT_VERSION +
                    "&system_plat=mobile" + "&mac=" + BaseInfo.getMac() + "&uid=" + BaseInfo.uid +
                    "&language=en" + "&wx_installed=1";
            String result = "";
            // The query string is AES-encoded, turned into a String, then URL-encoded so its bytes
            // survive as one query value; if UTF-8 were rejected, result would stay "" and the
            // page would get an empty logincode.
            try {
                result = URLEncoder.encode(new String(AES256Coder.encode(log_in)), "utf-8");

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            loadurl = url + "?mobile=mobile&logincode=" + result;

            webView.loadUrl(loadurl);
        } else {
            String log_in = "system_name=android" + "&os_version=" + BaseInfo.ADNROID_BERSION + "&client_version=" + BaseString.CLIENT_VERSION +
                    "&system_plat=mobile" + "&mac=" + BaseInfo.getMac() + "&uid=" + BaseInfo.uid +
                    "&language=en";
            String result = "";
            try {
                result = URLEncoder.encode(new String(AES256Coder.encode(log_in)), "utf-8");

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            loadurl = BaseString.PRE_H5 + "package?mobile=mobile&logincode=" + result;

            webView.loadUrl(loadurl);
        }

        // Returning true from each handler tells the WebView the app shows the dialog itself, so
        // the page's script stays blocked until result.confirm or result.cancel is called.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                AlertDialog.Builder b = new AlertDialog.Builder(PayActivity.this);
                b.setTitle("Alert");
                b.setMessage(message);
                b.setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                });
                // Back cannot dismiss the alert, so OK is the only way out and the page always
                // gets its confirm.
                b.setCancelable(false);
                b.create().show();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                AlertDialog.Builder b = new AlertDialog.Builder(PayActivity.this);
                b.setTitle("Confirm");
                b.setMessage(message);
                b.setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                });
                b.setNegativeButton(android.R.string.cancel, new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        result.cancel();
                    }
                });
                // As with the alert, Back cannot dismiss it, so OK or Cancel always answers the page.
                b.setCancelable(false);
                b.create().show();
                return true;
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
                // The message and the page's default value are shown in a custom layout; OK sends
                // back whatever the input field holds at that moment.
                final View v = View.inflate(PayActivity.this, R.layout.prompt_dialog, null);
                ((TextView) v.findViewById(R.id.prompt_message_text)).setText(message);
                ((EditText) v.findViewById(R.id.prompt_input_field)).setText(defaultValue);
                AlertDialog.Builder b = new AlertDialog.Builder(PayActivity.this);
                b.setTitle("Prompt");
                b.setView(v);
                b.setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String value = ((EditText) v.findViewById(R.id.prompt_input_field)).getText().toString();
                        result.confirm(value);
                    }
                });
                b.setNegativeButton(android.R.string.cancel, new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        result.cancel();
                    }
                });
                // As with the alert, Back cannot dismiss it, so OK or Cancel always answers the page.
                b.setCancelable(false);
                b.create().show();
                return true;
            }
        });
        // Returning true at the end means the WebView never follows a link by itself: wxpay links
        // go to WeChat, http(s) links go to Alipay or are reloaded explicitly, and links with any
        // other scheme are dropped.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, String url) {
                PayReq pay_request;
                // The WeChat request is sent without waiting for a result here; only the parsed
                // order details are left in BaseInfo for later use.
                if (url.startsWith("wxpay")) {
                    LogTool.logerror("result",url);
                    initWXData(url);
                    pay_request = new PayReq();
                    pay_request.appId = WX_appid;
                    pay_request.partnerId = WX_partnerid;
                    pay_request.prepayId = WX_prepayid;
                    pay_request.packageValue = WX_packageValue;
                    pay_request.nonceStr = WX_nonceStr;
                    pay_request.timeStamp = WX_timeStamp;
                    pay_request.sign = WX_sign;
                    Toast.makeText(PayActivity.this, getString(R.string.loading), Toast.LENGTH_SHORT).show();
                    BaseInfo.app_wx_api.sendReq(pay_request);
                }else {

                    // Saved before the Alipay check so the 4000 branch can return to this page
                    // after the SDK finishes.
                    if (url.contains("mclient.alipay.com")) {
                        m_web_ali = url;
                    }
                    if (url.startsWith("http") || url.startsWith("https")) {
                        final PayTask task = new PayTask(PayActivity.this);
                        // A non-empty order string means the Alipay SDK recognised the URL as a
                        // payment link; an empty one means an ordinary page, which is loaded in
                        // the WebView instead.
                        final String ex = task.fetchOrderInfoFromH5PayUrl(url);

                        if (!TextUtils.isEmpty(ex)) {
                            // Order, revenue, currency, name and category must be in BaseInfo
                            // before paying, because the success path calls reportToServer, which
                            // reads them.
                            initAliPayData(url);
                            System.out.println("paytask:::::" + url);
                            // h5Pay blocks until the payment ends, so it runs on a new thread, and
                            // every WebView or Toast call is posted back with runOnUiThread.
                            new Thread(new Runnable() {

                                @Override
                                public void run() {
                                    System.out.println("payTask:::" + ex);
                                    final H5PayResultModel result = task.h5Pay(ex, true);
                                    if (result.getResultCode().equals("4000")) {
                                        runOnUiThread(new Runnable() {

                                            @Override
                                            public void run() {
                                                view.loadUrl(m_web_ali);

                                            }
                                        });
                                    } else {
                                        // For a result other than 4000, code 9000 adds a success
                                        // toast and the reports, and any non-empty return URL is
                                        // then loaded, so both can happen for one payment.
                                        if (result.getResultCode().equals("9000")) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast.makeText(PayActivity.this, getString(R.string.payment_success), Toast.LENGTH_LONG).show();
                                                    reportToServer();
                                                }
                                            });
                                        }
                                        if (!TextUtils.isEmpty(result.getReturnUrl())) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    view.loadUrl(result.getReturnUrl());
                                                }
                                            });
                                        }
                                    }
                                }
                            }).start();
                        } else {
                            view.loadUrl(url);
                        }
                    }
                }
                return true;
            }
        });

    }

    private static boolean isH5Origin(String url) {
        Uri target = Uri.parse(url);
        Uri base = Uri.parse(BaseString.PRE_H5);
        return target.getHost() != null
                && target.getHost().equalsIgnoreCase(base.getHost())
                && target.getScheme() != null
                && target.getScheme().equalsIgnoreCase(base.getScheme());
    }

    /**
     * Reads the order fields left in BaseInfo by initAliPayData or initWXData. revenue must parse
     * as an integer and currency must be a valid ISO 4217 code, or parseInt or
     * Currency.getInstance throws; for revenue "990" Google Analytics and AppsFlyer get 9.9.
     */
    public void reportToServer() {
        //Google Analytics
        Product product = new Product().setId(BaseInfo.order)
                .setName(BaseInfo.item_name)
                .setCategory(BaseInfo.item_category)
                .setBrand("n2ping")
                .setVariant("")
                .setPrice(Double.parseDouble(BaseInfo.revenue) / 100)
                .setCouponCode("")
                .setQuantity(1);
        ProductAction productAction = new ProductAction(ProductAction.ACTION_PURCHASE)
                .setTransactionId(BaseInfo.order)
                .setTransactionAffiliation("Online")
                .setTransactionRevenue(Double.parseDouble(BaseInfo.revenue) / 100)
                .setTransactionTax(0)
                .setTransactionShipping(0)
                .setTransactionCouponCode("");
        HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder()
                .addProduct(product)
                .setProductAction(productAction);
        // The tracker is kept in a static field of WXPayEntryActivity, so this call replaces
        // whatever tracker that class held before.
        WXPayEntryActivity.globalTracker = GoogleAnalytics.getInstance(PayActivity.this).newTracker(R.xml.global_tracker);
        WXPayEntryActivity.globalTracker.setScreenName("transaction");
        // "&cu" sets the currency for this hit, so the price and revenue above are read in
        // BaseInfo.currency.
        WXPayEntryActivity.globalTracker.set("&cu", BaseInfo.currency);
        WXPayEntryActivity.globalTracker.send(builder.build());
        LogTool.logerror("google", "send");


        //appflyer report to server
        Map<String, Object> eventValue = new HashMap<String, Object>();

        eventValue.put("af_revenue", Float.parseFloat(BaseInfo.revenue) / 100);

        // Revenue 100 or 15 is labelled "trial" and anything else "normal"; this also overwrites
        // BaseInfo.item_category, replacing the category parsed from the URL.
        if((Integer.parseInt(BaseInfo.revenue)==100)||(Integer.parseInt(BaseInfo.revenue)==15)){
            BaseInfo.item_category="trial";
            eventValue.put("af_content_type", BaseInfo.item_category);
        } else {
            BaseInfo.item_category = "normal";
            eventValue.put("af_content_type", BaseInfo.item_category);
        }

        eventValue.put("af_content_id", BaseInfo.order);

        eventValue.put("af_currency", BaseInfo.currency);
        AppsFlyerLib.getInstance().trackEvent(getApplicationContext(), "af_purchase", eventValue);
        LogTool.logerror("appflyer", "send");

        //Facebook app event
        AppEventsLogger logger = AppEventsLogger.newLogger(this);
        // Facebook gets the integer revenue as stored, not divided by 100 as in the two reports
        // above.
        logger.logPurchase(BigDecimal.valueOf(Integer.parseInt(BaseInfo.revenue)), Currency.getInstance(BaseInfo.currency));
    }

    /**
     * All five values come from the Alipay URL itself; name and category are URL-decoded, and a
     * missing key leaves null in BaseInfo.
     */
    public void initAliPayData(String url) {
        BaseInfo.order = getWXData("out_trade_no", url);
        BaseInfo.revenue = getWXData("revenue", url);
        BaseInfo.currency = getWXData("currency", url);
        BaseInfo.item_name = StringTool.urlDecode(getWXData("item_name", url));
        BaseInfo.item_category = StringTool.urlDecode(getWXData("item_category", url));
    }

    public void initWXData(String url) {
        // Fixed value; every other PayReq field comes from the wxpay URL.
        WX_appid = "YOUR_WX_APP_ID";
        WX_partnerid = getWXData("partnerid", url);
        WX_prepayid = getWXData("prepayid", url);
        WX_packageValue = getWXData("package", url);
        WX_nonceStr = getWXData("noncestr", url);
        WX_timeStamp = getWXData("timestamp", url);
        WX_sign = getWXData("sign", url);
        // The return URL arrives percent-encoded inside the wxpay link, so its own parameters are
        // only visible after decoding; for example
        // return=https%3A%2F%2Fh%2Fok%3Forder%3D7%26revenue%3D990 decodes to
        // ...?order=7&revenue=990, from which order and revenue are read.
        WX_return = getWXData("return", url);
        String WX_returnURL = StringTool.urlDecode(WX_return);
        LogTool.logerror("WX URL", WX_returnURL);
        String order = getWXData("order", WX_returnURL);
        String revenue = getWXData("revenue", WX_returnURL);
        String currency = getWXData("currency", WX_returnURL);
        String item_name = StringTool.urlDecode(getWXData("item_name", WX_returnURL));
        String item_sku = StringTool.urlDecode(getWXData("item_sku", WX_returnURL));
        String item_category = StringTool.urlDecode(getWXData("item_category", WX_returnURL));

        BaseInfo.order = order;
        BaseInfo.revenue = revenue;
        BaseInfo.currency = currency;
        BaseInfo.item_name = item_name;
        BaseInfo.item_sku = item_sku;
        BaseInfo.item_category = item_category;
    }

    /**
     * Returns the value of the first "key=" found anywhere in the string, or null if the key is
     * absent. The lazy pattern stops at the next '&'; for "a?prepayid=ab&sign=xy", prepayid gives
     * "ab" (the match "prepayid=ab&" minus the key, '=' and '&'), and sign, having no trailing
     * '&', falls through to the second pattern and gives "xy".
     */
    public String getWXData(String data, String url) {
        String p = data + "=.*?\\&";
        String result_data = null;
        Pattern pattern = Pattern.compile(p);
        Matcher m = pattern.matcher(url);
        if (m.find()) {
            String result_wx = m.group();
            // Skips the key plus '=' at the start and drops the '&' matched at the end.
            result_data = result_wx.substring(data.length() + 1, result_wx.length() - 1);
            LogTool.logerror(data + " =  ", result_data);
        }else {
            // last parameter in the url has no trailing '&'
            p=data+"=.*";
            pattern = Pattern.compile(p);
            m = pattern.matcher(url);
            if (m.find()) {
                String result_wx = m.group();
                result_data = result_wx.substring(data.length() + 1, result_wx.length());
                LogTool.logerror(data + " =  ", result_data);
            }
        }
        return result_data;
    }

}
