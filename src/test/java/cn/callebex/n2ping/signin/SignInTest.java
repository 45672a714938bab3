/*
 * Exercises sign-in through QQ, Weibo, WeChat and Alipay against an in-process API server, and
 * linking these identities in the user centre. The SDK classes' static standInCancel flags decide
 * whether authorization is refused. Each test builds a screen with Screens.build and clicks it. It
 * then uses started to take the next intent the application queued and builds that screen in turn:
 * login, new-or-existing choice, linking by phone or email, then home. Results are checked both in
 * BaseInfo and in the server's accounts and log, and shared statics are reset before each test.
 */
package cn.callebex.n2ping.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.callebex.n2ping.BaseClass.BaseInfo;
import cn.callebex.n2ping.R;
import cn.callebex.n2ping.Screens;
import cn.callebex.n2ping.UI.Activity.AppStartActivity;
import cn.callebex.n2ping.UI.Activity.BindAccountActivity;
import cn.callebex.n2ping.UI.Activity.BindEAAccountActivity;
import cn.callebex.n2ping.UI.Activity.BindPNAccountActivity;
import cn.callebex.n2ping.UI.Activity.LoginEAActivity;
import cn.callebex.n2ping.UI.Activity.LoginPNActivity;
import cn.callebex.n2ping.UI.Activity.OldOrNewUserActivity;
import cn.callebex.n2ping.UI.Activity.SpeedActivity;
import cn.callebex.n2ping.UI.Activity.UserActivity;
import cn.callebex.n2ping.wxapi.WXEntryActivity;

import com.alipay.sdk.app.AuthTask;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.server.ApiServer;

/** Job 8 (QQ / Weibo / WeChat sign-in, first-time new or linked account) and job 10 (linking in the user centre). */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * Shared by every test in the class; its accounts map, codes and log are what the assertions
     * inspect.
     */
    static ApiServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = Screens.startApiServer();
        // These system properties send QQ graph and Weibo API calls to the in-process server and
        // give the Alipay auth target id.
        System.setProperty("n2ping.qq_graph", server.url());
        System.setProperty("n2ping.weibo_api", server.url());
        System.setProperty("n2ping.alipay_target_id", "n2ping-auth-1");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        System.clearProperty("n2ping.alipay_target_id");   // other classes see the setting unset
    }

    @Before
    public void installSignInApps() {
        // Registers QQ and WeChat as installed packages in the shadow package manager before each
        // test.
        for (String pkg : new String[]{"com.tencent.mobileqq", "com.tencent.mm"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            shadowOf(app().getPackageManager()).installPackage(info);
        }
        // Emptying the accounts lets tests assert exact counts, such as a single account after two
        // sign-ins.
        server.accounts.clear();
        // Resets the cancel flags that cancelledSignInStaysOnLoginScreen turns on, since statics
        // outlive a test.
        Tencent.standInCancel = SsoHandler.standInCancel = WXAPIFactory.standInCancel = AuthTask.standInCancel = false;
        Screens.freshState();
    }

    @After
    public void closeScreens() {
        Screens.closeAll();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until cond holds (xUtils answers on real threads, then posts to the main looper). */
    static void until(BooleanSupplier cond) throws InterruptedException {
        // At most 400 rounds of idling plus a 10 ms sleep, about 4 s, before failing with the last
        // toast and the server log.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out; toast=" + ShadowToast.getTextOfLatestToast() + "\n" + server.log());
    }

    /** The next activity the app starts (waiting for it), checked to be of the given class. */
    static Intent started(Class<?> cls) throws InterruptedException {
        Intent[] next = new Intent[1];
        until(() -> {   // requests without a component (e.g. permissions) are passed over
            while ((next[0] = shadowOf(app()).getNextStartedActivity()) != null && next[0].getComponent() == null) ;
            return next[0] != null;
        });
        // A started activity of another class fails here instead of being skipped.
        assertEquals(cls.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    static <T extends Activity> T open(Class<T> cls, Intent intent) {
        return Screens.build(cls, intent);
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Calls the stand-in server as the app does (encrypted form body), to set up accounts. */
    static JSONObject api(String path, JSONObject q) throws Exception {
        return Screens.api(server, path, q);
    }

    static ApiServer.Account phoneAccount(String phone, String password) throws Exception {
        api("l3client/phone/verify-code", new JSONObject().put("country_code", "86").put("phone", phone).put("type", "REGISTER"));
        // Reads the SMS code the server kept under "REGISTER 86 <phone>" instead of parsing its
        // log.
        api("api/user/register", new JSONObject().put("country_code", "86").put("phone", phone).put("password", password)
                .put("code", server.codes.get("REGISTER 86 " + phone)));
        return server.account(phone);
    }

    @Test
    public void qqFirstSignInCreatesAccountThenSignsInDirectly() throws Exception {
        // A null intent opens the login screen plainly; the QQ identity is not yet linked, so the
        // app asks whether this is a new or existing account.
        open(LoginPNActivity.class, null).findViewById(R.id.login_qq).performClick();
        Intent choice = started(OldOrNewUserActivity.class);

        open(OldOrNewUserActivity.class, choice).findViewById(R.id.oon_new_user).performClick();
        Intent home = started(SpeedActivity.class);
        // BaseInfo.uid holds the signed-in account's id as a string.
        ApiServer.Account a = server.accounts.get(Integer.parseInt(BaseInfo.uid));
        assertEquals(Tencent.STAND_IN_OPENID, a.sns.get("qq"));
        assertEquals(a.username(), home.getStringExtra("USER_NAME"));

        // the linked QQ identity now signs straight in
        LoginPNActivity login = open(LoginPNActivity.class, null);
        // The second QQ sign-in skips the choice screen and goes straight home.
        login.findViewById(R.id.login_qq).performClick();
        assertEquals(a.username(), started(SpeedActivity.class).getStringExtra("USER_NAME"));
        assertTrue(login.isFinishing());
        // Still one account, so signing in again created none.
        assertEquals(1, server.accounts.size());

        // the next start of the app signs in again by itself; after logging out it stays on the launcher
        open(AppStartActivity.class, new Intent());
        assertEquals(a.username(), started(SpeedActivity.class).getStringExtra("USER_NAME"));
        open(UserActivity.class, new Intent()).findViewById(R.id.bt_user_logout).performClick();
        // Waits for the logout request so that the count below is taken after it.
        until(() -> server.log().contains("POST /l3client/user/logout"));
        // Splitting on the endpoint gives one more piece than its occurrences, so equal lengths
        // before and after mean no new union-login request.
        int signIns = server.log().split("user/union-login").length;
        open(AppStartActivity.class, new Intent());
        // About half a second of idle rounds, in which any automatic sign-in would have been sent.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(signIns, server.log().split("user/union-login").length);
        while (shadowOf(app()).getNextStartedActivity() != null) ;   // the logout's login screen
        // Nothing was started beyond the logout's login screen.
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void alipayFirstSignInCreatesAccountThenSignsInDirectly() throws Exception {
        open(LoginPNActivity.class, null).findViewById(R.id.login_alipay).performClick();
        open(OldOrNewUserActivity.class, started(OldOrNewUserActivity.class)).findViewById(R.id.oon_new_user).performClick();
        started(SpeedActivity.class);
        ApiServer.Account a = server.accounts.get(Integer.parseInt(BaseInfo.uid));
        assertEquals(AuthTask.STAND_IN_USER_ID, a.sns.get("alipay"));
        // The Alipay flow first asks the server to sign its request.
        assertTrue(server.log().contains("POST /api/alipay/sign"));

        // The email login screen has the same Alipay button and behaves the same way.
        LoginEAActivity login = open(LoginEAActivity.class, null);
        login.findViewById(R.id.login_alipay).performClick();
        assertEquals(a.username(), started(SpeedActivity.class).getStringExtra("USER_NAME"));
        assertTrue(login.isFinishing());
        assertEquals(1, server.accounts.size());
    }

    @Test
    public void weiboFirstSignInLinksExistingPhoneAccount() throws Exception {
        // An existing phone account that the Weibo identity will be linked to.
        ApiServer.Account a = phoneAccount("13800000001", "abc123");
        open(LoginEAActivity.class, null).findViewById(R.id.login_weibo).performClick();
        open(OldOrNewUserActivity.class, started(OldOrNewUserActivity.class)).findViewById(R.id.oon_old_user).performClick();

        BindPNAccountActivity bind = open(BindPNAccountActivity.class, started(BindPNAccountActivity.class));
        type(bind, R.id.ed_PNbind_ph, "13800000001");
        type(bind, R.id.ed_PNbind_password, "wrong1");
        bind.findViewById(R.id.bt_PNbind_confirm).performClick();
        // Waits for the server's rejection toast; the failed attempt must neither link Weibo nor
        // close the screen.
        until(() -> "Wrong user name or password".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(a.sns.get("weibo"));
        assertFalse(bind.isFinishing());

        type(bind, R.id.ed_PNbind_password, "abc123");
        bind.findViewById(R.id.bt_PNbind_confirm).performClick();
        assertEquals("13800000001", started(SpeedActivity.class).getStringExtra("USER_NAME"));
        assertEquals(SsoHandler.STAND_IN_UID, a.sns.get("weibo"));
        // After linking, the app is signed in as the existing phone account rather than a new one.
        assertEquals(String.valueOf(a.uid), BaseInfo.uid);
    }

    /** A closed phone-link screen no longer takes the country picker's answer. */
    @Test
    public void closedPhoneLinkScreenIgnoresCountryPick() {
        // The screen goes through its whole lifecycle to destroyed before the broadcast is sent.
        BindPNAccountActivity bind = Robolectric.buildActivity(BindPNAccountActivity.class).setup().pause().stop().destroy().get();
        // sendBroadcastSync delivers to registered receivers before returning, so the check right
        // after is final; code 44 would replace the default +86 if a receiver still acted.
        LocalBroadcastManager.getInstance(app()).sendBroadcastSync(new Intent("cn.callebex.n2ping.select.area").putExtra("code", "44"));
        assertEquals("+86", ((TextView) bind.findViewById(R.id.tv_country_code)).getText().toString());
    }

    @Test
    public void wechatFirstSignInLinksExistingEmailAccount() throws Exception {
        // An email account created directly on the server, to be linked below.
        api("l3client/user/mail-register", new JSONObject().put("mail", "wx@example.com").put("password", "abc123"));
        ApiServer.Account a = server.account("wx@example.com");
        open(LoginPNActivity.class, null).findViewById(R.id.login_wechat).performClick();
        // WeChat answers by starting the app's entry activity
        open(WXEntryActivity.class, started(WXEntryActivity.class));
        open(OldOrNewUserActivity.class, started(OldOrNewUserActivity.class)).findViewById(R.id.oon_old_user).performClick();
        // The phone-link screen's email option leads to the email-link screen.
        open(BindPNAccountActivity.class, started(BindPNAccountActivity.class)).findViewById(R.id.tv_PNbind_useemail).performClick();

        BindEAAccountActivity bind = open(BindEAAccountActivity.class, started(BindEAAccountActivity.class));
        type(bind, R.id.ed_EAbind_address, "wx@example.com");
        type(bind, R.id.ed_EAbind_password, "abc123");
        bind.findViewById(R.id.bt_EAbind_confirm).performClick();
        assertEquals("wx@example.com", started(SpeedActivity.class).getStringExtra("USER_NAME"));
        // The account records the WeChat code with its "wechat-code-" prefix removed.
        assertEquals(WXAPIFactory.STAND_IN_CODE.substring("wechat-code-".length()), a.sns.get("wechat"));
    }

    @Test
    public void userCentreLinksQqWeiboAndWechat() throws Exception {
        ApiServer.Account a = phoneAccount("13800000002", "abc123");
        // Sets the signed-in user directly instead of logging in through the screens.
        BaseInfo.uid = String.valueOf(a.uid);
        BindAccountActivity centre = open(BindAccountActivity.class, null);
        Button qq = centre.findViewById(R.id.bt_qq), weibo = centre.findViewById(R.id.bt_weibo),
                wechat = centre.findViewById(R.id.bt_wechat), phone = centre.findViewById(R.id.bt_phone);
        // The phone button becomes disabled once the centre has loaded, because the account is
        // phone-registered; the other buttons stay enabled since nothing else is linked.
        until(() -> !phone.isEnabled());
        assertTrue(qq.isEnabled() && weibo.isEnabled() && wechat.isEnabled());

        // Each button disables after its link succeeds; WeChat's answer again arrives through
        // WXEntryActivity.
        qq.performClick();
        until(() -> !qq.isEnabled());
        weibo.performClick();
        until(() -> !weibo.isEnabled());
        wechat.performClick();
        WXEntryActivity entry = open(WXEntryActivity.class, started(WXEntryActivity.class));
        until(() -> !wechat.isEnabled());
        assertTrue(entry.isFinishing());
        // The QQ button's label changes to the app's linked text.
        assertEquals("已绑定", qq.getText().toString());
        // QQ, Weibo and WeChat give three linked identities; the phone number is not counted among
        // them.
        assertEquals(3, a.sns.size());
        assertEquals(1, server.accounts.size());
    }

    @Test
    public void cancelledSignInStaysOnLoginScreen() throws Exception {
        // Only QQ, Weibo and WeChat are set to cancel here; Alipay is switched later, after the
        // WeChat checks.
        Tencent.standInCancel = true;
        SsoHandler.standInCancel = true;
        WXAPIFactory.standInCancel = true;
        LoginPNActivity login = open(LoginPNActivity.class, null);

        login.findViewById(R.id.login_qq).performClick();
        // The cancelled QQ answer is handled on the main looper, so one idle is enough to show its
        // toast.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("授权失败", ShadowToast.getTextOfLatestToast());
        login.findViewById(R.id.login_weibo).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The loading dialog opened for Weibo is hidden again after the cancel.
        assertFalse(BaseInfo.app_loading_Dialog.isShowing());

        login.findViewById(R.id.login_wechat).performClick();
        WXEntryActivity entry = open(WXEntryActivity.class, started(WXEntryActivity.class));
        assertEquals("授权取消", ShadowToast.getTextOfLatestToast());
        assertTrue(entry.isFinishing());
        // After WeChat's cancel the loading dialog field is null, not merely hidden.
        assertNull(BaseInfo.app_loading_Dialog);

        AuthTask.standInCancel = true;
        login.findViewById(R.id.login_alipay).performClick();
        // String.valueOf turns a missing toast into "null", so the wait keeps polling instead of
        // throwing.
        until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("授权失败"));
        assertFalse(BaseInfo.app_loading_Dialog.isShowing());

        // No cancelled sign-in started any screen, closed the login screen or created an account.
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertFalse(login.isFinishing());
        assertTrue(server.accounts.isEmpty());
    }
}
