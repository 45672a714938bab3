package cn.callebex.n2ping.speed;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cn.callebex.n2ping.R;
import cn.callebex.n2ping.Screens;
import cn.callebex.n2ping.UI.Activity.AppStartActivity;
import cn.callebex.n2ping.UI.Activity.LoginPNActivity;
import cn.callebex.n2ping.UI.Activity.SpeedActivity;
import stubs.server.ApiServer;
import stubs.server.Gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Home, acceleration and speed-test screens against the API (and gateway) stand-ins on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public abstract class SpeedTestBase {
    static ApiServer server;
    static final AtomicInteger serial = new AtomicInteger((int) (System.nanoTime() % 1000) * 10);
    Gateway gateway;

    @BeforeClass
    public static void startServer() throws Exception {
        server = Screens.startApiServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void startGateway() throws Exception {
        Screens.freshState();
        // Frames only when the clock is advanced: the home screen's banner animation loops forever,
        // and with a frame at once after each one, idle() would never return.
        ShadowChoreographer.setPaused(true);
        gateway = Gateway.start(0);
        server.entranceIp = "127.0.0.1";
        server.entrancePorts = java.util.Collections.singletonList(gateway.ports.get(0));
    }

    @After
    public void tearDown() {
        Screens.closeAll();               // also ends the home screens' heartbeat timers
        gateway.stop();
    }

    /** Runs the main looper, its clock following real time, until cond holds; xUtils answers and probes come from real threads. */
    static void idleUntil(String what, long ms, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + ms;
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

    static void idleUntil(String what, BooleanSupplier cond) {
        idleUntil(what, 10000, cond);
    }

    static <T extends Activity> T start(Class<T> cls, Intent intent) {
        return Screens.build(cls, intent);
    }

    /** Waits until `from` starts an activity of class cls (passing over others, e.g. permission requests). */
    static Intent awaitStarted(Activity from, Class<?> cls) {
        Intent[] found = new Intent[1];
        idleUntil(cls.getSimpleName() + " started", () -> {
            for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; )
                if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
                    found[0] = i;
                    return true;
                }
            return false;
        });
        return found[0];
    }

    static <T extends Activity> T next(Activity from, Class<T> cls) {
        return start(cls, awaitStarted(from, cls));
    }

    /** The next service the app started (in any context) of class cls. */
    static Intent awaitService(Class<?> cls) {
        Intent[] found = new Intent[1];
        idleUntil(cls.getSimpleName() + " started", 20000, () -> {
            Intent i;
            while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
                if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
                    found[0] = i;
                    return true;
                }
            return false;
        });
        return found[0];
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static JSONObject api(String path, JSONObject q) throws Exception {
        return Screens.api(server, path, q);
    }

    /** Registers a phone account on the stand-in (password "abc123"); paid only if asked (test-only). */
    static ApiServer.Account account(boolean paid) throws Exception {
        String phone = String.format("1380%07d", serial.incrementAndGet());
        api("l3client/phone/verify-code", new JSONObject().put("country_code", "86").put("phone", phone).put("type", "REGISTER"));
        Matcher m = Pattern.compile("SMS \\+86 " + phone + " REGISTER: (\\d{6})").matcher(server.log());
        if (!m.find()) fail("no SMS code");
        JSONObject r = api("api/user/register", new JSONObject().put("country_code", "86").put("phone", phone)
                .put("password", "abc123").put("code", m.group(1)));
        assertEquals(r.toString(), 0, r.getInt("code"));
        ApiServer.Account a = server.account(phone);
        if (paid) a.expireAt = System.currentTimeMillis() + 86400000L;
        return a;
    }

    /** From the launcher: log in with the phone and password, and open the home screen it leads to. */
    SpeedActivity logIn(ApiServer.Account a) {
        AppStartActivity launcher = start(AppStartActivity.class, new Intent());
        click(launcher, R.id.bt_start_login);
        LoginPNActivity login = next(launcher, LoginPNActivity.class);
        ((EditText) login.findViewById(R.id.ed_PNlogin_ph)).setText(a.phone);
        ((EditText) login.findViewById(R.id.ed_PNlogin_password)).setText("abc123");
        click(login, R.id.bt_PNlogin_confirm);
        return next(login, SpeedActivity.class);
    }
}
