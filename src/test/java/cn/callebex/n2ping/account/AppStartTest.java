/*
 * Tests the launch screen against the shared API server from AccountTestBase. The first test
 * resolves the launcher Intent through the package manager and starts that screen. It then checks
 * the static app settings and the open_app statistics event, and follows the Intents fired by the
 * login and register buttons. The second test seeds a phone account and stores its credentials in
 * the autoLogin preferences. It then expects the start screen to open the login screen, which in
 * turn opens the speed screen with the user name.
 */
package cn.callebex.n2ping.account;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import cn.callebex.n2ping.BaseClass.BaseInfo;
import cn.callebex.n2ping.BaseClass.BaseString;
import cn.callebex.n2ping.R;
import cn.callebex.n2ping.UI.Activity.AppStartActivity;
import cn.callebex.n2ping.UI.Activity.LoginPNActivity;
import cn.callebex.n2ping.UI.Activity.RegisterPNActivity;
import cn.callebex.n2ping.UI.Activity.SpeedActivity;
import cn.callebex.n2ping.util.QQUiListener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** Job 1: the launcher the manifest names sets the app up and leads a new user to logging in or registering. */
public class AppStartTest extends AccountTestBase {

    @Test
    public void launcherSetsUpTheAppAndLeadsToLoginAndRegister() {
        // Limiting the Intent to the app's own package means only its launcher activity can match.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        assertEquals(AppStartActivity.class.getName(), launcher.activityInfo.name);

        AppStartActivity start = start(AppStartActivity.class, main);
        // PRE must hold the running server's URL here, or the screens would send their requests
        // elsewhere.
        assertEquals(server.url(), BaseString.PRE);
        assertEquals("1.0.0", BaseString.CLIENT_VERSION);
        assertEquals("en", BaseInfo.SystemLanguage);
        assertEquals("official", BaseInfo.app_channel_name);
        assertNotNull(BaseInfo.app_wx_api);
        assertNotNull(QQUiListener.mTencent);
        // The statistics report arrives asynchronously, so the test waits for any event and then
        // checks the newest one.
        idleUntil("start reported", () -> server.statistics.size() > 0);
        assertEquals("open_app", server.statistics.get(server.statistics.size() - 1).optString("event"));

        click(start, R.id.bt_start_login);
        awaitStarted(start, LoginPNActivity.class);
        // Each click's Intent is consumed before the next click, so the register check cannot be
        // met by a leftover login Intent.
        click(start, R.id.bt_start_register);
        awaitStarted(start, RegisterPNActivity.class);
    }

    @Test
    public void savedLoginLogsInByItself() throws Exception {
        String phone = newPhone();
        seedPhone(phone, "abc12345");
        // commit writes synchronously, unlike apply, so the saved login is in place before the
        // start screen reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("autoLogin", 0).edit()
                .putString("username", phone).putString("password", "abc12345").putInt("country_code", 86).commit();

        AppStartActivity start = start(AppStartActivity.class, new Intent());
        // Auto-login passes through the login screen. It is built from the start screen's Intent
        // so that its own login runs.
        LoginPNActivity login = next(start, LoginPNActivity.class);
        Intent home = awaitStarted(login, SpeedActivity.class);
        // The phone number reaches the speed screen as the USER_NAME extra.
        assertEquals(phone, home.getStringExtra("USER_NAME"));
    }
}
