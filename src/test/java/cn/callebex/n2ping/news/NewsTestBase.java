package cn.callebex.n2ping.news;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.net.URL;
import java.time.Duration;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cn.callebex.n2ping.BaseClass.BaseInfo;
import cn.callebex.n2ping.R;
import cn.callebex.n2ping.Screens;
import cn.callebex.n2ping.UI.Activity.AppStartActivity;
import cn.callebex.n2ping.UI.Activity.LoginPNActivity;
import cn.callebex.n2ping.UI.Activity.SpeedActivity;
import stubs.server.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** News, pay, update and help screens against the API stand-in running in-process. */
@RunWith(RobolectricTestRunner.class)
public abstract class NewsTestBase {
    static ApiServer server;
    static int serial = (int) (System.nanoTime() % 100000);

    @BeforeClass
    public static void startServer() throws Exception {
        server = Screens.startApiServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void pauseFrames() {
        Screens.freshState();
        BaseInfo.pic_news = BaseInfo.artical_news = null;   // startup data an earlier test's server gave
        // Frames only when the clock is advanced: the home screen's banner animation loops forever.
        ShadowChoreographer.setPaused(true);
    }

    @After
    public void closeScreens() {
        Screens.closeAll();               // also ends the home screen's heartbeat timer
    }

    /** Runs the main looper, its clock following real time, until cond holds; xUtils answers arrive from real threads. */
    static void idleUntil(String what, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what + "\n" + server.log());
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static <T extends Activity> T start(Class<T> cls, Intent intent) {
        return Screens.build(cls, intent);
    }

    /** Waits for an intent that matches, started from `from` (the application when null), passing over others. */
    static Intent awaitStarted(Activity from, String what, Predicate<Intent> match) {
        Intent[] found = new Intent[1];
        idleUntil(what, () -> {
            for (Intent i; (i = from == null ? shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()
                    : shadowOf(from).getNextStartedActivity()) != null; ) {
                if (match.test(i)) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Opens, as the system would, the screen of class cls that `from` started. */
    static <T extends Activity> T next(Activity from, Class<T> cls) {
        return start(cls, awaitStarted(from, cls.getSimpleName(),
                i -> i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName())));
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A request straight to the stand-in in the app's wire format (to set up the account). */
    static JSONObject api(String path, JSONObject q) throws Exception {
        return Screens.api(server, path, q);
    }

    /** A page of the stand-in as a browser gets it. */
    static String get(String url) throws Exception {
        return new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Registers a phone account, logs in from the launcher and opens the home screen once startup answered. */
    static SpeedActivity loginToHome() throws Exception {
        String phone = String.format("1380%07d", ++serial), password = "abc123";
        api("l3client/phone/verify-code", new JSONObject().put("country_code", "86").put("phone", phone).put("type", "REGISTER"));
        Matcher m = Pattern.compile("SMS \\+86 " + phone + " REGISTER: (\\d{6})").matcher(server.log());
        if (!m.find()) fail("no SMS code");
        JSONObject r = api("api/user/register", new JSONObject().put("country_code", "86").put("phone", phone)
                .put("password", password).put("code", m.group(1)));
        assertEquals(r.toString(), 0, r.getInt("code"));
        AppStartActivity launcher = start(AppStartActivity.class, new Intent());
        click(launcher, R.id.bt_start_login);
        LoginPNActivity login = next(launcher, LoginPNActivity.class);
        ((EditText) login.findViewById(R.id.ed_PNlogin_ph)).setText(phone);
        ((EditText) login.findViewById(R.id.ed_PNlogin_password)).setText(password);
        click(login, R.id.bt_PNlogin_confirm);
        SpeedActivity home = next(login, SpeedActivity.class);
        idleUntil("startup data", () -> BaseInfo.pic_news != null);
        return home;
    }
}
