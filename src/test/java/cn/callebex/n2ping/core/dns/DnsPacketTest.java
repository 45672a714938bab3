/*
 * Tests DnsPacket.fromBytes on messages built by Packets. The first test parses a compressed
 * answer placed 64 bytes into a larger array, read through a sliced buffer, and checks header,
 * question and record fields. It then writes through the header setters and reads the raw array to
 * show the changes land in the shared backing bytes at the right places. The second test shows
 * that truncated input and a self-referencing name pointer yield null.
 */
package cn.callebex.n2ping.core.dns;

import static cn.callebex.n2ping.core.Packets.*;
import static org.junit.Assert.*;

import cn.callebex.n2ping.core.tcpip.CommonMethods;

import org.junit.Test;

import java.nio.ByteBuffer;

public class DnsPacketTest {

    @Test
    public void parsesCompressedAnswerAtAnArrayOffsetAndWritesCountsThrough() {
        byte[] msg = dnsAnswer(0x4242, "93.184.216.34", "93.184.216.35");
        byte[] raw = new byte[64 + msg.length];
        System.arraycopy(msg, 0, raw, 64, msg.length);
        ByteBuffer whole = ByteBuffer.wrap(raw);
        whole.position(64);
        DnsPacket p = DnsPacket.fromBytes(whole.slice());
        assertNotNull(p);
        assertEquals(msg.length, p.Size);
        assertEquals(0x4242, p.Header.ID);
        assertEquals(1, p.Header.QuestionCount);
        assertEquals(3, p.Header.ResourceCount);
        Question q = p.Questions[0];
        assertEquals("www.example.com", q.Domain);
        assertEquals(1, q.Type);
        assertEquals(1, q.Class);
        // Offset counts in the backing array, not the slice: 64 bytes of padding plus the 12-byte
        // header gives 76.
        assertEquals(64 + 12, q.Offset());
        assertEquals(21, q.Length());
        assertEquals(5, p.Resources[0].Type);
        assertEquals("www.example.com", p.Resources[0].Domain);
        assertEquals(1, p.Resources[1].Type);
        assertEquals("example.com", p.Resources[1].Domain);
        assertEquals("93.184.216.34", CommonMethods.ipIntToString(CommonMethods.readInt(p.Resources[1].Data, 0)));
        assertEquals(CommonMethods.ipStringToLong("93.184.216.35"), CommonMethods.readIPLong(p.Resources[2].Data, 0));

        p.Header.setResourceCount((short) 1);
        p.Header.setEResourceCount((short) 0);
        p.Header.setID((short) 7);
        // The answer count sits at header byte 6 and the additional count at byte 10, so the
        // writes appear at 70 and 74 in raw.
        assertEquals(1, u16(raw, 64 + 6));
        assertEquals(0, u16(raw, 64 + 10));
        assertEquals(7, u16(raw, 64));
    }

    @Test
    public void badInputGivesNull() {
        byte[] msg = dnsAnswer(1, "1.2.3.4", "1.2.3.5");
        // 11 bytes is shorter than the 12-byte header. At 40 bytes the message ends inside the
        // first record, which starts at byte 33.
        assertNull(DnsPacket.fromBytes(ByteBuffer.wrap(msg, 0, 11)));
        assertNull(DnsPacket.fromBytes(ByteBuffer.wrap(msg, 0, 40))); // answers cut off
        byte[] loop = dnsQuery(1);
        loop[12] = (byte) 0xC0; loop[13] = 12; // name pointing at itself
        assertNull(DnsPacket.fromBytes(ByteBuffer.wrap(loop)));
    }
}
