/*
 * Tests the VPN proxies under Robolectric over real loopback sockets. A local UDP socket plays the
 * remote server or the gateway entrance, and Tun records each UDP packet the proxies send back
 * toward the device. Each test builds a request with Packets and hands it to a proxy's handler. It
 * then reads what reaches the socket, replies, and checks the packet taken from Tun for addresses,
 * ports and checksums. Speedup paths use OptimalEntranceExit entries placed in the static
 * CallebexCore lists, plus CallebexCore.app_flow_id. Gateway frames are little-endian, with the
 * total length first and the type second.
 */
package cn.callebex.n2ping.core.proxy;

import static cn.callebex.n2ping.core.Packets.*;
import static org.junit.Assert.*;

import android.app.Application;

import cn.callebex.n2ping.core.callebex.CallebexCore;
import cn.callebex.n2ping.core.callebex.CallebexGatewayUtil;
import cn.callebex.n2ping.core.callebex.CallebexPacket;
import cn.callebex.n2ping.core.callebex.EntranceExitSniffer;
import cn.callebex.n2ping.core.callebex.OptimalEntranceExit;
import cn.callebex.n2ping.core.dns.DnsPacket;
import cn.callebex.n2ping.core.nat.NatSessionManager;
import cn.callebex.n2ping.core.service.HijackVpnService;
import cn.callebex.n2ping.core.tcpip.CommonMethods;
import cn.callebex.n2ping.core.tcpip.IPHeader;
import cn.callebex.n2ping.core.tcpip.UDPHeader;
import cn.callebex.n2ping.core.util.VpnServiceHelper;

import com.alibaba.fastjson.JSON;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The proxies against servers and a gateway stand-in on 127.0.0.1; "the tun" is the live VPN
 * service's send path, whose packets are collected.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ProxyNetworkTest {

    /** The VPN service as the proxies see it; protect() stands in for the OS call. */
    static class Tun extends HijackVpnService {
        /**
         * Each packet is copied at send time, so later writes to the shared mData buffer cannot
         * change what a test inspects.
         */
        final LinkedBlockingQueue<byte[]> packets = new LinkedBlockingQueue<>();

        /**
         * Returning true lets the proxies go on as if the socket had been excluded from the VPN.
         */
        @Override public boolean protect(DatagramSocket socket) { return true; }

        @Override public boolean protect(Socket socket) { return true; }

        @Override
        public synchronized void sendUDPPacket(IPHeader ip, UDPHeader udp, boolean isSpeedup) {
            // The real send runs first, then the packet as sent is recorded.
            super.sendUDPPacket(ip, udp, isSpeedup);
            packets.add(Arrays.copyOfRange(ip.mData, ip.mOffset, ip.mOffset + ip.getTotalLength()));
        }

        byte[] next() throws InterruptedException {
            // Waits five seconds per packet, so a missing reply fails with a message instead of
            // hanging.
            byte[] p = packets.poll(5, TimeUnit.SECONDS);
            assertNotNull("no packet on the tun", p);
            return p;
        }
    }

    static final InetAddress LO = InetAddress.getLoopbackAddress();
    Tun tun;
    DatagramSocket udpServer;

    @Before
    public void setUp() throws Exception {
        tun = new Tun();
        // Port 0 takes a free loopback port; tests read it back with getLocalPort.
        udpServer = new DatagramSocket(0, LO);
        // A request that never arrives fails receive after five seconds.
        udpServer.setSoTimeout(5000);
    }

    @After
    public void tearDown() {
        udpServer.close();
        // This static state persists between tests in the same JVM, so the helper and both path
        // lists are reset after each test.
        VpnServiceHelper.onVpnServiceDestroy();
        CallebexCore.app_OptimalEntranceExit.clear();
        CallebexCore.app_dns_OptimalEntranceExit.clear();
    }

    DatagramPacket receive() throws Exception {
        DatagramPacket p = new DatagramPacket(new byte[5000], 5000);
        udpServer.receive(p);
        return p;
    }

    void reply(SocketAddress to, byte[] data) throws Exception {
        udpServer.send(new DatagramPacket(data, data.length, to));
    }

    static DnsPacket dnsAt28(byte[] p) {
        // 28 is the 20-byte IP header plus the 8-byte UDP header. Slicing puts the DNS message at
        // position 0.
        ByteBuffer b = ByteBuffer.wrap(p, 28, p.length - 28).slice();
        return DnsPacket.fromBytes(b);
    }

    void assertUdp(byte[] p, String src, int sport, String dst, int dport) {
        // Checksums are checked first, so a rewrite with a wrong sum fails even when the addresses
        // are right.
        assertChecksums(p, 0);
        IPHeader ip = new IPHeader(p, 0);
        UDPHeader udp = new UDPHeader(p, 20);
        assertEquals(src, CommonMethods.ipIntToString(ip.getSourceIP()));
        assertEquals(dst, CommonMethods.ipIntToString(ip.getDestinationIP()));
        assertEquals(sport, udp.getSourcePortInInt());
        assertEquals(dport, udp.getDestinationPortInInt());
        // The UDP length covers everything after the 20-byte IP header, that is 8 plus the
        // payload.
        assertEquals(p.length - 20, udp.getTotalLength());
    }

    @Test
    public void directUdpReachesTheServerAndTheAnswerComesBackOnTheTun() throws Exception {
        UdpProxy proxy = new UdpProxy();
        proxy.start();
        try {
            int port = udpServer.getLocalPort();
            byte[] pkt = udpPacket("10.8.0.2", 40000, "127.0.0.1", port, "hello".getBytes());
            long desIP = CommonMethods.ipStringToLong("127.0.0.1");
            proxy.onUDPRequestReceivedHandler(desIP, port, new IPHeader(pkt, 0), new UDPHeader(pkt, 20), 5);
            DatagramPacket q = receive();
            assertEquals("hello", new String(q.getData(), 0, q.getLength()));
            assertEquals("0_0", HijackVpnService.app_UDP_Ip_Port_aimed_ViniId_map.get((desIP << 16) | port));
            reply(q.getSocketAddress(), "world!".getBytes());

            byte[] a = tun.next();
            assertUdp(a, "127.0.0.1", port, "10.8.0.2", 40000);
            // The server's payload follows the 28 header bytes unchanged.
            assertEquals("world!", new String(a, 28, a.length - 28));
        } finally {
            proxy.stop();
        }
    }

    @Test
    public void normalDnsIsForwardedAndTheAnswerCutToOneRecord() throws Exception {
        DnsProxy proxy = new DnsProxy();
        proxy.start();
        try {
            int port = udpServer.getLocalPort();
            byte[] pkt = udpPacket("10.8.0.2", 41000, "127.0.0.1", port, dnsQuery(0xABCD));
            proxy.onDnsRequestReceived(new IPHeader(pkt, 0), new UDPHeader(pkt, 20), dnsAt28(pkt));
            DatagramPacket q = receive();
            // The reply echoes whatever ID the forwarded query carries, while the packet on the
            // tun must carry the client's 0xABCD again.
            DnsPacket query = DnsPacket.fromBytes(ByteBuffer.wrap(q.getData(), 0, q.getLength()));
            assertEquals("www.example.com", query.Questions[0].Domain);
            reply(q.getSocketAddress(), dnsAnswer(query.Header.ID & 0xFFFF, "93.184.216.34", "93.184.216.35"));

            byte[] a = tun.next();
            // The answer must appear to come from the server the client asked, and go back to the
            // client's port.
            assertUdp(a, "127.0.0.1", port, "10.8.0.2", 41000);
            assertOneARecord(a, 0xABCD, "93.184.216.34");
            long ip = CommonMethods.ipStringToLong("93.184.216.34");
            // Both directions are recorded: the domain maps to its first A address, and that
            // address maps back to the domain.
            assertEquals(Long.valueOf(ip), DnsProxy.app_normalDomainIplongMap.get("www.example.com"));
            assertEquals("www.example.com", DnsProxy.normal_IplongMap.get(ip));
        } finally {
            proxy.stop();
        }
    }

    static void assertOneARecord(byte[] a, int id, String ip) {
        // 28 header bytes, a 12-byte DNS header, the 21-byte question and one 16-byte A record (2
        // pointer, 2 type, 2 class, 4 TTL, 2 length, 4 address). So the CNAME, the second A record
        // and the OPT record must all be gone.
        assertEquals(28 + 12 + 21 + 16, a.length);
        DnsPacket dns = dnsAt28(a);
        assertEquals(id, dns.Header.ID & 0xFFFF);
        assertEquals(1, dns.Header.ResourceCount);
        assertEquals(0, dns.Header.EResourceCount);
        assertEquals(1, dns.Resources[0].Type);
        // The TTL must be replaced by the configured value, not kept at the 300 from upstream.
        assertEquals(ProxyConfig.Instance.getDnsTTL(), dns.Resources[0].TTL);
        assertEquals("www.example.com", dns.Resources[0].Domain);
        assertEquals(ip, CommonMethods.ipIntToString(CommonMethods.readInt(dns.Resources[0].Data, 0)));
    }

    @Test
    public void directTcpIsRelayedToTheSessionsRemoteAddress() throws Exception {
        ServerSocket server = new ServerSocket(0, 5, LO);
        Thread echo = new Thread(() -> {
            // The echo thread serves a single connection and one line, then exits.
            try (Socket s = server.accept()) {
                String line = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
                s.getOutputStream().write(("echo:" + line + "\n").getBytes());
            } catch (Exception ignored) {
            }
        });
        echo.start();
        TcpProxyServer proxy = new TcpProxyServer(0);
        proxy.start();
        try (Socket app = new Socket(); Socket stray = new Socket()) {
            app.bind(new InetSocketAddress(LO, 0));
            // The session is keyed by the app socket's local port and names the echo server as its
            // remote end.
            NatSessionManager.createSession((short) app.getLocalPort(), CommonMethods.ipStringToInt("127.0.0.1"),
                    (short) server.getLocalPort());
            // Port is a short, so masking gives the unsigned value for ports above 32767.
            app.connect(new InetSocketAddress(LO, proxy.Port & 0xFFFF), 5000);
            app.setSoTimeout(5000);
            OutputStream out = app.getOutputStream();
            out.write("hi\n".getBytes());
            assertEquals("echo:hi", new BufferedReader(new InputStreamReader(app.getInputStream())).readLine());

            stray.connect(new InetSocketAddress(LO, proxy.Port & 0xFFFF), 5000); // no NAT session
            stray.setSoTimeout(5000);
            // The proxy closes a connection that has no session, so the first read sees end of
            // stream.
            assertEquals(-1, stray.getInputStream().read());
        } finally {
            proxy.stop();
            server.close();
        }
    }

    /**
     * The entrance is the loopback test socket, so gateway traffic lands on udpServer. unwrap400
     * checks the flow level and exit NAT again.
     */
    OptimalEntranceExit gatewayPath(int id) {
        OptimalEntranceExit o = new OptimalEntranceExit();
        o.setId(id);
        o.setEntranceIP("127.0.0.1");
        o.setEntrancePort(udpServer.getLocalPort());
        o.setExitCode("1-42");
        o.setExitNat("MTIxLjA0MS4wNDQuMDg5");
        o.setFlow_level(3);
        return o;
    }

    /** Checks a type-400 datagram and returns the IP packet it carries. */
    static byte[] unwrap400(DatagramPacket d) {
        // Layout as checked: total length, type 400, the word 65578, the flow id at byte 16, the
        // flow level at 20, a 20-byte exit NAT slot from 21 to 40, and the IP packet from 41 on.
        ByteBuffer b = ByteBuffer.wrap(d.getData(), 0, d.getLength()).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // The first word must equal the datagram length. The 61-byte DNS query packet gives 41 +
        // 61 = 102.
        assertEquals(d.getLength(), b.getInt());
        assertEquals(400, b.getInt());
        assertEquals(65578, b.getInt());
        assertEquals(77, b.getInt(16)); // flow id
        assertEquals(3, b.get(20));
        assertEquals("MTIxLjA0MS4wNDQuMDg5", new String(d.getData(), 21, 20));
        return Arrays.copyOfRange(d.getData(), 41, d.getLength());
    }

    static byte[] frame(int type, String json) {
        // Frames toward the proxies use an 8-byte header: little-endian total length, then type,
        // then the body.
        byte[] d = json.getBytes();
        return ByteBuffer.allocate(8 + d.length).order(java.nio.ByteOrder.LITTLE_ENDIAN)
                .putInt(8 + d.length).putInt(type).put(d).array();
    }

    static byte[] wrap(byte[] ipPacket) {
        ByteBuffer b = ByteBuffer.allocate(8 + ipPacket.length).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // Type 400 frames carry a raw IP packet back from the gateway.
        return b.putInt(8 + ipPacket.length).putInt(400).put(ipPacket).array();
    }

    @Test
    public void speedupDnsAnswerFromTheGatewayIsRewrittenAndTrimmed() throws Exception {
        // unwrap400 expects 77 at byte 16.
        CallebexCore.app_flow_id = 77;
        CallebexCore.app_dns_OptimalEntranceExit.add(gatewayPath(9));
        DnsSpeedupProxy proxy = new DnsSpeedupProxy();
        proxy.start();
        try {
            byte[] pkt = udpPacket("10.8.0.2", 42000, "192.0.2.53", 53, dnsQuery(0x0102));
            proxy.onDnsSpeedupRequestReceived(new IPHeader(pkt, 0), new UDPHeader(pkt, 20), dnsAt28(pkt),
                    "www.example.com", "192.0.2.1");
            DatagramPacket d = receive();
            byte[] inner = unwrap400(d);
            assertUdp(inner, "10.8.0.2", 42000, "192.0.2.1", 53);

            byte[] answer = udpPacket("192.0.2.1", 53, "10.8.0.2", 42000, dnsAnswer(0x0102, "93.184.216.34", "93.184.216.35"));
            reply(d.getSocketAddress(), wrap(answer));
            byte[] a = tun.next();
            assertUdp(a, "192.0.2.53", 53, "10.8.0.2", 42000);
            assertOneARecord(a, 0x0102, "93.184.216.34");
            assertEquals("www.example.com", DnsSpeedupProxy.speedup_IplongMap.get(CommonMethods.ipStringToLong("93.184.216.34")));
        } finally {
            proxy.stop();
        }
    }

    @Test
    public void fragmentedUdpReplyIsReassembledIntoTheOriginalDatagram() throws Exception {
        CallebexCore.app_flow_id = 77;
        CallebexCore.app_OptimalEntranceExit.add(gatewayPath(5));
        UdpSpeedupProxy proxy = new UdpSpeedupProxy();
        proxy.start();
        try {
            byte[] pkt = udpPacket("10.8.0.2", 43000, "198.51.100.7", 27015, "q".getBytes());
            proxy.onSpeedupUDPRequestReceived(new IPHeader(pkt, 0), new UDPHeader(pkt, 20), pkt.length, 5);
            DatagramPacket d = receive();
            assertUdp(unwrap400(d), "10.8.0.2", 43000, "198.51.100.7", 27015);

            byte[] payload = new byte[2000];
            // The bytes vary by position, so a piece placed at the wrong offset changes the final
            // comparison.
            for (int i = 0; i < payload.length; i++) payload[i] = (byte) (i * 7 + i / 256);
            byte[] whole = ipPacket(17, "198.51.100.7", "10.8.0.2", 0x5151, 0, udpBody(27015, 43000, payload));
            // The 2008 bytes after the IP header go out in pieces at offsets 0, 800 and 1600; the
            // last piece is 408 bytes. Each offset is a multiple of 8, as IPv4 fragment offsets
            // require.
            for (int off = 0; off < whole.length - 20; off += 800) {
                int len = Math.min(800, whole.length - 20 - off);
                boolean more = off + len < whole.length - 20;
                byte[] body = Arrays.copyOfRange(whole, 20 + off, 20 + off + len);
                // 0x2000 is the more-fragments bit, and the low 13 bits hold the offset in 8-byte
                // units, e.g. 800 becomes 100.
                reply(d.getSocketAddress(), wrap(ipPacket(17, "198.51.100.7", "10.8.0.2", 0x5151,
                        (more ? 0x2000 : 0) | off / 8, body)));
            }
            byte[] a = tun.next();
            assertUdp(a, "198.51.100.7", 27015, "10.8.0.2", 43000);
            // What reaches the tun must be one whole datagram, not a fragment.
            assertEquals(0, new IPHeader(a, 0).getMF());
            // The payload is compared in full, so pieces joined out of order are caught.
            assertArrayEquals(payload, Arrays.copyOfRange(a, 28, a.length));
        } finally {
            proxy.stop();
        }
    }

    @Test
    public void shortExitNatFillsItsSlotWithZeros() throws Exception {
        OptimalEntranceExit path = gatewayPath(9);
        // A 9-byte NAT string is shorter than the 20-byte slot it must fill.
        path.setExitNat("127.0.0.1");
        CallebexCore.app_dns_OptimalEntranceExit.add(path);
        byte[] pkt = udpPacket("10.8.0.2", 42000, "192.0.2.1", 53, dnsQuery(1));
        CallebexPacket c = new CallebexPacket();
        ByteBuffer buf = ByteBuffer.allocate(3000);
        DnsSpeedupProxy proxy = new DnsSpeedupProxy();
        // prepareData is called directly without start, so only the framing is exercised. The
        // frame is written into buf from 0, and its length ends up in c.Header.tLength.
        proxy.prepareData(new IPHeader(pkt, 0), c, buf, 0);
        proxy.stop();
        assertArrayEquals(Arrays.copyOf("127.0.0.1".getBytes(), 20), Arrays.copyOfRange(buf.array(), 21, 41));
        // The original packet follows right after the slot, unchanged, up to the frame length.
        assertArrayEquals(pkt, Arrays.copyOfRange(buf.array(), 41, c.Header.tLength));
    }

    /** After stop the next caller gets a working instance, not the stopped one with its socket gone. */
    @Test
    public void gatewayUtilIsNewAfterStop() {
        CallebexGatewayUtil.getInstance().stop();
        assertFalse(CallebexGatewayUtil.getInstance().Stopped);
    }

    /** The A and B probe sockets are closed once their answers are read. */
    @Test
    public void probeSocketsAreClosedOnceAnswered() throws Exception {
        // Every probe goes to the test socket as its only entrance port, so each request can be
        // received and answered here.
        new EntranceExitSniffer(false, null,
                JSON.parseArray("[{\"ip\":\"127.0.0.1\",\"ports\":[" + udpServer.getLocalPort() + "]}]"),
                JSON.parseArray("[{\"addr\":\"1-2\",\"nat\":\"MTIxLjA0MS4wNDQuMDg5\"}]"), 1, 1).start();
        DatagramPacket a = receive();
        // The first probe is answered with a type-101 frame and the second with a type-301 frame.
        reply(a.getSocketAddress(), frame(101, "{\"code\":0}"));
        DatagramPacket b = receive();
        reply(b.getSocketAddress(), frame(301, "{\"code\":1}"));
        for (DatagramPacket p : new DatagramPacket[] {a, b}) {
            // Polls for up to three seconds; binding the probe's source port only succeeds once
            // the sniffer has closed that socket.
            for (long end = System.currentTimeMillis() + 3000; ; Thread.sleep(20)) {
                // try-with-resources releases the test's own socket at once, so it does not block
                // the check on the next port.
                try (DatagramSocket free = new DatagramSocket(p.getPort())) {
                    break;
                } catch (BindException inUse) {
                    assertTrue("probe socket still open", System.currentTimeMillis() < end);
                }
            }
        }
    }
}
