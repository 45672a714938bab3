/*
 * Runs the account screens under Robolectric against one ApiServer, which is started per test
 * class and shared through the static server field. Each test starts from Screens.freshState and
 * ends with Screens.closeAll. Tests open a screen with start, fill and press views with type and
 * click, follow the Intent it fires with awaitStarted or next, and read feedback with awaitSnack.
 * Accounts are created directly over the API with seedPhone or seedMail, and seedPhone reads its
 * verification code back from the server log through smsCode. Every wait goes through idleUntil,
 * which keeps draining the main looper until a condition holds.
 */
package cn.callebex.n2ping.account;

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

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cn.callebex.n2ping.R;
import cn.callebex.n2ping.Screens;
import stubs.server.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Account screens against the API stand-in running in-process; helpers to drive the real screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class AccountTestBase {
    /**
     * Shared by all tests of a class and live only between startServer and stopServer, so helpers
     * such as smsCode and api depend on that window.
     */
    static ApiServer server;
    /**
     * Seeded from System.nanoTime so that runs tend to get different numbers, e.g. nanoTime ending
     * in 437 gives 4370, so the first newPhone returns 13900004371. newPhone and newMail each
     * consume one value per call.
     */
    static final AtomicInteger serial = new AtomicInteger((int) (System.nanoTime() % 1000) * 10);

    @BeforeClass
    public static void startServer() throws Exception {
        server = Screens.startApiServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void freshState() {
        Screens.freshState();
    }

    @After
    public void closeScreens() {
        Screens.closeAll();
    }

    static String newPhone() {
        // While the counter is between 0 and 9999999 the result is the 1390 prefix plus the
        // counter zero-padded to seven digits, eleven digits in all.
        return String.format("1390%07d", serial.incrementAndGet());
    }

    static String newMail() {
        return "user" + serial.incrementAndGet() + "@example.com";
    }

    /** Runs the main looper until cond holds; xUtils answers arrive from real threads. */
    static void idleUntil(String what, BooleanSupplier cond) {
        // The deadline is ten seconds from the first call. The condition is tested before the
        // deadline, so one last check runs after time is up before the test fails.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling runs the tasks that have been posted to the main looper, which is where
            // answers from other threads arrive; without it cond could never change.
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                // The short sleep gives worker threads time to post more work before the next
                // idle.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interruption is rethrown unchecked, so callers need not declare it.
                throw new RuntimeException(e);
            }
        }
    }

    static <T extends Activity> T start(Class<T> cls, Intent intent) {
        return Screens.build(cls, intent);
    }

    /** Waits until `from` starts a screen, checked to be cls (requests without a component, e.g. permissions, are passed over). */
    static Intent awaitStarted(Activity from, Class<?> cls) {
        Intent[] next = new Intent[1];
        // The one-element array carries the found Intent out of the lambda. The inner loop
        // consumes each Intent it passes, so a skipped implicit Intent is gone for later calls
        // too.
        idleUntil(cls.getSimpleName() + " started", () -> {
            while ((next[0] = shadowOf(from).getNextStartedActivity()) != null && next[0].getComponent() == null) ;
            return next[0] != null;
        });
        // Fails if the first explicit Intent is for another screen. That Intent is consumed either
        // way.
        assertEquals(cls.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    /** Opens the screen `from` started, as the system would. */
    static <T extends Activity> T next(Activity from, Class<T> cls) {
        // Builds the target from the very Intent that was fired, so its extras reach the new
        // screen.
        return start(cls, awaitStarted(from, cls));
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // Idling after the click runs what the handler posted, so immediate effects such as a
        // started Intent can be seen at once. Network results still need idleUntil.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String snack(Activity a) {
        TextView t = a.findViewById(R.id.snackbar_text);
        // A null result means no snackbar text view is in this activity's views.
        return t == null ? null : t.getText().toString();
    }

    static String awaitSnack(Activity a) {
        idleUntil("snackbar", () -> snack(a) != null);
        return snack(a);
    }

    /** Last code the stand-in "sent" by SMS to +cc phone for type. */
    static String smsCode(String cc, String phone, String type) {
        // cc, phone and type go into the pattern unescaped; the callers shown pass digits and a
        // plain word. A log line "SMS +86 13900004371 REGISTER: 123456" yields 123456.
        Matcher m = Pattern.compile("SMS \\+" + cc + " " + phone + " " + type + ": (\\d{6})").matcher(server.log());
        // Only the last match is kept, so after repeated requests the newest code wins.
        String code = null;
        while (m.find()) code = m.group(1);
        if (code == null) fail("no SMS code for " + phone + " in the stand-in's log");
        return code;
    }

    /** A request straight to the stand-in, in the app's wire format (to set up accounts). */
    static JSONObject api(String path, JSONObject q) throws Exception {
        return Screens.api(server, path, q);
    }

    static void seedPhone(String phone, String password) throws Exception {
        // Requests a REGISTER code first; register must then quote the code that smsCode finds in
        // the server log.
        api("l3client/phone/verify-code", new JSONObject().put("country_code", "86").put("phone", phone).put("type", "REGISTER"));
        JSONObject r = api("api/user/register", new JSONObject().put("country_code", "86").put("phone", phone)
                .put("password", password).put("code", smsCode("86", phone, "REGISTER")));
        // Success is a reply code of 0. The whole reply serves as the failure message.
        assertEquals(r.toString(), 0, r.getInt("code"));
    }

    static void seedMail(String mail, String password) throws Exception {
        JSONObject r = api("l3client/user/mail-register", new JSONObject().put("mail", mail).put("password", password));
        assertEquals(r.toString(), 0, r.getInt("code"));
    }
}
