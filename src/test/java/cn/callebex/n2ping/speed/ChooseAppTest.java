/*
 * These Robolectric tests cover the choose-app acceleration path. Packages are registered with the
 * shadow package manager and an AppChecked row is saved, then a paid login reaches the home
 * screen. From there the tests open ChooseAppActivity, check how the blacklist passed in its
 * intent disables rows, pick an app and start acceleration. They then check that the choice is
 * saved and that it reaches ChooseAppAnimationActivity, SnifferService and ChooseAppVpnService
 * through their intents. The second test checks the saved-choice counter and the disabled
 * blacklisted row without the home screen.
 */
package cn.callebex.n2ping.speed;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVpnService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.callebex.n2ping.R;
import cn.callebex.n2ping.UI.Activity.ChooseAppActivity;
import cn.callebex.n2ping.UI.Activity.ChooseAppAnimationActivity;
import cn.callebex.n2ping.UI.Activity.SpeedActivity;
import cn.callebex.n2ping.VPN.SnifferService;
import cn.callebex.n2ping.bean.AppChecked;
import cn.callebex.n2ping.core.service.ChooseAppVpnService;
import cn.callebex.n2ping.util.N2pingApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 13: accelerate chosen apps, from the home screen to ChooseAppVpnService. */
public class ChooseAppTest extends SpeedTestBase {

    /**
     * Builds a minimal PackageInfo whose visible label comes only from nonLocalizedLabel. No
     * ApplicationInfo flags are set, so every package installed here is a plain installed package
     * to the package manager.
     */
    static void install(String pkg, String label) {
        PackageInfo p = new PackageInfo();
        p.packageName = pkg;
        p.versionName = "1.0";
        p.applicationInfo = new ApplicationInfo();
        p.applicationInfo.packageName = pkg;
        p.applicationInfo.nonLocalizedLabel = label;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(p);
    }

    /**
     * Searches only the list's current child views, so populateItems must already have run. It
     * matches by prefix because a blacklisted row's name carries an appended suffix such as
     * "Premium only". Throwing AssertionError makes a missing row fail the test like any other
     * assertion.
     */
    static View row(ListView list, String label) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            if (((TextView) v.findViewById(R.id.app_name)).getText().toString().startsWith(label)) return v;
        }
        throw new AssertionError("no row " + label);
    }

    @Test
    public void chosenAppsAreListedSavedAndAccelerated() throws Exception {
        // Three packages are installed, but the assertion below expects only two adapter rows.
        install("com.example.racer", "Racer");
        install("com.tencent.mm", "WeChat");            // on the stand-in's blacklist (premium only)
        install("com.android.settings", "Settings");     // system app: not listed
        // WeChat was chosen before it became premium-only.
        AppChecked saved = new AppChecked();
        saved.setId(0);
        saved.setAppPackageName("com.tencent.mm");
        N2pingApplication.db.save(saved);

        // A paid account is used so the acceleration buttons lead on instead of being refused.
        SpeedActivity home = logIn(account(true));
        idleUntil("choose-app button", () -> home.findViewById(R.id.bt_speed_chooseApp).getVisibility() == View.VISIBLE);
        click(home, R.id.bt_speed_chooseApp);
        Intent choose = awaitStarted(home, ChooseAppActivity.class);
        // The home screen hands its blacklist to the choose screen through the BLACK_LIST extra.
        assertTrue(choose.getStringArrayListExtra("BLACK_LIST").contains("com.tencent.mm"));
        ChooseAppActivity screen = start(ChooseAppActivity.class, choose);

        ListView list = screen.findViewById(R.id.lv_chooseApp);
        // populateItems lays the adapter rows out as real child views, which row() and
        // indexOfChild depend on.
        shadowOf(list).populateItems();
        assertEquals(2, list.getAdapter().getCount());
        View wechat = row(list, "WeChat");
        assertTrue(((TextView) wechat.findViewById(R.id.app_name)).getText().toString().endsWith("Premium only"));
        assertFalse(wechat.findViewById(R.id.app_checkBox).isEnabled());
        assertFalse(((CheckBox) wechat.findViewById(R.id.app_checkBox)).isChecked());
        // The adapter position itself is disabled, not only the checkbox, so item clicks on that
        // row are ignored.
        assertFalse(list.getAdapter().isEnabled(list.indexOfChild(wechat)));

        View racer = row(list, "Racer");
        int pos = list.indexOfChild(racer);
        // The row's position serves as both position and id; a single click checks the box and
        // sets the counter to "(1)".
        list.performItemClick(racer, pos, pos);
        assertTrue(((CheckBox) racer.findViewById(R.id.app_checkBox)).isChecked());
        assertEquals("(1)", text(screen, R.id.tv_checked_count));

        // The start button saves the current choices. Only the one row for the picked package is
        // found afterwards, so the earlier blacklisted choice does not survive. The button also
        // launches the animation screen with APP_LIST and finishes this one.
        click(screen, R.id.bt_start_speed);
        List<AppChecked> rows = N2pingApplication.db.findAll(AppChecked.class);
        assertEquals(1, rows.size());
        assertEquals("com.example.racer", rows.get(0).getAppPackageName());
        Intent anim = awaitStarted(screen, ChooseAppAnimationActivity.class);
        assertEquals(Arrays.asList("com.example.racer"), anim.getStringArrayListExtra("APP_LIST"));
        assertTrue(screen.isFinishing());

        // The acceleration screen fetches the rules and starts the path probes; consent is already held.
        ShadowVpnService.setPrepareResult(null);
        ActivityController<ChooseAppAnimationActivity> animation = Robolectric.buildActivity(ChooseAppAnimationActivity.class, anim).setup();
        Intent sniff = awaitService(SnifferService.class);
        // Robolectric only records the started-service intent, so the sniffer service is built and
        // its start command run here (flags 0, start id 1). That run is what leads on to
        // ChooseAppVpnService.
        Robolectric.buildService(SnifferService.class, sniff).create().startCommand(0, 1);
        Intent vpn = awaitService(ChooseAppVpnService.class);
        assertEquals(new ArrayList<>(Arrays.asList("com.example.racer")), vpn.getStringArrayListExtra("LIST"));
        assertEquals(2048, vpn.getIntExtra("up_limit", 0));
        assertTrue(vpn.getStringExtra("array_blacklist").contains("com.tencent.mm"));

        // Once the screen is gone, a later run's VPNSTART must not start its service again.
        animation.destroy();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("VPNSTART"));
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
            assertFalse(i.getComponent().getClassName().equals(ChooseAppVpnService.class.getName()));
    }

    /** Saved choices are counted without a blacklist extra; the blacklist flag survives a recreation. */
    @Test
    public void savedChoicesCountAndBlacklistSurvivesRecreation() throws Exception {
        install("com.example.racer", "Racer");
        install("com.tencent.mm", "WeChat");
        // All saved choices are cleared first, so the counter reflects only the single row saved
        // next.
        N2pingApplication.db.delete(AppChecked.class);
        AppChecked saved = new AppChecked();
        saved.setId(0);
        saved.setAppPackageName("com.example.racer");
        N2pingApplication.db.save(saved);
        // The intent has no BLACK_LIST extra at all, yet the saved choice is still counted.
        assertEquals("(1)", text(start(ChooseAppActivity.class, new Intent()), R.id.tv_checked_count));

        // A screen recreated after a rotation gets the same intent again.
        Intent choose = new Intent().putStringArrayListExtra("BLACK_LIST", new ArrayList<>(Arrays.asList("com.tencent.mm")));
        // The same intent is used to start the screen twice, and the second instance's list is the
        // one inspected.
        start(ChooseAppActivity.class, choose);
        ListView list = start(ChooseAppActivity.class, choose).findViewById(R.id.lv_chooseApp);
        shadowOf(list).populateItems();
        assertFalse(list.getAdapter().isEnabled(list.indexOfChild(row(list, "WeChat"))));
    }
}
