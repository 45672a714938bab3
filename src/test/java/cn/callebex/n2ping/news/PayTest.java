/*
 * Runs the recharge screen against the API server by feeding the shop page's payment links to the
 * WebView client, as a tap would. It follows each order the app creates through the WeChat and
 * Alipay callbacks to an unpaid end. Along the way it checks BaseInfo's order fields, the server's
 * order record and the account's expiry. A second test checks that the WebView's JavaScript
 * confirm is not dismissed by back.
 */
package cn.callebex.n2ping.news;

import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.JsResult;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cn.callebex.n2ping.BaseClass.BaseInfo;
import cn.callebex.n2ping.R;
import cn.callebex.n2ping.UI.Activity.PayActivity;
import cn.callebex.n2ping.UI.Activity.SpeedActivity;
import cn.callebex.n2ping.wxapi.WXPayEntryActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PayTest extends NewsTestBase {

    /** The href of the shop page's link with this id, as the WebView hands it over. */
    static String link(String page, String id) {
        // Captures the href right after the id attribute; if it is missing, the assertion fails
        // with the whole page as its message.
        Matcher m = Pattern.compile("id=\"" + id + "\" href=\"([^\"]*)\"").matcher(page);
        assertTrue(id + " in " + page, m.find());
        // Undoes the page's HTML escaping; &amp; goes last so a doubly escaped "&amp;lt;" becomes
        // "&lt;" and not "<".
        return m.group(1).replace("&quot;", "\"").replace("&lt;", "<").replace("&amp;", "&");
    }

    @Test
    public void buyingAPackageEndsUnpaid() throws Exception {
        SpeedActivity home = loginToHome();
        click(home, R.id.bt_speed_recharge);
        PayActivity pay = next(home, PayActivity.class);
        WebView web = pay.findViewById(R.id.pay_wv);
        String shop = shadowOf(web).getLastLoadedUrl();
        assertTrue(shop, shop.startsWith(server.url() + "package?mobile=mobile&logincode="));
        String page = get(shop);
        assertTrue(page, page.contains("Account " + BaseInfo.user_id));

        // WeChat Pay: the link becomes a PayReq; WeChat answers the pay-result screen unpaid
        String wx = link(page, "wx-month");
        // True means the app took the link itself instead of letting the WebView load it; the same
        // call fills BaseInfo's order, revenue and SKU.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, wx));
        String order = BaseInfo.order;
        assertEquals("1500", BaseInfo.revenue);
        assertEquals("month", BaseInfo.item_sku);
        // WXPayEntryActivity is started from the application context, hence null as the starting
        // activity.
        next(null, WXPayEntryActivity.class);
        assertEquals(pay.getString(R.string.news_pay_cancelled), ShadowToast.getTextOfLatestToast());
        assertEquals("unpaid", server.orders.get(order).getString("status"));

        // Alipay: the link goes to the Alipay SDK, which answers unpaid; the shop page stays
        String ali = link(page, "ali-trial");
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, ali);
        assertNotEquals(order, BaseInfo.order);
        // The trailing & makes sure the whole order number is in the link, not just a prefix of a
        // longer one.
        assertTrue(ali.contains("out_trade_no=" + BaseInfo.order + "&"));
        // An unpaid Alipay answer leaves nothing observable to wait for, so the looper runs for a
        // fixed 300 ms of real time before the checks.
        long end = System.currentTimeMillis() + 300;
        idleUntil("Alipay answer", () -> System.currentTimeMillis() > end);
        assertEquals(shop, shadowOf(web).getLastLoadedUrl());
        assertNotEquals(pay.getString(R.string.payment_success), ShadowToast.getTextOfLatestToast());
        // No payment arrived, so the account's term is still over.
        assertTrue(server.accounts.get(Integer.parseInt(BaseInfo.uid)).expired());
    }

    /** Back leaves a page's confirm open, so the page's script is not left waiting for an answer. */
    @Test
    public void backLeavesThePagesConfirmOpen() {
        PayActivity pay = start(PayActivity.class, new Intent());
        WebView web = pay.findViewById(R.id.pay_wv);
        // The JsResult listener does nothing; only the dialog's response to back is checked.
        shadowOf(web).getWebChromeClient().onJsConfirm(web, "", "Buy?", new JsResult(r -> { }));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.onBackPressed();
        assertTrue(confirm.isShowing());
    }
}
