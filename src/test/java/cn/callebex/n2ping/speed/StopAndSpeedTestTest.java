/*
 * These Robolectric tests cover stopping an acceleration and the UDP speed test. The first test
 * starts "accelerate all" on a paid account and waits for SnifferService, noting the flow id held
 * in CallebexCore. It then advances the main looper's clock to reach NewsActivity, presses stop,
 * and checks the logged end request, the server's flow table and the StopVPN broadcast. The
 * speed-test cases point CallebexCore.app_optimal at a loopback entrance. One starts with a port
 * that has no listener and opens the gateway on it after the first probe, so loss and delay can be
 * checked. The other runs the private probe runnable directly to count open file descriptors.
 */
package cn.callebex.n2ping.speed;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.Duration;

import cn.callebex.n2ping.BaseClass.BaseInfo;
import cn.callebex.n2ping.R;
import cn.callebex.n2ping.UI.Activity.NewsActivity;
import cn.callebex.n2ping.UI.Activity.SpeedActivity;
import cn.callebex.n2ping.UI.Activity.SpeedTest;
import cn.callebex.n2ping.UI.Activity.VPNActivity;
import cn.callebex.n2ping.VPN.SnifferService;
import cn.callebex.n2ping.core.callebex.CallebexCore;
import cn.callebex.n2ping.core.callebex.OptimalEntranceExit;
import stubs.server.Gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 14 (stop acceleration) and 15 (speed test), from the screen that offers them. */
public class StopAndSpeedTestTest extends SpeedTestBase {

    /** Job 14: "stop" ends the server's flow with its real id, sends StopVPN and closes the acceleration screens. */
    @Test
    public void stopEndsTheFlow() throws Exception {
        // The account is paid so that pressing "accelerate all" starts acceleration instead of
        // showing the refusal.
        SpeedActivity home = logIn(account(true));
        idleUntil("start buttons", () -> home.findViewById(R.id.bt_speedAll).getVisibility() == View.VISIBLE);
        click(home, R.id.bt_speedAll);
        VPNActivity vpn = next(home, VPNActivity.class);
        awaitService(SnifferService.class);
        // The flow id is read from the static only after SnifferService has started, and it must
        // match a flow the server is holding.
        int flow = CallebexCore.app_flow_id;
        assertTrue(server.flows.containsKey(flow));

        // The paused looper clock is pushed 8 s ahead, past the 7 s counter, so the VPN screen
        // moves on to NewsActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));   // the 7 s counter ends
        NewsActivity news = next(vpn, NewsActivity.class);
        click(news, R.id.news_stop);
        idleUntil("flow ended", () -> news.isFinishing());
        // The (?s) flag lets .* span the log's newlines. The pattern fixes the uid, accepts any
        // mac and requires the exact numeric flow id in the end request body.
        assertTrue(server.log(), server.log().matches("(?s).*POST /l3client/speed/end \\{\"uid\":\"" + BaseInfo.uid
                + "\",\"mac\":\"[^\"]*\",\"flow_id\":" + flow + ",.*"));
        assertFalse(server.flows.containsKey(flow));
        assertTrue(vpn.isFinishing());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "StopVPN".equals(i.getAction())));
    }

    /** The quality icon's main colour (red or green). */
    static int quality(SpeedTest test) {
        // The centre pixel decides the colour, and only its red and green channels are compared.
        // For example, a pixel of (200, 40, 40) gives RED, and (40, 200, 40) gives GREEN.
        Bitmap icon = ((BitmapDrawable) ((ImageView) test.findViewById(R.id.iv_quality)).getDrawable()).getBitmap();
        int c = icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2);
        return Color.red(c) > Color.green(c) ? Color.RED : Color.GREEN;
    }

    /** Job 15: type-100 probes to the current entrance; a lost one shows 9999, five give the loss, stop the totals. */
    @Test
    public void speedTestShowsDelayAndLoss() throws Exception {
        // Binding port 0 lets the system choose a free UDP port, and closing the socket again
        // leaves nothing listening on it. This makes the first probe go unanswered.
        gateway.stop();
        DatagramSocket free = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        int port = free.getLocalPort();
        free.close();
        OptimalEntranceExit best = new OptimalEntranceExit();
        best.setEntranceIP("127.0.0.1");
        best.setEntrancePort(port);
        // The entrance set here is where the probes go, and the ip extra checked below must match
        // it.
        CallebexCore.app_optimal = best;
        // Later checks pair the lost probe's 9999 with red, and a delay under 100 with green.
        BaseInfo.speed_test_range_part1 = 100;   // the startup answer's ranges
        BaseInfo.speed_test_range_part2 = 300;

        NewsActivity news = start(NewsActivity.class, new Intent());
        click(news, R.id.bt_speed_test);
        Intent intent = awaitStarted(news, SpeedTest.class);
        assertEquals("127.0.0.1", intent.getStringExtra("ip"));
        SpeedTest test = start(SpeedTest.class, intent);
        click(test, R.id.bt_start_test);
        // The button's label changes once a test is running, and the next click on it stops the
        // test.
        assertEquals("停止检测", text(test, R.id.bt_start_test));

        idleUntil("first probe lost", 5000, () -> "9999".equals(text(test, R.id.tv_delay)));
        assertEquals(Color.RED, quality(test));
        // The gateway opens on the same port after the first probe is lost, so the other four
        // probes are answered.
        gateway = Gateway.start(port);                   // the entrance answers from the second probe on
        // One lost probe out of five gives 1 / 5 × 100 = 20 percent loss, and the gateway counts 4
        // type-100 packets.
        idleUntil("five probes", 15000, () -> "20".equals(text(test, R.id.tv_packet_lose_probability)));
        assertEquals(4, gateway.received.get(100).get());
        long delay = Long.parseLong(text(test, R.id.tv_delay));
        assertTrue(delay < 100);
        assertEquals(Color.GREEN, quality(test));

        // The second click stops the test and shows the totals: 5 packets and 20 percent loss. The
        // maximum delay is given in ms, and the minimum does not start with the lost probe's 9999.
        click(test, R.id.bt_start_test);
        assertEquals(View.VISIBLE, test.findViewById(R.id.ll_finally_data).getVisibility());
        assertEquals("5", text(test, R.id.tv_total_packet));
        assertEquals("20%", text(test, R.id.tv_total_lost_probability));
        assertTrue(text(test, R.id.tv_max_delay).matches("\\d+ms"));
        assertFalse(text(test, R.id.tv_min_delay).startsWith("9999"));
    }

    /** Each probe closes its socket: twenty probes leave no more descriptors open than before. */
    @Test
    public void probesCloseTheirSockets() throws Exception {
        OptimalEntranceExit best = new OptimalEntranceExit();
        best.setEntranceIP("127.0.0.1");
        best.setEntrancePort(gateway.ports.get(0));
        CallebexCore.app_optimal = best;
        SpeedTest test = start(SpeedTest.class, new Intent().putExtra("ip", "127.0.0.1"));
        // Reflection reaches the private probe runnable so that each probe runs at once on the
        // test thread, without waiting for the screen's timer.
        Field probe = SpeedTest.class.getDeclaredField("runnable_udp");
        probe.setAccessible(true);
        // /proc/self/fd lists this process's open descriptors. The slack of 10 absorbs unrelated
        // ones, while 20 sockets left open would exceed it.
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 20; i++) ((Runnable) probe.get(test)).run();
        // Each run sends exactly one type-100 packet, so twenty runs must add up to 20 at the
        // gateway.
        assertEquals(20, gateway.received.get(100).get());
        assertTrue(new File("/proc/self/fd").list().length < open + 10);
    }
}
