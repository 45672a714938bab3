package cn.callebex.n2ping.core.dns;

import java.nio.ByteBuffer;

/**
 * A DNS message parsed from a buffer: the header, the questions and the answer records. The
 * header setters and the question offsets refer to the buffer's backing array, so the message can
 * be rewritten in place.
 */
public class DnsPacket {
    public DnsHeader Header;
    public Question[] Questions;
    /** The answer section, Header.ResourceCount records. */
    public Resource[] Resources;
    /** Size of the message in bytes. */
    public int Size;

    /**
     * Parses the message from the buffer's position to its limit. Returns null when it is shorter
     * than a header or does not parse.
     */
    public static DnsPacket fromBytes(ByteBuffer buffer) {
        if (buffer.remaining() < 12) {
            return null;
        }
        int start = buffer.position();
        try {
            DnsPacket packet = new DnsPacket();
            packet.Size = buffer.remaining();
            packet.Header = DnsHeader.fromBytes(buffer);
            packet.Questions = new Question[packet.Header.QuestionCount & 0xFFFF];
            packet.Resources = new Resource[packet.Header.ResourceCount & 0xFFFF];
            for (int i = 0; i < packet.Questions.length; i++) {
                packet.Questions[i] = Question.fromBytes(buffer, start);
            }
            for (int i = 0; i < packet.Resources.length; i++) {
                packet.Resources[i] = Resource.fromBytes(buffer, start);
            }
            return packet;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads a domain name at the buffer's position, following compression pointers (offsets from
     * start), and moves the position past the name as it is stored there.
     */
    static String readDomain(ByteBuffer buffer, int start) {
        StringBuilder sb = new StringBuilder();
        int pos = buffer.position();
        int end = -1;
        int jumps = 0;
        while (true) {
            int len = buffer.get(pos) & 0xFF;
            if (len == 0) {
                pos++;
                break;
            }
            if ((len & 0xC0) == 0xC0) {
                if (end < 0) {
                    end = pos + 2;
                }
                if (++jumps > 16) {
                    throw new IllegalArgumentException("DNS name pointer loop");
                }
                pos = start + (((len & 0x3F) << 8) | (buffer.get(pos + 1) & 0xFF));
                continue;
            }
            if (sb.length() > 0) {
                sb.append('.');
            }
            for (int i = 1; i <= len; i++) {
                sb.append((char) (buffer.get(pos + i) & 0xFF));
            }
            pos += len + 1;
        }
        buffer.position(end < 0 ? pos : end);
        return sb.toString();
    }
}
