/*
 * Drives the home screen's help, official-site, customer-service and share buttons after a real
 * login against the in-process API server. It checks that each button opens the right screen, URL
 * or system intent, and that the pages linked from them are served. Every step waits through
 * NewsTestBase for the matching started intent before going on.
 */
package cn.callebex.n2ping.news;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.meiqia.meiqiasdk.activity.MQConversationActivity;

import org.junit.Test;

import cn.callebex.n2ping.BaseClass.BaseInfo;
import cn.callebex.n2ping.R;
import cn.callebex.n2ping.UI.Activity.BrowserActivity;
import cn.callebex.n2ping.UI.Activity.HelpActivity;
import cn.callebex.n2ping.UI.Activity.SharePopActivity;
import cn.callebex.n2ping.UI.Activity.SpeedActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HelpShareTest extends NewsTestBase {

    @Test
    public void helpSiteShareAndCustomerServiceOpenFromHome() throws Exception {
        SpeedActivity home = loginToHome();
        click(home, R.id.bt_speed_help);
        HelpActivity help = next(home, HelpActivity.class);
        String url = shadowOf((WebView) help.findViewById(R.id.help_wv)).getLastLoadedUrl();
        // The help page is loaded from the server's base URL, and its body is then fetched the way
        // a browser would.
        assertEquals(server.url() + "help", url);
        assertTrue(get(url).contains("How to accelerate"));

        click(home, R.id.bt_speed_web);
        // The official site is handed to an external browser as an ACTION_VIEW intent on the
        // server's base URL.
        assertEquals(server.url(), awaitStarted(home, "official site", i -> Intent.ACTION_VIEW.equals(i.getAction())).getDataString());

        click(home, R.id.bt_custormer_service);
        next(home, MQConversationActivity.class);

        // share: the login's share text goes to the system share sheet; its link is the stand-in's invite page
        click(home, R.id.bt_speed_share);
        // The chooser is started from the application context, so null makes awaitStarted read the
        // application's queue; the send intent is unwrapped from EXTRA_INTENT.
        Intent send = awaitStarted(null, "share sheet", i -> Intent.ACTION_CHOOSER.equals(i.getAction()))
                .getParcelableExtra(Intent.EXTRA_INTENT);
        String link = server.url() + "share?uid=" + BaseInfo.uid;
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // indexOf returns the first match, so this equality holds only if that first match also
        // ends the text; e.g. a 40-char text with a 25-char link must find it at 15.
        assertEquals(text, text.length() - link.length(), text.indexOf(link));   // the link once, at the end
        assertTrue(get(link).contains("invites you"));

        click(home, R.id.sharepop);
        SharePopActivity pop = next(home, SharePopActivity.class);
        assertEquals("Share N2ping with friends", ((TextView) pop.findViewById(R.id.tv_share_tips)).getText().toString());
        click(pop, R.id.bt_share_details);
        assertEquals(server.url() + "help/posts/3", next(pop, BrowserActivity.class).getIntent().getStringExtra("url"));
    }
}
