package cn.callebex.n2ping.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcelable;

import cn.callebex.n2ping.BaseClass.Entrance;
import cn.callebex.n2ping.BaseClass.Exit;
import cn.callebex.n2ping.BaseClass.PathList;
import cn.callebex.n2ping.VPN.TestService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Map;

import stubs.server.ApiServer;
import stubs.server.Gateway;

/** Job 20: TestService probes every entrance x exit pair through the gateway and announces the best path. */
@RunWith(RobolectricTestRunner.class)
public class PathTestServiceTest {
    Gateway gateway;

    @After
    public void tearDown() {
        // The gateway stays null in restartWithoutIntentDoesNotCrash, which starts none, so the
        // check is needed.
        if (gateway != null) gateway.stop();
    }

    /**
     * Every entrance points at loopback, so only the port tells entrances apart and identifies the
     * winner in the broadcast.
     */
    static Parcelable entrance(int port) {
        Entrance e = new Entrance();
        e.setIp("127.0.0.1");
        e.setPort(String.valueOf(port));
        return Parcels.wrap(e);
    }

    static Parcelable exit(String addr) {
        Exit x = new Exit();
        x.setAddr(addr);
        x.setNat(ApiServer.nat("127.0.0.1"));
        return Parcels.wrap(x);
    }

    /** Runs TestService as the system does and waits (bounded) for its VPNSTART broadcast. */
    static Intent runTestService(ArrayList<Parcelable> entrances, ArrayList<Parcelable> exits) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent start = new Intent(app, TestService.class)
                .putParcelableArrayListExtra("ENTRANCE_LIST", entrances)
                .putParcelableArrayListExtra("EXIT_LIST", exits)
                .putExtra("FLOW_ID", 7).putExtra("FLOW_LEVEL", 1);
        Robolectric.buildService(TestService.class, start).create().startCommand(0, 1);
        // Each pass is bounded by wall-clock time. It idles the main looper so posted work runs,
        // then scans every broadcast sent so far. The 20 ms sleep lets the service's probe threads
        // make progress between passes.
        long end = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent i : shadowOf(app).getBroadcastIntents())
                if ("VPNSTART".equals(i.getAction())) return i;
            Thread.sleep(20);
        }
        throw new AssertionError("no VPNSTART");
    }

    @Test
    public void picksNearestEntranceAndSendsVpnStart() throws Exception {
        // Two gateway ports with per-port latencies of 10 ms and 200 ms. The far one is listed
        // first, so the test fails if selection follows list order rather than measured delay.
        gateway = Gateway.start(0, 0);
        int near = gateway.ports.get(1), far = gateway.ports.get(0);
        gateway.latencyMs.put(near, 10);
        gateway.latencyMs.put(far, 200);
        ArrayList<Parcelable> entrances = new ArrayList<>();
        entrances.add(entrance(far));
        entrances.add(entrance(near));
        ArrayList<Parcelable> exits = new ArrayList<>();
        exits.add(exit("1-2"));

        Intent vpnStart = runTestService(entrances, exits);

        // Two entrances times one exit gives two probed paths.
        assertEquals(2, PathList.p_list.size());
        Entrance best = Parcels.unwrap(vpnStart.getParcelableExtra("ENTRANCE"));
        assertEquals(String.valueOf(near), best.getPort());
        assertEquals("1-2", vpnStart.getStringExtra("EXIT_ID"));
        // On loopback with no drops configured, every path should record zero loss.
        for (Map<String, Object> path : PathList.p_list) assertEquals(0L, path.get("LOST_A"));
        assertTrue(gateway.received.get(300).get() >= 20);   // ten samples per path
        assertTrue(gateway.received.get(500).get() >= 10);   // five heartbeats per path
    }

    /** A sticky restart (no intent) leaves the service idle instead of crashing it. */
    @Test
    public void restartWithoutIntentDoesNotCrash() {
        // The test passes as long as handling a null intent throws nothing.
        Robolectric.buildService(TestService.class).create().get().onStartCommand(null, 0, 1);
    }

    @Test
    public void deadEntranceIsReportedOnceAndSkipped() throws Exception {
        gateway = Gateway.start(0);
        int live = gateway.ports.get(0);
        // The socket is bound but never answers, so probes sent to its port time out. It stays
        // open until the finally block, keeping that port taken for the whole test.
        java.net.DatagramSocket dead = new java.net.DatagramSocket(0, java.net.InetAddress.getLoopbackAddress());
        try {
            ArrayList<Parcelable> entrances = new ArrayList<>();
            entrances.add(entrance(dead.getLocalPort()));
            entrances.add(entrance(live));
            ArrayList<Parcelable> exits = new ArrayList<>();
            exits.add(exit("1-2"));
            // t0 is taken before the start, so the elapsed time includes the dead path's retries.
            long t0 = System.currentTimeMillis();

            Intent vpnStart = runTestService(entrances, exits);

            // The dead path reports once, after its own retries (about 7.5 s), not once per give-up.
            assertTrue(System.currentTimeMillis() - t0 > 6000);
            // Only the live entrance times one exit remains; the dead entrance leaves no path
            // entry.
            assertEquals(1, PathList.p_list.size());
            Entrance best = Parcels.unwrap(vpnStart.getParcelableExtra("ENTRANCE"));
            assertEquals(String.valueOf(live), best.getPort());
        } finally {
            dead.close();
        }
    }
}
