package cn.callebex.n2ping.speed;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import cn.callebex.n2ping.BaseClass.BaseInfo;
import cn.callebex.n2ping.R;
import cn.callebex.n2ping.Tools.AreaISPTool;
import cn.callebex.n2ping.UI.Activity.LoadingDialogActivity;
import cn.callebex.n2ping.UI.Activity.LoginPNActivity;
import cn.callebex.n2ping.UI.Activity.SpeedActivity;
import stubs.server.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 11: the home screen (SpeedActivity) after a login from the launcher. */
public class HomeScreenTest extends SpeedTestBase {

    static int visibility(SpeedActivity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    /** Both modes show the pair of start buttons; startup data and the ISP table load; heartbeat 101 logs out. */
    @Test
    public void homeScreen() throws Exception {
        AreaISPTool.clear();
        ApiServer.Account a = account(false);
        SpeedActivity home = logIn(a);
        assertEquals(a.phone, text(home, R.id.speed_phone));
        assertEquals("ID:" + a.uid, text(home, R.id.tv_userID));

        idleUntil("start buttons", () -> visibility(home, R.id.bt_speedAll) == View.VISIBLE);
        assertEquals(View.VISIBLE, visibility(home, R.id.bt_speed_chooseApp));
        assertEquals(View.INVISIBLE, visibility(home, R.id.bt_only_speedAll));
        assertEquals(View.INVISIBLE, visibility(home, R.id.bt_speed_Only_chooseApp));

        idleUntil("startup data", () -> (server.url() + "help/posts/2").equals(BaseInfo.speed_test_link));
        assertEquals(300, BaseInfo.speed_test_range_part2);
        assertTrue(BaseInfo.artical_news.length() > 0);

        // The table is static: wait for this screen's own download, not only for 3 rows.
        idleUntil("ISP table", () -> new File(home.getExternalCacheDir(), "update/isp.txt").exists()
                && AreaISPTool.getIPList().size() == 3);
        assertEquals(3325256704L, AreaISPTool.getIPList().get(1).first);   // 198.51.100.0

        // Another device logs in with this account: the next heartbeat answers 101.
        server.sessions.put(a.uid, "another-device");
        home.h_task.run();
        Intent login = awaitStarted(home, LoginPNActivity.class);
        assertTrue(login.getBooleanExtra("heartbeat", false));
        assertEquals("Your account has been signed out or signed in on another device", login.getStringExtra("heartbeatMsg"));
        assertTrue(home.isFinishing());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "StopVPN".equals(i.getAction())));
        assertEquals("", home.getSharedPreferences("autoLogin", 0).getString("username", null));
        idleUntil("logout sent", () -> server.log().contains("POST /l3client/user/logout {\"uid\":\"" + a.uid + "\""));
    }

    /** A package with one mode shows only that mode's own button. */
    @Test
    public void oneModeShowsItsOwnButton() throws Exception {
        ApiServer.Account a = account(false);
        a.smartMode = 0;
        SpeedActivity home = logIn(a);
        idleUntil("choose-app button", () -> visibility(home, R.id.bt_speed_Only_chooseApp) == View.VISIBLE);
        assertEquals(View.INVISIBLE, visibility(home, R.id.bt_only_speedAll));
        assertEquals(View.INVISIBLE, visibility(home, R.id.bt_speedAll));
        assertEquals(View.INVISIBLE, visibility(home, R.id.bt_speed_chooseApp));
    }

    /** A second home screen reuses the downloaded table (same sha1) without adding its rows twice. */
    @Test
    public void ispTableLoadedOnce() throws Exception {
        AreaISPTool.clear();
        ApiServer.Account a = account(false);
        SpeedActivity first = logIn(a);
        idleUntil("first load", () -> new File(first.getExternalCacheDir(), "update/isp.txt").exists()
                && AreaISPTool.getIPList().size() == 3 && ShadowDialog.getShownDialogs().stream()
                .noneMatch(d -> d instanceof LoadingDialogActivity && d.isShowing()));
        first.stopHearBeat();
        int asked = server.log().split("rule/area-isp-list", -1).length, downloads = server.log().split("GET /files/isp.txt", -1).length;
        start(SpeedActivity.class, first.getIntent());
        idleUntil("ISP check", () -> server.log().split("rule/area-isp-list", -1).length == asked + 1);
        idleUntil("second load", () -> ShadowDialog.getShownDialogs().stream()
                .noneMatch(d -> d instanceof LoadingDialogActivity && d.isShowing()));
        assertEquals(3, AreaISPTool.getIPList().size());
        assertEquals(downloads, server.log().split("GET /files/isp.txt", -1).length);
    }

    /** "Accelerate all" for an unpaid account: the server's refusal is shown and no acceleration starts. */
    @Test
    public void unpaidAccountIsRefused() throws Exception {
        SpeedActivity home = logIn(account(false));
        idleUntil("start buttons", () -> visibility(home, R.id.bt_speedAll) == View.VISIBLE);
        click(home, R.id.bt_speedAll);
        idleUntil("refusal", () -> "Your package has expired. Please buy a package to accelerate.".equals(ShadowToast.getTextOfLatestToast()));
        for (Intent i; (i = shadowOf(home).getNextStartedActivity()) != null; )
            assertNull(i.getComponent());                // only the storage permission request
    }

    /** A home screen without a numeric user id (e.g. restored after the process ended) still opens. */
    @Test
    public void homeScreenWithoutUserId() {
        BaseInfo.uid = "";
        SpeedActivity home = start(SpeedActivity.class, new Intent());
        assertEquals("ID:", text(home, R.id.tv_userID));
    }
}
