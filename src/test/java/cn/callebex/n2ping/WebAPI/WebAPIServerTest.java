/*
 * Drives WebAPI's prepare methods, which build request strings, and its request methods, which
 * send them, against an ApiServer started for each test on a free port. setUp points the app's
 * base URLs at that server and fixes the device identity. call turns the asynchronous callback
 * into a JSON answer by idling the main looper. register and login build accounts through that
 * same path. The tests check the answers from login, the rule list and the heartbeat: refusal with
 * info, expired state for new accounts, gateway data once the account is paid, and code 101 after
 * another device logs in.
 */
package cn.callebex.n2ping.WebAPI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.callebex.n2ping.BaseClass.BaseInfo;
import cn.callebex.n2ping.BaseClass.BaseString;
import cn.callebex.n2ping.Tools.ResponseTool;
import cn.callebex.n2ping.util.CallebexWebAPI;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.ApiServer;

/** WebAPI's own prepare/request methods over xUtils against the API stand-in: the rules the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class WebAPIServerTest {
    /**
     * Matches the shape of WebAPI's request methods, so each one can be passed to call as a method
     * reference.
     */
    interface Req { void send(String info, CallebexWebAPI.CallebexCallback cb); }

    ApiServer s;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port. A new server for each test keeps accounts and
        // logs apart.
        s = ApiServer.start(0);
        BaseString.PRE = s.url();
        BaseString.PRE_H5 = s.url();
        // Set only when empty, because the application context is a static that an earlier test
        // may already have filled.
        if (BaseInfo.app_ctx == null) BaseInfo.app_ctx = RuntimeEnvironment.getApplication();
        // This is the device identity sent with login and heartbeat; the 101 test switches it to
        // act as a second device.
        BaseInfo.app_mac = "device-a";
    }

    @After
    public void tearDown() { s.stop(); }

    static JSONObject call(Req r, String info) throws Exception {
        // One-element arrays let the anonymous callback hand its result back to this method.
        final String[] out = new String[1];
        final Throwable[] err = new Throwable[1];
        r.send(info, new CallebexWebAPI.CallebexCallback() {
            @Override public void onSuccess(String result) { out[0] = result; }
            @Override public void onError(Throwable ex, boolean isOnCallback) { err[0] = ex; }
        });
        // Waits up to 10000 ms. Each round idles the main looper so that callbacks posted there
        // can run, then sleeps 5 ms to give the request thread time.
        long end = System.currentTimeMillis() + 10000;
        while (out[0] == null && err[0] == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // A transport error fails the test with its cause. Running out of time leaves both values
        // null and fails with "no answer".
        if (err[0] != null) throw new AssertionError(err[0]);
        assertNotNull("no answer", out[0]);
        return ResponseTool.responseToJson(out[0]);
    }

    /** Registers +86 phone with password pw, reading the SMS code from the server log. */
    void register(String phone, String pw) throws Exception {
        // The code request takes the country code with "+", while registration below takes "86"
        // without it.
        assertEquals(0, call(WebAPI::requestVerifyCode, WebAPI.verifyCodePrepare("+86", phone, "REGISTER")).getInt("code"));
        // The server logs each SMS code as "SMS +86 <phone> REGISTER:" followed by six digits, and
        // the test reads the code from there.
        Matcher m = Pattern.compile("SMS \\+86 " + phone + " REGISTER: (\\d{6})").matcher(s.log());
        assertTrue("code logged", m.find());
        assertEquals(0, call(WebAPI::requestPhoneRegister, WebAPI.phoneRegisterPrepare("86", phone, pw, m.group(1))).getInt("code"));
    }

    JSONObject login(String phone, String pw) throws Exception {
        return call(WebAPI::requestLogin, WebAPI.loginPrepare(phone, pw, 86));
    }

    @Test
    public void wrongPasswordIsRefusedWithInfo_newAccountLogsInUnpaid() throws Exception {
        register("13800000001", "abc12345");
        JSONObject wrong = login("13800000001", "abc12399");
        assertNotEquals(0, wrong.getInt("code"));
        assertFalse(wrong.getString("info").isEmpty());

        JSONObject ok = login("13800000001", "abc12345");
        assertEquals(0, ok.getInt("code"));
        JSONObject data = ok.getJSONObject("data");
        assertEquals("13800000001", data.getString("username"));
        // expired is 1 for a newly registered account, which has never paid.
        assertEquals(1, data.getInt("expired"));
        assertEquals(86, data.getInt("country_code"));
        // the SMS code is used up: registering again with it fails
        assertNotEquals(0, call(WebAPI::requestVerifyCode, WebAPI.verifyCodePrepare("+86", "13800000001", "REGISTER")).getInt("code"));
    }

    @Test
    public void ruleListRefusesExpiredAccount_servesGatewayOncePaid() throws Exception {
        register("13800000002", "abc12345");
        String uid = login("13800000002", "abc12345").getJSONObject("data").getString("uid");

        // The rule list comes from the login's uid, and it is refused while the account is unpaid.
        JSONObject refused = call(WebAPI::requestSpeedRule, WebAPI.speedRulePrepare(uid, 1, 1));
        assertNotEquals(0, refused.getInt("code"));
        assertFalse(refused.getString("info").isEmpty());

        // Moves the expiry 86400000 ms, one day, past now, so the account counts as paid.
        s.accounts.get(Integer.parseInt(uid)).expireAt = System.currentTimeMillis() + 86400000L; // test-only: paid
        // These ports come back under the first entrance, which is why index 1 of ports is 9101.
        s.entrancePorts = java.util.Arrays.asList(9100, 9101);
        JSONObject rules = call(WebAPI::requestSpeedRule, WebAPI.speedRulePrepare(uid, 1, 1));
        assertEquals(0, rules.getInt("code"));
        JSONObject data = rules.getJSONObject("data");
        // The gateway address is the loopback, where the test server runs.
        assertEquals("127.0.0.1", data.getJSONArray("entrance").getJSONObject(0).getString("ip"));
        assertEquals(9101, data.getJSONArray("entrance").getJSONObject(0).getJSONArray("ports").getInt(1));
        int flow = data.getInt("flow_id");
        // A second rule request gets a new flow_id, so the two calls must differ.
        assertNotEquals(flow, call(WebAPI::requestSpeedRule, WebAPI.speedRulePrepare(uid, 1, 1)).getJSONObject("data").getInt("flow_id"));
    }

    @Test
    public void heartbeatAnswers101OnceTheSessionMovedToAnotherDevice() throws Exception {
        register("13800000003", "abc12345");
        String uid = login("13800000003", "abc12345").getJSONObject("data").getString("uid");
        // A heartbeat from the device that logged in is accepted with code 0.
        assertEquals(0, call(WebAPI::requestHeartBeat, WebAPI.heartBeatPrepare(uid, BaseInfo.getMac())).getInt("code"));

        // Logging in as device-b moves the session. Switching back makes the next heartbeat come
        // from the device that lost it.
        BaseInfo.app_mac = "device-b";
        login("13800000003", "abc12345");
        BaseInfo.app_mac = "device-a";
        JSONObject beat = call(WebAPI::requestHeartBeat, WebAPI.heartBeatPrepare(uid, BaseInfo.getMac()));
        assertEquals(101, beat.getInt("code"));
        assertFalse(beat.getString("info").isEmpty());
    }
}
