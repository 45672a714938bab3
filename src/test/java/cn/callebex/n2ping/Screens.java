package cn.callebex.n2ping;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayDeque;

import cn.callebex.n2ping.BaseClass.BaseInfo;

/**
 * Screens a test builds, closed again after it. All test classes share one sandbox, so the app's statics and
 * whatever a screen left running (heartbeat timers, receivers, BindAccountActivity's isBindAccount) outlive a test.
 */
public final class Screens {
    private static final ArrayDeque<ActivityController<?>> built = new ArrayDeque<>();

    public static <T extends Activity> T build(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent);
        built.push(c);
        return c.setup().get();
    }

    /** For @Before: the login state an earlier test (of any class) may have left, as in a fresh process. */
    public static void freshState() {
        BaseInfo.isBindAccount = false;
        BaseInfo.uid = BaseInfo.user_id = BaseInfo.phone_number = null;
        BaseInfo.provider = BaseInfo.access_token = BaseInfo.identity = BaseInfo.authcode = null;   // third-party sign-in
        BaseInfo.country_code = 0;
        BaseInfo.pop_open = BaseInfo.pop_open0 = false;
        BaseInfo.app_loading_Dialog = null;
    }

    /** For @After: closes (pause, stop, destroy) the screens built since the last call, newest first; leaves a fresh state. */
    public static void closeAll() {
        while (!built.isEmpty()) built.pop().close();
        freshState();
    }
}
