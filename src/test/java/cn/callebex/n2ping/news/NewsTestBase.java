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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cn.callebex.n2ping.BaseClass.BaseInfo;
import cn.callebex.n2ping.R;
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
    static SpeedActivity home;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ApiServer.start(0);
        System.setProperty("n2ping.pre", server.url());
        System.setProperty("n2ping.pre_h5", server.url());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void pauseFrames() {
        // Frames only when the clock is advanced: the home screen's banner animation loops forever.
        ShadowChoreographer.setPaused(true);
    }

    @After
    public void stopHeartbeat() {
        if (home != null) home.stopHearBeat();
        home = null;
    }

    /** Runs the main looper until cond holds; xUtils answers arrive from real threads. */
    static void idleUntil(String what, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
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
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Waits for a started activity's intent that matches, passing over the others started before it. */
    static Intent awaitStarted(String what, Predicate<Intent> match) {
        Intent[] found = new Intent[1];
        idleUntil(what, () -> {
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                if (match.test(i)) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Opens, as the system would, the screen of class cls that was started. */
    static <T extends Activity> T next(Class<T> cls) {
        return start(cls, awaitStarted(cls.getSimpleName(),
                i -> i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName())));
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A request straight to the stand-in in the app's wire format (to set up the account). */
    static JSONObject api(String path, JSONObject q) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + path).openConnection();
        c.setDoOutput(true);
        String body = "info=" + URLEncoder.encode(ApiServer.encode(q.put("language", "en").toString()), "UTF-8") + "&mobile=mobile";
        c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        return new JSONObject(new String(ApiServer.decode(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)), StandardCharsets.UTF_8));
    }

    /** A page of the stand-in as a browser gets it. */
    static String get(String url) throws Exception {
        return new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Registers a phone account, logs in on the real login screen and opens the home screen once startup answered. */
    static SpeedActivity loginToHome() throws Exception {
        String phone = String.format("1380%07d", ++serial), password = "abc12345";
        api("l3client/phone/verify-code", new JSONObject().put("country_code", "86").put("phone", phone).put("type", "REGISTER"));
        Matcher m = Pattern.compile("SMS \\+86 " + phone + " REGISTER: (\\d{6})").matcher(server.log());
        if (!m.find()) fail("no SMS code");
        JSONObject r = api("api/user/register", new JSONObject().put("country_code", "86").put("phone", phone)
                .put("password", password).put("code", m.group(1)));
        assertEquals(r.toString(), 0, r.getInt("code"));
        BaseInfo.pic_news = null;
        LoginPNActivity login = start(LoginPNActivity.class, new Intent());
        ((EditText) login.findViewById(R.id.ed_PNlogin_ph)).setText(phone);
        ((EditText) login.findViewById(R.id.ed_PNlogin_password)).setText(password);
        click(login, R.id.bt_PNlogin_confirm);
        home = next(SpeedActivity.class);
        idleUntil("startup data", () -> BaseInfo.pic_news != null);
        return home;
    }
}
