/*
 * Checks the news screen's article list and picture carousel against the startup data the login
 * fetched, or data set directly in BaseInfo. Taps are followed to the ACTION_VIEW intents they
 * start and to the server pages behind them, and a server pop-up is shown. Frames run only when
 * the main looper clock advances, because NewsTestBase pauses the Choreographer.
 */
package cn.callebex.n2ping.news;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jude.rollviewpager.RollPagerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import cn.callebex.n2ping.BaseClass.BaseInfo;
import cn.callebex.n2ping.R;
import cn.callebex.n2ping.UI.Activity.NewsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NewsTest extends NewsTestBase {

    @Test
    public void newsShowsTheStartupArticlesAndPicturesAndOpensTheirLinks() throws Exception {
        loginToHome();
        // the acceleration screen opens the news screen when its counter ends
        NewsActivity news = start(NewsActivity.class, new Intent());
        ListView list = news.findViewById(R.id.lv_news);
        // The startup data brought two articles; row 1 is the second one, and its link is news/1.
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Weekend maintenance", ((TextView) row.findViewById(R.id.item_news)).getText().toString());
        list.performItemClick(row, 1, 1);
        Intent open = awaitStarted(news, "article link", i -> Intent.ACTION_VIEW.equals(i.getAction()));
        assertEquals(server.url() + "news/1", open.getDataString());
        assertTrue(get(open.getDataString()).contains("Gateways restart"));

        // the carousel shows the first picture; a tap on the shown page opens its link
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // a few frames: layout
        ViewPager pager = (ViewPager) ((RollPagerView) news.findViewById(R.id.news_rollPagerView)).getChildAt(0);
        View shown = null;
        // The ViewPager keeps neighbouring pages as children too; the child whose left edge equals
        // the scroll offset is the page on screen.
        for (int i = 0; i < pager.getChildCount(); i++)
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) shown = pager.getChildAt(i);
        shown.performClick();
        open = awaitStarted(news, "picture link", i -> Intent.ACTION_VIEW.equals(i.getAction()));
        assertEquals(server.url() + "news/0", open.getDataString());
    }

    /** A tap on a picture without a link opens nothing; a server pop-up shows its content under its title. */
    @Test
    public void pictureWithoutLinkAndPopUp() throws Exception {
        // A single picture object with only an image key, so the tap at index 0 finds no link.
        BaseInfo.pic_news = new JSONArray().put(new JSONObject().put("image", server.url() + "news/0.png"));
        NewsActivity news = start(NewsActivity.class, new Intent());
        ((RollPagerView) news.findViewById(R.id.news_rollPagerView)).onItemClick(0);
        // getNextStartedActivity returns null here because the tap started nothing.
        assertNull(shadowOf(news).getNextStartedActivity());
        news.pop(new JSONObject().put("pop_title", "Notice").put("pop_content", "Back at 8").put("pop_url", server.url()));
        // Only the dialog's message view is checked; pop_url is not followed here.
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Back at 8", message.getText().toString());
    }
}
