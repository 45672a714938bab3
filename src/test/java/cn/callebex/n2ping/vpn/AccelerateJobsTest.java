package cn.callebex.n2ping.vpn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.EditText;

import cn.callebex.n2ping.R;
import cn.callebex.n2ping.Screens;
import cn.callebex.n2ping.UI.Activity.AppStartActivity;
import cn.callebex.n2ping.UI.Activity.ChooseAppAnimationActivity;
import cn.callebex.n2ping.UI.Activity.LoginPNActivity;
import cn.callebex.n2ping.UI.Activity.NewsActivity;
import cn.callebex.n2ping.UI.Activity.SpeedActivity;
import cn.callebex.n2ping.UI.Activity.VPNActivity;
import cn.callebex.n2ping.VPN.SnifferService;
import cn.callebex.n2ping.core.Packets;
import cn.callebex.n2ping.core.callebex.CallebexCore;
import cn.callebex.n2ping.core.callebex.OptimalEntranceExit;
import cn.callebex.n2ping.core.service.ChooseAppVpnService;
import cn.callebex.n2ping.core.service.HijackVpnService;

import org.json.JSONArray;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowVpnService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.run.ShadowTunBuilder;
import stubs.run.ShadowTunVpnService;
import stubs.server.ApiServer;
import stubs.server.Gateway;

/**
 * Jobs 12 and 13 (service part): acceleration from the home screen to a running VPN whose tun traffic goes through
 * the gateway stand-in, against the API stand-in, with the tun stand-in in place of the device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowTunBuilder.class, ShadowTunVpnService.class})
public class AccelerateJobsTest {
    static final InetAddress LO = InetAddress.getLoopbackAddress();
    static ApiServer server;
    static int serial = (int) (System.nanoTime() % 100000) * 10;
    Gateway gateway;
    SpeedActivity home;
    ServiceController<?> vpn;
    final java.util.List<AutoCloseable> closing = new ArrayList<>();
    DatagramSocket udpEcho;

    @BeforeClass
    public static void startServer() throws Exception {
        server = Screens.startApiServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() throws Exception {
        // The home screen's banner animation restarts itself forever; frames then run only as the clock is advanced.
        ShadowChoreographer.setPaused(true);
        ShadowTunBuilder.last = null;
        gateway = Gateway.start(0);
        server.entranceIp = "127.0.0.1";
        server.entrancePorts = Collections.singletonList(gateway.ports.get(0));
        server.pathReports.clear();
        // Speed-up rule: UDP to this machine; TCP matches no rule and goes direct.
        server.rules = new JSONArray().put(new JSONObject().put("id", 5).put("traffic_level", 1).put("exits", new JSONArray())
                .put("protocol", new JSONArray().put("udp")).put("port", new JSONArray().put("*"))
                .put("process", new JSONArray().put("*")).put("destination_ip_domain", new JSONArray().put("127.0.0.1"))
                .put("destination_area_id", new JSONArray()).put("destination_isp_id", new JSONArray()));
        server.dnsRules = new JSONArray().put(new JSONObject()
                .put("destination_domain", new JSONArray().put("*.example.com")).put("dns_server", "127.0.0.1"));
        udpEcho = new DatagramSocket(0, LO);
        closing.add(udpEcho);
        serve(() -> {
            DatagramPacket p = new DatagramPacket(new byte[2000], 2000);
            udpEcho.receive(p);
            byte[] re = ("re:" + new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            udpEcho.send(new DatagramPacket(re, re.length, p.getSocketAddress()));
        });
    }

    @After
    public void tearDown() throws Exception {
        if (ShadowTunBuilder.last != null) ShadowTunBuilder.last.close();   // the service's read loop ends
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("StopVPN"));
        shadowOf(Looper.getMainLooper()).idle();
        if (vpn != null) vpn.destroy();
        if (home != null) home.stopHearBeat();
        for (AutoCloseable c : closing) c.close();
        gateway.stop();
    }

    interface Step {
        void run() throws Exception;
    }

    /** Runs step on a daemon thread until it throws (its socket closed). */
    static void serve(Step step) {
        Thread t = new Thread(() -> {
            try {
                while (true) step.run();
            } catch (Exception end) {
                // closed
            }
        });
        t.setDaemon(true);
        t.start();
    }

    static void idleUntil(String what, long ms, BooleanSupplier cond) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));   // the app's clock follows real time
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            Thread.sleep(10);
        }
    }

    static <T extends Activity> T next(Activity from, Class<T> cls) throws InterruptedException {
        Intent[] found = new Intent[1];
        idleUntil(cls.getSimpleName(), 15000, () -> {
            for (Intent i; found[0] == null && (i = shadowOf(from).getNextStartedActivity()) != null; )
                if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) found[0] = i;
            return found[0] != null;
        });
        return Robolectric.buildActivity(cls, found[0]).setup().get();
    }

    static Intent awaitService(Class<?> cls) throws InterruptedException {
        Intent[] found = new Intent[1];
        Application app = RuntimeEnvironment.getApplication();
        idleUntil(cls.getSimpleName(), 20000, () -> {
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
                if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) found[0] = i;
            return found[0] != null;
        });
        return found[0];
    }

    /** Runs a service the app started as the system would, and waits for the tunnel it establishes. */
    <T extends android.app.Service> ShadowTunBuilder.Tun runVpn(Class<T> cls) throws InterruptedException {
        vpn = Robolectric.buildService(cls, awaitService(cls)).create().startCommand(0, 1);
        idleUntil("tunnel", 15000, () -> ShadowTunBuilder.last != null);
        return ShadowTunBuilder.last;
    }

    static JSONObject api(String path, JSONObject q) throws Exception {
        return Screens.api(server, path, q);
    }

    /** A phone account registered through the API stand-in; the test (only) makes it paid. */
    static ApiServer.Account paidAccount() throws Exception {
        String phone = String.format("1391%07d", ++serial);
        api("l3client/phone/verify-code", new JSONObject().put("country_code", "86").put("phone", phone).put("type", "REGISTER"));
        Matcher m = Pattern.compile("SMS \\+86 " + phone + " REGISTER: (\\d{6})").matcher(server.log());
        assertTrue("SMS code", m.find());
        api("api/user/register", new JSONObject().put("country_code", "86").put("phone", phone)
                .put("password", "abc123").put("code", m.group(1)));
        ApiServer.Account a = server.account(phone);
        a.expireAt = System.currentTimeMillis() + 86400000L;
        return a;
    }

    /** From the launcher: log in by phone and password and land on the home screen. */
    SpeedActivity logIn(ApiServer.Account a) throws InterruptedException {
        AppStartActivity launcher = Robolectric.buildActivity(AppStartActivity.class, new Intent()).setup().get();
        launcher.findViewById(R.id.bt_start_login).performClick();
        LoginPNActivity login = next(launcher, LoginPNActivity.class);
        ((EditText) login.findViewById(R.id.ed_PNlogin_ph)).setText(a.phone);
        ((EditText) login.findViewById(R.id.ed_PNlogin_password)).setText("abc123");
        login.findViewById(R.id.bt_PNlogin_confirm).performClick();
        home = next(login, SpeedActivity.class);
        return home;
    }

    /** The next packet the service writes to the tun with this protocol and destination port (-1: any). */
    static byte[] await(ShadowTunBuilder.Tun tun, int proto, int dport) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            byte[] p = tun.read(500);
            if (p != null && p[9] == proto && (dport < 0 || Packets.u16(p, 22) == dport)) return p;
        }
        throw new AssertionError("no answer on the tun, protocol " + proto);
    }

    static byte[] syn(int sport, int dport) {
        return ByteBuffer.allocate(20).putShort((short) sport).putShort((short) dport)
                .putInt(1000).putInt(0).put((byte) 0x50).put((byte) 0x02).putShort((short) 65535).putInt(0).array();
    }

    static boolean contains(byte[] hay, byte[] needle) {
        for (int i = 0; i + needle.length <= hay.length; i++)
            if (Arrays.equals(Arrays.copyOfRange(hay, i, i + needle.length), needle)) return true;
        return false;
    }

    static String payload(byte[] ip) {
        int ihl = (ip[0] & 0x0F) * 4;
        return new String(ip, ihl + 8, Packets.u16(ip, 2) - ihl - 8, StandardCharsets.UTF_8);
    }

    static void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Test
    public void accelerateAllFromHomeScreen() throws Exception {
        ApiServer.Account account = paidAccount();
        install("com.tencent.mm");   // WeChat, without QQ
        // Area/ISP rule: TCP and UDP to area 2, ISPs 1 and 2 of the stand-in's isp.txt, by the gateway.
        server.rules.put(server.rule(1, 1, new JSONArray().put(2), new JSONArray().put(1).put(2)));
        DatagramSocket dns = new DatagramSocket(0, LO);
        closing.add(dns);
        gateway.dnsPort = dns.getLocalPort();
        serve(() -> {
            DatagramPacket p = new DatagramPacket(new byte[512], 512);
            dns.receive(p);
            byte[] a = Packets.dnsAnswer(Packets.u16(p.getData(), 0), "127.0.0.7", "127.0.0.8");
            dns.send(new DatagramPacket(a, a.length, p.getSocketAddress()));
        });
        ServerSocket tcpServer = new ServerSocket(0, 5, LO);
        closing.add(tcpServer);
        serve(() -> {
            try (Socket c = tcpServer.accept()) {
                String line = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)).readLine();
                c.getOutputStream().write(("re:" + line + "\n").getBytes(StandardCharsets.UTF_8));
            }
        });

        SpeedActivity home = logIn(account);
        home.findViewById(R.id.bt_speedAll).performClick();
        VPNActivity screen = next(home, VPNActivity.class);
        Robolectric.buildService(SnifferService.class, awaitService(SnifferService.class)).create().startCommand(0, 1);
        // The 7 s counter ends and the news screen opens while the probes run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7200));
        NewsActivity news = next(screen, NewsActivity.class);
        // First use: the consent screen is asked for, and the user allows it.
        idleUntil("consent request", 20000, () -> shadowOf(news).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult consent = shadowOf(news).getNextStartedActivityForResult();
        ShadowVpnService.setPrepareResult(null);
        shadowOf(news).receiveResult(consent.intent, Activity.RESULT_OK, null);
        ShadowTunBuilder.Tun tun = runVpn(HijackVpnService.class);
        assertEquals(Collections.singletonList("com.tencent.mm"), tun.disallowedApps);

        assertFalse("paths reported", server.pathReports.isEmpty());
        assertEquals(String.valueOf(gateway.ports.get(0)), server.pathReports.get(0).get("entrance_port").toString());
        assertTrue(gateway.received.get(100).get() > 0 && gateway.received.get(300).get() > 0);

        // DNS for a domain of the DNS rule: resolved through the gateway, answered as from the device's resolver.
        tun.write(Packets.udpPacket("10.8.0.2", 40053, "10.8.0.1", 53, Packets.dnsQuery(0x4242)));
        byte[] dnsAnswer = await(tun, 17, 40053);
        Packets.assertChecksums(dnsAnswer, 0);
        assertArrayEquals(Packets.ip("10.8.0.1"), Arrays.copyOfRange(dnsAnswer, 12, 16));
        assertEquals(0x4242, Packets.u16(dnsAnswer, 28));
        assertTrue("A record", contains(dnsAnswer, Packets.ip("127.0.0.7")));

        // UDP matching the speed-up rule: relayed by the gateway to the server here, answer back on the tun.
        int echoPort = udpEcho.getLocalPort();
        tun.write(Packets.udpPacket("10.8.0.2", 40001, "127.0.0.1", echoPort, "ping".getBytes(StandardCharsets.UTF_8)));
        byte[] udpAnswer = await(tun, 17, 40001);
        Packets.assertChecksums(udpAnswer, 0);
        assertEquals(echoPort, Packets.u16(udpAnswer, 20));
        assertEquals("re:ping", payload(udpAnswer));

        // ICMP echo: answered through the gateway.
        byte[] icmp = ByteBuffer.allocate(12).put((byte) 8).put((byte) 0).putShort((short) 0)
                .putShort((short) 0x77).putShort((short) 1).put("abcd".getBytes(StandardCharsets.US_ASCII)).array();
        int sum = 0;
        for (int i = 0; i < 12; i += 2) sum += Packets.u16(icmp, i);
        sum = (sum & 0xFFFF) + (sum >> 16);
        icmp[2] = (byte) (~sum >> 8);
        icmp[3] = (byte) ~sum;
        tun.write(Packets.ipPacket(1, "10.8.0.2", "127.0.0.1", 0x99, 0, icmp));
        byte[] pong = await(tun, 1, -1);
        Packets.assertChecksums(pong, 0);
        assertEquals(0, pong[20]);
        assertEquals(0x77, Packets.u16(pong, 24));

        // TCP to a server here (no rule): the SYN comes back NATed to TcpProxyServer; the kernel's part (delivering
        // it to the proxy's socket) is played by a socket bound to the app's port, and the proxy relays the stream.
        Socket app = new Socket();
        closing.add(app);
        app.bind(new InetSocketAddress(LO, 0));
        int sport = app.getLocalPort();
        byte[] syn = ByteBuffer.allocate(20).putShort((short) sport).putShort((short) tcpServer.getLocalPort())
                .putInt(1000).putInt(0).put((byte) 0x50).put((byte) 0x02).putShort((short) 65535).putInt(0).array();
        tun.write(Packets.ipPacket(6, "10.8.0.2", "127.0.0.1", 0x55, 0x4000, syn));
        byte[] nated = null;
        for (long end = System.currentTimeMillis() + 10000; nated == null && System.currentTimeMillis() < end; ) {
            byte[] p = tun.read(500);
            if (p != null && p[9] == 6 && Packets.u16(p, 20) == sport) nated = p;
        }
        assertNotNull("NATed SYN", nated);
        Packets.assertChecksums(nated, 0);
        assertArrayEquals(Packets.ip("10.8.0.2"), Arrays.copyOfRange(nated, 16, 20));
        app.connect(new InetSocketAddress(LO, Packets.u16(nated, 22)), 5000);
        app.setSoTimeout(10000);
        OutputStream out = app.getOutputStream();
        out.write("hello\n".getBytes(StandardCharsets.UTF_8));
        assertEquals("re:hello", new BufferedReader(new InputStreamReader(app.getInputStream(), StandardCharsets.UTF_8)).readLine());

        // TCP to 198.51.100.7 (area 2, ISP 1 in the table): through the gateway, whose reset (it has no TCP stack)
        // comes back on the tun from that address.
        int relayed = gateway.received.get(400).get();
        syn = ByteBuffer.allocate(20).putShort((short) 40100).putShort((short) 443)
                .putInt(1000).putInt(0).put((byte) 0x50).put((byte) 0x02).putShort((short) 65535).putInt(0).array();
        tun.write(Packets.ipPacket(6, "10.8.0.2", "198.51.100.7", 0x56, 0x4000, syn));
        byte[] reset = await(tun, 6, 40100);
        assertArrayEquals(Packets.ip("198.51.100.7"), Arrays.copyOfRange(reset, 12, 16));
        assertEquals(0x04, reset[33] & 0x04);
        assertTrue(gateway.received.get(400).get() > relayed);
        // 198.51.100.0:1000 and 198.51.99.255:1001 add up alike, yet each keeps its own route: the first by the
        // gateway (its reset comes back), the second (in no range of the table) direct, NATed to TcpProxyServer.
        tun.write(Packets.ipPacket(6, "10.8.0.2", "198.51.100.0", 0x57, 0x4000, syn(40101, 1000)));
        await(tun, 6, 40101);
        tun.write(Packets.ipPacket(6, "10.8.0.2", "198.51.99.255", 0x58, 0x4000, syn(40102, 1001)));
        assertEquals(40102, Packets.u16(await(tun, 6, -1), 20));

        // Access log: the speed-up UDP above is reported to the entrance's port 9998 (first batch after 40 s).
        idleUntil("access log", 60000, () -> !gateway.logLines.isEmpty());
        byte[] line = Base64.getDecoder().decode(gateway.logLines.get(0));
        for (int i = 1; i < line.length; i++) line[i] ^= line[0];
        String log = new String(line, 1, line.length - 1, StandardCharsets.UTF_8);
        assertTrue(log, log.contains("\"dst_port\":" + echoPort) && log.contains("\"uid\":" + account.uid)
                && log.contains("\"rule_id\":5"));
    }

    @Test
    public void chosenAppsOnlyAreTunnelled() throws Exception {
        install("com.example.game");
        ShadowVpnService.setPrepareResult(null);   // consent given on an earlier run
        SpeedActivity home = logIn(paidAccount());

        // As ChooseAppActivity starts it with the user's choice.
        Intent chosen = new Intent(home, ChooseAppAnimationActivity.class)
                .putStringArrayListExtra("APP_LIST", new ArrayList<>(Collections.singletonList("com.example.game")))
                .putExtra("USER_NAME", home.getIntent().getStringExtra("USER_NAME"));
        Robolectric.buildActivity(ChooseAppAnimationActivity.class, chosen).setup();
        Robolectric.buildService(SnifferService.class, awaitService(SnifferService.class)).create().startCommand(0, 1);
        ShadowTunBuilder.Tun tun = runVpn(ChooseAppVpnService.class);

        assertEquals(Arrays.asList("cn.callebex.n2ping", "com.example.game"), tun.allowedApps);
        tun.write(Packets.udpPacket("10.8.0.2", 40002, "127.0.0.1", udpEcho.getLocalPort(), "hi".getBytes(StandardCharsets.UTF_8)));
        assertEquals("re:hi", payload(await(tun, 17, 40002)));
    }

    /**
     * A new start forgets the routes the last start's rules cached; a start without rules (an intent lacking them,
     * or a sticky restart's null intent) sends TCP direct instead of failing on the first packet.
     */
    @Test
    public void restartsWithOtherOrNoRules() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        String tcpRule = "[{\"id\":5,\"protocol\":[\"tcp\"],\"port\":[\"*\"],\"process\":[\"*\"],"
                + "\"destination_ip_domain\":[\"127.0.0.1\"]}]";
        Intent[] starts = {new Intent().putExtra("array_rules", tcpRule).putExtra("array_blacklist", "[]")
                .putExtra("array_dnsrules", "[]"), new Intent(), null};
        for (int i = 0; i < 3; i++) {
            ShadowTunBuilder.last = null;
            vpn = (i < 2 ? Robolectric.buildService(HijackVpnService.class) : Robolectric.buildService(ChooseAppVpnService.class)).create();
            vpn.get().onStartCommand(starts[i], 0, 1);
            idleUntil("tunnel", 15000, () -> ShadowTunBuilder.last != null);
            ShadowTunBuilder.last.write(Packets.ipPacket(6, "10.8.0.2", "127.0.0.1", 0x60 + i, 0x4000, syn(40200, 9)));
            if (i == 0) // by rule 5 (no gateway answers it), and so cached
                idleUntil("route", 5000, () -> HijackVpnService.app_Ip_Port_aimed_ViniId_map.containsValue("1_5"));
            else // direct: NATed to TcpProxyServer
                assertEquals(40200, Packets.u16(await(ShadowTunBuilder.last, 6, -1), 20));
            ShadowTunBuilder.last.close();
            if (i < 2) idleUntil("end", 5000, () -> !((HijackVpnService) vpn.get()).vpnRunningStatus());
            vpn.destroy();
        }
        vpn = null;
        ShadowTunBuilder.last = null;
    }

    /** The access log drops what it cannot send (no entrance known) and connects again after its connection drops. */
    @Test
    public void accessLogDropsUnsendableBatchesAndReconnects() throws Exception {
        CallebexCore.app_OptimalEntranceExit.clear();
        ChooseAppVpnService chooser = Robolectric.buildService(ChooseAppVpnService.class).get();
        chooser.m_ipLogStr = "{}^^";
        chooser.new LogTimerTask().run();
        assertEquals("", chooser.m_ipLogStr);

        OptimalEntranceExit entrance = new OptimalEntranceExit();
        entrance.setEntranceIP("127.0.0.1");
        CallebexCore.addOptimal(entrance);
        vpn = Robolectric.buildService(HijackVpnService.class);   // destroyed (its log connection closed) in tearDown
        HijackVpnService service = (HijackVpnService) vpn.get();
        HijackVpnService.LogTimerTask task = service.new LogTimerTask();
        for (int round = 0; ; round++) {
            Gateway g = gateway;
            idleUntil("access log", 10000, () -> {
                service.m_ipLogStr = "{}^^";
                task.run();
                return !g.logLines.isEmpty();
            });
            if (round == 1) break;
            gateway.stop();   // the log connection drops; a new gateway listens again
            gateway = Gateway.start(0);
        }
    }

    /** Unreadable rules end the probe with the error broadcast, not with a crash of its timer. */
    @Test
    public void unreadableRulesEndWithError() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildService(SnifferService.class, new Intent(app, SnifferService.class).putExtra("array_rules", "[{"))
                .create().startCommand(0, 1);
        idleUntil("EntranceExiteError", 15000, () -> shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "EntranceExiteError".equals(i.getAction())));
    }

    /** Probing goes on past an entrance without ports and an exit with a malformed address. */
    @Test
    public void probesSkipEmptyEntranceAndBadExit() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String nat = ApiServer.nat("127.0.0.1");
        JSONArray entrances = new JSONArray().put(new JSONObject().put("ip", "127.0.0.1").put("ports", new JSONArray()))
                .put(new JSONObject().put("ip", "127.0.0.1").put("ports", new JSONArray().put(gateway.ports.get(0))));
        JSONArray exits = new JSONArray().put(new JSONObject().put("addr", "7").put("nat", nat))
                .put(new JSONObject().put("addr", "1-1").put("nat", nat));
        JSONArray rules = new JSONArray().put(new JSONObject().put("id", 5).put("traffic_level", 1).put("exits", exits));
        Intent sniff = new Intent(app, SnifferService.class).putExtra("array_entrance", entrances.toString())
                .putExtra("array_rules", rules.toString()).putExtra("array_dns_exits", "[]").putExtra("dns_traffic_level", "1");
        Robolectric.buildService(SnifferService.class, sniff).create().startCommand(0, 1);

        idleUntil("VPNSTART", 15000, () -> shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "VPNSTART".equals(i.getAction()) || "EntranceExiteError".equals(i.getAction())));
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "VPNSTART".equals(i.getAction())));
        assertEquals("1-1", CallebexCore.app_optimal.getExitCode());
        assertEquals((int) gateway.ports.get(0), CallebexCore.app_optimal.getEntrancePort());
    }
}
