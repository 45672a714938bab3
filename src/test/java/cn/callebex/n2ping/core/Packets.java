package cn.callebex.n2ping.core;

import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;

/** Builds IPv4 packets byte by byte and checks them the standard way (RFC 1071 sums). */
public final class Packets {
    private Packets() {}

    public static byte[] ip(String dotted) {
        String[] p = dotted.split("\\.");
        return new byte[] {(byte) Integer.parseInt(p[0]), (byte) Integer.parseInt(p[1]),
                (byte) Integer.parseInt(p[2]), (byte) Integer.parseInt(p[3])};
    }

    public static int u16(byte[] b, int off) {
        return ((b[off] & 0xFF) << 8) | (b[off + 1] & 0xFF);
    }

    /** IPv4 header (20 bytes, checksum 0) followed by body; flagsOffset is the raw word at 6. */
    public static byte[] ipPacket(int proto, String src, String dst, int id, int flagsOffset, byte[] body) {
        ByteBuffer b = ByteBuffer.allocate(20 + body.length);
        b.put((byte) 0x45).put((byte) 0).putShort((short) (20 + body.length)).putShort((short) id)
                .putShort((short) flagsOffset).put((byte) 64).put((byte) proto).putShort((short) 0)
                .put(ip(src)).put(ip(dst)).put(body);
        return b.array();
    }

    public static byte[] udpBody(int sport, int dport, byte[] payload) {
        return ByteBuffer.allocate(8 + payload.length).putShort((short) sport).putShort((short) dport)
                .putShort((short) (8 + payload.length)).putShort((short) 0).put(payload).array();
    }

    public static byte[] udpPacket(String src, int sport, String dst, int dport, byte[] payload) {
        return ipPacket(17, src, dst, 0x1234, 0, udpBody(sport, dport, payload));
    }

    static long sum(byte[] b, int off, int len, long s) {
        for (int i = 0; i + 1 < len; i += 2) s += u16(b, off + i);
        if ((len & 1) == 1) s += (b[off + len - 1] & 0xFF) << 8;
        while ((s >> 16) != 0) s = (s & 0xFFFF) + (s >> 16);
        return s;
    }

    /** The IP header and the TCP/UDP/ICMP checksums of the packet all verify (sum 0xFFFF). */
    public static void assertChecksums(byte[] p, int off) {
        int ihl = (p[off] & 0x0F) * 4;
        int len = u16(p, off + 2) - ihl;
        int proto = p[off + 9] & 0xFF;
        assertEquals("IP header checksum", 0xFFFF, sum(p, off, ihl, 0));
        long pseudo = sum(p, off + 12, 8, 0) + proto + len;
        if (proto == 1) assertEquals("ICMP checksum", 0xFFFF, sum(p, off + ihl, len, 0));
        else assertEquals("TCP/UDP checksum", 0xFFFF, sum(p, off + ihl, len, pseudo));
    }

    /**
     * A DNS answer for www.example.com (type A): a CNAME to example.com, then A ip1 and A ip2,
     * then an OPT additional record; names are compressed.
     */
    public static byte[] dnsAnswer(int id, String ip1, String ip2) {
        ByteBuffer b = ByteBuffer.allocate(200);
        b.putShort((short) id).putShort((short) 0x8180).putShort((short) 1).putShort((short) 3)
                .putShort((short) 0).putShort((short) 1);
        b.put(new byte[] {3, 'w', 'w', 'w', 7, 'e', 'x', 'a', 'm', 'p', 'l', 'e', 3, 'c', 'o', 'm', 0});
        b.putShort((short) 1).putShort((short) 1);
        b.putShort((short) 0xC00C).putShort((short) 5).putShort((short) 1).putInt(300).putShort((short) 2)
                .putShort((short) 0xC010); // CNAME -> example.com (offset 16)
        b.putShort((short) 0xC010).putShort((short) 1).putShort((short) 1).putInt(300).putShort((short) 4).put(ip(ip1));
        b.putShort((short) 0xC010).putShort((short) 1).putShort((short) 1).putInt(300).putShort((short) 4).put(ip(ip2));
        b.put((byte) 0).putShort((short) 41).putShort((short) 512).putInt(0).putShort((short) 0);
        byte[] out = new byte[b.position()];
        System.arraycopy(b.array(), 0, out, 0, out.length);
        return out;
    }

    /** A query for www.example.com, type A. */
    public static byte[] dnsQuery(int id) {
        byte[] a = dnsAnswer(id, "1.1.1.1", "1.1.1.1");
        byte[] q = new byte[12 + 21];
        System.arraycopy(a, 0, q, 0, q.length);
        q[2] = 1; q[3] = 0; q[7] = 0; q[11] = 0; // flags RD, no answers, no additional
        return q;
    }
}
