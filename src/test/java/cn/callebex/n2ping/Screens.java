package cn.callebex.n2ping;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;

import cn.callebex.n2ping.BaseClass.BaseInfo;
import stubs.server.ApiServer;

/**
 * Screens a test builds, closed again after it, and the API stand-in they talk to. All test classes share one sandbox, so the app's statics and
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

    /** For @BeforeClass: the API stand-in on this machine, with the app's hosts pointed at it. */
    public static ApiServer startApiServer() throws Exception {
        ApiServer server = ApiServer.start(0);
        System.setProperty("n2ping.pre", server.url());
        System.setProperty("n2ping.pre_h5", server.url());
        return server;
    }

    /** Calls the API stand-in as the app does (encrypted form body, English answers), to set up accounts. */
    public static JSONObject api(ApiServer server, String path, JSONObject q) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + path).openConnection();
        c.setDoOutput(true);
        String body = "info=" + URLEncoder.encode(ApiServer.encode(q.put("language", "en").toString()), "UTF-8") + "&mobile=mobile";
        c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        String answer = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new JSONObject(new String(ApiServer.decode(answer), StandardCharsets.UTF_8));
    }
}
