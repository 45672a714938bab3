/*
 * Checks the packet-header views and checksum helpers against hand-built byte arrays. Each test
 * lays out an IPv4 packet, often at a nonzero offset inside a larger array, and wraps it in
 * IPHeader plus a TCP, UDP or ICMP view that reads and writes that same array. It then compares
 * getters, setters and computed checksums with values worked out by hand. The last test pins the
 * lowest-byte-first order shared by the gateway packet code and the int helpers.
 */
package cn.callebex.n2ping.core.tcpip;

import static cn.callebex.n2ping.core.Packets.*;
import static org.junit.Assert.*;

import cn.callebex.n2ping.Tools.PacketTool;
import cn.callebex.n2ping.Tools.StringTool;
import cn.callebex.n2ping.core.callebex.CallebexPacket;

import org.json.JSONObject;
import org.junit.Test;

import java.nio.ByteBuffer;

public class PacketBytesTest {

    @Test
    public void ipHeaderFieldsAndChecksumOfAKnownHeader() {
        // A well-known UDP packet header (checksum 0xb861) from 192.168.0.1 to 192.168.0.199.
        byte[] p = new byte[0x73 + 4];
        // 0x45 means version 4 with 5 words, so 20 header bytes; the pair 0x40, 0 sets only DF;
        // 0x11 is protocol 17.
        byte[] h = {0x45, 0, 0, 0x73, 0, 0, 0x40, 0, 0x40, 0x11, (byte) 0xb8, 0x61,
                (byte) 192, (byte) 168, 0, 1, (byte) 192, (byte) 168, 0, (byte) 199};
        System.arraycopy(h, 0, p, 4, 20);
        IPHeader ip = new IPHeader(p, 4);
        assertEquals(20, ip.getHeaderLength());
        assertEquals(0x73, ip.getTotalLength());
        assertEquals(0x73 - 20, ip.getDataLength());
        assertEquals(17, ip.getProtocol());
        assertEquals(CommonMethods.ipStringToInt("192.168.0.1"), ip.getSourceIP());
        assertEquals(CommonMethods.ipStringToLong("192.168.0.199"), ip.getDestinationIPLong());
        // 192*2^24 + 168*2^16 + 199 = 3232235719, which is above Integer.MAX_VALUE, so the long
        // getter must read the address unsigned.
        assertEquals(3232235719L, ip.getDestinationIPLong());
        assertEquals("192.168.0.199", CommonMethods.ipLongToString(ip.getDestinationIPLong()));
        assertEquals(1, ip.getDF());
        assertEquals(0, ip.getMF());
        // The checksum field is at array bytes 14-15 (offset 4 + 10); zeroing it first lets the
        // recomputation reproduce 0xb861.
        p[14] = p[15] = 0;
        CommonMethods.ComputeIPChecksum(ip);
        assertEquals(0xb861, u16(p, 14));
    }

    @Test
    public void fragmentFieldsAndTheReassemblyFlagSetters() {
        // The flags-and-offset word 0x2000 | 185 sets only MF and a fragment offset of 185, with
        // DF clear.
        byte[] p = ipPacket(17, "10.0.0.1", "10.0.0.2", 0xBEEF, 0x2000 | 185, new byte[8]);
        IPHeader ip = new IPHeader(p, 0);
        assertEquals(0xBEEF, ip.getIdentification());
        assertEquals(0, ip.getDF());
        assertEquals(1, ip.getMF());
        assertEquals(185, ip.getPiceOffset());
        // the first fragment's header becomes the whole packet's: DF on, no more fragments
        ip.setDF();
        ip.setMF();
        assertEquals(1, ip.getDF());
        assertEquals(0, ip.getMF());
        assertEquals(185, ip.getPiceOffset());
    }

    @Test
    public void rewrittenTcpUdpIcmpPacketsVerify() {
        // TCP with an odd payload behind an IP header with 4 option bytes, at an offset
        byte[] payload = "GET / HTTP/1.1\r\nHost: example.com\r\n\r\n!".getBytes();
        byte[] tcp = new byte[20 + payload.length];
        // 0xC350 = 50000 and 0x01BB = 443; 50000 overflows a signed short, so getSourcePort gives
        // (short) 50000 while the int getter gives 50000.
        tcp[0] = (byte) 0xC3; tcp[1] = 0x50; tcp[2] = 0x01; tcp[3] = (byte) 0xBB; // 50000 -> 443
        // A data offset of 5 words is 20 header bytes; 0x18 sets PSH and ACK.
        tcp[12] = 0x50; tcp[13] = 0x18;
        System.arraycopy(payload, 0, tcp, 20, payload.length);
        byte[] body = new byte[4 + tcp.length];
        // These four bytes become IP options once byte 0 is 0x46 (6 words = 24 bytes), so the TCP
        // header starts at 7 + 24.
        body[0] = 1; body[1] = 1; body[2] = 1; body[3] = 1;
        System.arraycopy(tcp, 0, body, 4, tcp.length);
        byte[] raw = ipPacket(6, "10.8.0.2", "93.184.216.34", 1, 0x4000, body);
        raw[0] = 0x46;
        // Placing the packet at offset 7 checks that every header view adds its base offset.
        byte[] p = new byte[raw.length + 7];
        System.arraycopy(raw, 0, p, 7, raw.length);
        IPHeader ip = new IPHeader(p, 7);
        TCPHeader th = new TCPHeader(p, 7 + ip.getHeaderLength());
        assertEquals(24, ip.getHeaderLength());
        assertEquals(20, th.getHeaderLength());
        assertEquals(50000, th.getSourcePortInInt());
        assertEquals((short) 50000, th.getSourcePort());
        assertEquals(443, th.getDestinationPortInInt());
        // the NAT rewrite the VPN services do, then the checksum
        ip.setSourceIP(ip.getDestinationIP());
        ip.setDestinationIP(CommonMethods.ipStringToInt("10.8.0.2"));
        th.setDestinationPort((short) 40001);
        assertTrue(CommonMethods.ComputeTCPChecksum(ip, th));
        assertChecksums(p, 7);
        assertEquals(40001, th.getDestinationPortInInt());

        // A 3-byte payload gives a UDP length of 8 + 3 = 11, an odd byte count the checksum must
        // pad.
        byte[] u = udpPacket("10.8.0.2", 5353, "8.8.4.4", 53, new byte[] {1, 2, 3});
        assertTrue(CommonMethods.ComputeUDPChecksum(new IPHeader(u, 0), new UDPHeader(u, 20)));
        assertChecksums(u, 0);
        assertEquals(11, new UDPHeader(u, 20).getTotalLength());

        // Echo request: type 8, code 0, zeroed checksum, identifier 0x1234, sequence 1, then 5
        // payload bytes, 13 in all.
        byte[] echo = {8, 0, 0, 0, 0x12, 0x34, 0, 1, 'p', 'i', 'n', 'g', '!'};
        byte[] i = ipPacket(1, "10.8.0.2", "1.2.3.4", 7, 0, echo);
        assertTrue(CommonMethods.ComputeICMPChecksum(new IPHeader(i, 0), new ICMPHeader(i, 20)));
        assertChecksums(i, 0);
    }

    @Test
    public void gatewayHeaderByteOrderIsTheSameEverywhere() throws Exception {
        JSONObject token = new JSONObject().put("token", "wwwyyy");
        byte[] bytes = PacketTool.setUpPacket(token, 100);
        assertEquals(bytes.length, bytes[0] & 0xFF); // lowest byte first
        CallebexPacket parsed = CallebexPacket.fromBytes(ByteBuffer.wrap(bytes));
        assertEquals(bytes.length, parsed.Header.tLength);
        assertEquals(100, parsed.Header.type);
        assertEquals(token.toString(), parsed.data);
        byte[] rev = new byte[4];
        CommonMethods.writeReverseInt(rev, 0, 0x01020304);
        assertArrayEquals(rev, StringTool.intToByteArray(0x01020304));
        assertEquals(0x01020304, CommonMethods.readReverseInt(rev, 0));
        // exit address "1-42" is the sample's exit 65578 both ways
        assertEquals(65578, StringTool.getExit("1-42"));
        assertEquals(65578, CommonMethods.getExitInt(1, 42));
    }
}
