/*
 * Stand-in for the vendor's gateway: the entrance/exit relay servers the app probes and tunnels through, which
 * cannot be had here (a server that relays other machines' traffic is not rebuilt whole). It runs on this machine
 * at the entrances the API stand-in's rule/list hands out, and only ever reaches 127.0.0.1.
 * Wire format as the client code writes it (notes/core.md §0): a UDP datagram is [tLength int32][type int32][payload],
 * both ints little-endian (the client's CommonMethods.writeReverseInt / readReverseInt).
 *  - 100 (token)      -> 101 {"code":0}
 *  - 300 (exit probe) -> 301 {"code":0,"delay":<µs>,"total_count":n,"reply_count":m,"flag":<the request's flag>}.
 *    This stand-in's exit is a UDP echo socket on this machine: delay is the measured mean round trip of n probes
 *    to it, reply_count how many came back.
 *  - 500 (heartbeat)  -> 501 with the same payload.
 *  - 400 (data): exit int32, up/down limit int16 each, flow_id int32, flow_level 1 byte, exit_nat 20 bytes, then an
 *    IPv4 packet. UDP (DNS included) is sent on to its destination from a socket bound to 127.0.0.1, and every answer
 *    comes back as a type-400 datagram: the 8-byte header, then an IPv4/UDP packet (DF set, checksums filled) from
 *    the destination to the sender. ICMP echo requests are answered with echo replies.
 *    TCP: this stand-in has no TCP stack, so every TCP segment is answered with a TCP reset, as a host with no
 *    listener on that port answers; the app's connection then fails at once instead of hanging.
 * Access log: TCP on 127.0.0.1:9998 (bound as soon as it is free); every CRLF-terminated line received is kept in
 * logLines.
 * Settings: latencyMs (entrance port -> ms) delays every answer on that entrance (the distance to it); dnsPort is
 * where UDP for port 53 is sent (a resolver on an unprivileged port of this machine).
 * Run on its own: java stubs.server.Gateway [udpPort ...]   (default 8001)
 */
package stubs.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Gateway {
    public static final int LOG_PORT = 9998;
    static final InetAddress LOOP = InetAddress.getLoopbackAddress();
    static final int DATA_HEADER = 8 + 4 + 2 + 2 + 4 + 1 + 20;

    public final List<Integer> ports = new ArrayList<>();
    public final List<String> logLines = Collections.synchronizedList(new ArrayList<>());
    /** datagrams received on the entrance ports, by type */
    public final Map<Integer, AtomicInteger> received = new ConcurrentHashMap<>();
    public final Map<Integer, Integer> latencyMs = new ConcurrentHashMap<>();
    public volatile int dnsPort = 53;

    private final List<DatagramSocket> entrances = new ArrayList<>();
    private final Map<String, Flow> flows = new ConcurrentHashMap<>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "gateway-timer"));
    private final AtomicInteger ipId = new AtomicInteger(1);
    private DatagramSocket exitEcho;
    private volatile ServerSocket logServer;
    private final List<Socket> conns = Collections.synchronizedList(new ArrayList<>());
    private volatile boolean running = true;

    /** Binds UDP entrances on 127.0.0.1 (0 = a free port) and the access-log port 9998. */
    public static Gateway start(int... udpPorts) throws IOException {
        Gateway g = new Gateway();
        try {
            g.exitEcho = new DatagramSocket(0, LOOP);
            daemon(g::echoLoop, "gateway-exit").start();
            daemon(g::logLoop, "gateway-log").start();
            for (int p : udpPorts.length == 0 ? new int[]{0} : udpPorts) {
                DatagramSocket s = new DatagramSocket(p, LOOP);
                g.entrances.add(s);
                g.ports.add(s.getLocalPort());
                daemon(() -> g.entranceLoop(s), "gateway-entrance-" + s.getLocalPort()).start();
            }
            g.timer.scheduleWithFixedDelay(g::expireFlows, 10, 10, TimeUnit.SECONDS);
        } catch (IOException e) {
            g.stop();
            throw e;
        }
        return g;
    }

    public void stop() {
        running = false;
        for (DatagramSocket s : entrances) s.close();
        for (Flow f : flows.values()) f.sock.close();
        if (exitEcho != null) exitEcho.close();
        try {
            if (logServer != null) logServer.close();
            synchronized (conns) {
                for (Socket c : conns) c.close();
            }
        } catch (IOException ignored) {
        }
        timer.shutdownNow();
    }

    static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    private void entranceLoop(DatagramSocket s) {
        byte[] buf = new byte[65536];
        while (running && !s.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                s.receive(p);
                handle(s, Arrays.copyOf(p.getData(), p.getLength()), p.getSocketAddress());
            } catch (Exception e) {
                if (running && !s.isClosed()) e.printStackTrace();
            }
        }
    }

    private void handle(DatagramSocket s, byte[] d, SocketAddress from) throws IOException {
        if (d.length < 8) return;
        int type = ByteBuffer.wrap(d, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        received.computeIfAbsent(type, k -> new AtomicInteger()).incrementAndGet();
        String payload = new String(d, 8, d.length - 8, StandardCharsets.UTF_8);
        switch (type) {
            case 100:
                answer(s, from, frame(101, "{\"code\":0}".getBytes(StandardCharsets.UTF_8)));
                break;
            case 300:
                answer(s, from, frame(301, probeExit(payload).getBytes(StandardCharsets.UTF_8)));
                break;
            case 500:
                answer(s, from, frame(501, payload.getBytes(StandardCharsets.UTF_8)));
                break;
            case 400:
                if (d.length > DATA_HEADER + 20 && (d[DATA_HEADER] >> 4) == 4)
                    data(s, from, Arrays.copyOfRange(d, DATA_HEADER, d.length));
                break;
            default:
                break;
        }
    }

    /** Sends n probes to this stand-in's exit and reports what it measured, in the 301 fields the client reads. */
    private String probeExit(String request) throws IOException {
        int total = 5, replies = 0;
        long sum = 0;
        try (DatagramSocket p = new DatagramSocket(0, LOOP)) {
            p.setSoTimeout(200);
            byte[] in = new byte[64];
            for (int i = 0; i < total; i++) {
                long t0 = System.nanoTime();
                p.send(new DatagramPacket(new byte[]{(byte) i}, 1, exitEcho.getLocalSocketAddress()));
                try {
                    p.receive(new DatagramPacket(in, in.length));
                    replies++;
                    sum += System.nanoTime() - t0;
                } catch (IOException timeout) {
                    // counted as lost
                }
            }
        }
        Matcher m = Pattern.compile("\"flag\"\\s*:\\s*\"([^\"]*)\"").matcher(request);
        String flag = m.find() ? m.group(1) : "B";
        long delayUs = replies == 0 ? 0 : sum / replies / 1000;
        return "{\"code\":0,\"delay\":" + delayUs + ",\"total_count\":" + total + ",\"reply_count\":" + replies
                + ",\"flag\":\"" + flag + "\"}";
    }

    private void echoLoop() {
        byte[] buf = new byte[64];
        while (running && !exitEcho.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                exitEcho.receive(p);
                exitEcho.send(p);
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void data(DatagramSocket s, SocketAddress from, byte[] ip) throws IOException {
        int ihl = (ip[0] & 0x0F) * 4;
        int total = Math.min(u16(ip, 2), ip.length);
        byte[] src = Arrays.copyOfRange(ip, 12, 16), dst = Arrays.copyOfRange(ip, 16, 20);
        switch (ip[9]) {
            case 17: {
                int sport = u16(ip, ihl), dport = u16(ip, ihl + 2);
                int end = Math.min(ihl + u16(ip, ihl + 4), total);
                byte[] payload = Arrays.copyOfRange(ip, ihl + 8, end);
                String key = from + "|" + InetAddress.getByAddress(src).getHostAddress() + ":" + sport + ">"
                        + InetAddress.getByAddress(dst).getHostAddress() + ":" + dport;
                Flow f = flows.get(key);
                if (f == null) {
                    f = new Flow(s, from, src, sport, dst, dport);
                    flows.put(key, f);
                    Flow flow = f;
                    daemon(() -> flowLoop(key, flow), "gateway-flow").start();
                }
                f.last = System.currentTimeMillis();
                int port = dport == 53 ? dnsPort : dport;
                f.sock.send(new DatagramPacket(payload, payload.length, InetAddress.getByAddress(dst), port));
                break;
            }
            case 1: {
                if (ip[ihl] != 8) break; // echo requests only
                byte[] icmp = Arrays.copyOfRange(ip, ihl, total);
                icmp[0] = 0;
                icmp[2] = icmp[3] = 0;
                int c = checksum(icmp, 0, icmp.length, 0);
                icmp[2] = (byte) (c >> 8);
                icmp[3] = (byte) c;
                answer(s, from, frame(400, ipv4(1, dst, src, icmp)));
                break;
            }
            case 6: {
                int sport = u16(ip, ihl), dport = u16(ip, ihl + 2);
                long seq = u32(ip, ihl + 4), ack = u32(ip, ihl + 8);
                int flags = ip[ihl + 13] & 0x3F;
                if ((flags & 0x04) != 0) break; // never answer a reset
                int len = total - ihl - ((ip[ihl + 12] >> 4) & 0x0F) * 4;
                byte[] tcp = new byte[20];
                put16(tcp, 0, dport);
                put16(tcp, 2, sport);
                if ((flags & 0x10) != 0) {
                    put32(tcp, 4, ack);
                    tcp[13] = 0x04;
                } else {
                    put32(tcp, 8, seq + len + ((flags & 0x02) != 0 ? 1 : 0) + ((flags & 0x01) != 0 ? 1 : 0));
                    tcp[13] = 0x14;
                }
                tcp[12] = 0x50;
                int c = checksum(tcp, 0, 20, pseudo(dst, src, 6, 20));
                put16(tcp, 16, c);
                answer(s, from, frame(400, ipv4(6, dst, src, tcp)));
                break;
            }
            default:
                break;
        }
    }

    private void flowLoop(String key, Flow f) {
        byte[] buf = new byte[65536];
        while (running && !f.sock.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                f.sock.receive(p);
                f.last = System.currentTimeMillis();
                byte[] udp = new byte[8 + p.getLength()];
                put16(udp, 0, f.dport);
                put16(udp, 2, f.sport);
                put16(udp, 4, udp.length);
                System.arraycopy(p.getData(), 0, udp, 8, p.getLength());
                int c = checksum(udp, 0, udp.length, pseudo(f.dst, f.src, 17, udp.length));
                put16(udp, 6, c == 0 ? 0xFFFF : c);
                answer(f.entrance, f.client, frame(400, ipv4(17, f.dst, f.src, udp)));
            } catch (IOException e) {
                // closed
            }
        }
        flows.remove(key, f);
    }

    private void expireFlows() {
        long now = System.currentTimeMillis();
        for (Flow f : flows.values())
            if (now - f.last > 60_000) f.sock.close();
    }

    private void answer(DatagramSocket s, SocketAddress to, byte[] d) {
        Runnable send = () -> {
            try {
                s.send(new DatagramPacket(d, d.length, to));
            } catch (IOException e) {
                // entrance closed
            }
        };
        int ms = latencyMs.getOrDefault(s.getLocalPort(), 0);
        if (ms > 0) timer.schedule(send, ms, TimeUnit.MILLISECONDS);
        else send.run();
    }

    static byte[] frame(int type, byte[] payload) {
        return ByteBuffer.allocate(8 + payload.length).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(8 + payload.length).putInt(type).put(payload).array();
    }

    private byte[] ipv4(int proto, byte[] src, byte[] dst, byte[] body) {
        byte[] ip = new byte[20 + body.length];
        ip[0] = 0x45;
        put16(ip, 2, ip.length);
        put16(ip, 4, ipId.getAndIncrement() & 0xFFFF);
        ip[6] = 0x40; // DF: never a fragment
        ip[8] = 64;
        ip[9] = (byte) proto;
        System.arraycopy(src, 0, ip, 12, 4);
        System.arraycopy(dst, 0, ip, 16, 4);
        put16(ip, 10, checksum(ip, 0, 20, 0));
        System.arraycopy(body, 0, ip, 20, body.length);
        return ip;
    }

    static int pseudo(byte[] src, byte[] dst, int proto, int len) {
        return u16(src, 0) + u16(src, 2) + u16(dst, 0) + u16(dst, 2) + proto + len;
    }

    static int checksum(byte[] b, int off, int len, int start) {
        long sum = start;
        for (int i = 0; i + 1 < len; i += 2) sum += u16(b, off + i);
        if ((len & 1) == 1) sum += (b[off + len - 1] & 0xFF) << 8;
        while ((sum >> 16) != 0) sum = (sum & 0xFFFF) + (sum >> 16);
        return (int) (~sum & 0xFFFF);
    }

    static int u16(byte[] b, int o) {
        return ((b[o] & 0xFF) << 8) | (b[o + 1] & 0xFF);
    }

    static long u32(byte[] b, int o) {
        return ((long) u16(b, o) << 16) | u16(b, o + 2);
    }

    static void put16(byte[] b, int o, int v) {
        b[o] = (byte) (v >> 8);
        b[o + 1] = (byte) v;
    }

    static void put32(byte[] b, int o, long v) {
        put16(b, o, (int) (v >> 16));
        put16(b, o + 2, (int) v);
    }

    /** Binds the access-log port (fixed by the app; another run on this machine may hold it for a while), then accepts. */
    private void logLoop() {
        while (running && logServer == null) {
            try {
                ServerSocket log = new ServerSocket();
                log.setReuseAddress(true);
                try {
                    log.bind(new InetSocketAddress(LOOP, LOG_PORT));
                    logServer = log;
                } catch (IOException busy) {
                    log.close();
                    Thread.sleep(200);
                }
            } catch (IOException | InterruptedException e) {
                return;
            }
        }
        if (!running) stop();
        while (running && !logServer.isClosed()) {
            try {
                Socket c = logServer.accept();
                conns.add(c);
                daemon(() -> {
                    try (BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8))) {
                        for (String line; (line = r.readLine()) != null; ) logLines.add(line);
                    } catch (IOException e) {
                        // connection ended
                    }
                }, "gateway-log-conn").start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    static final class Flow {
        final DatagramSocket entrance, sock;
        final SocketAddress client;
        final byte[] src, dst;
        final int sport, dport;
        volatile long last = System.currentTimeMillis();

        Flow(DatagramSocket entrance, SocketAddress client, byte[] src, int sport, byte[] dst, int dport) throws IOException {
            this.entrance = entrance;
            this.client = client;
            this.src = src;
            this.sport = sport;
            this.dst = dst;
            this.dport = dport;
            this.sock = new DatagramSocket(0, LOOP);
        }
    }

    public static void main(String[] args) throws Exception {
        int[] ports = args.length == 0 ? new int[]{8001} : Arrays.stream(args).mapToInt(Integer::parseInt).toArray();
        Gateway g = start(ports);
        System.out.println("gateway: entrances 127.0.0.1:" + g.ports + ", access log 127.0.0.1:" + LOG_PORT);
        Thread.currentThread().join();
    }
}
