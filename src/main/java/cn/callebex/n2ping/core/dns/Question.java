package cn.callebex.n2ping.core.dns;

import java.nio.ByteBuffer;

/**
 * One entry of the question section: name, type, class.
 */
public class Question {
    public String Domain;
    public short Type;
    public short Class;

    private int offset;
    private int length;

    /** Reads the question at the buffer's position; start is the position of the DNS header. */
    public static Question fromBytes(ByteBuffer buffer, int start) {
        Question q = new Question();
        q.offset = buffer.arrayOffset() + buffer.position();
        q.Domain = DnsPacket.readDomain(buffer, start);
        q.Type = buffer.getShort();
        q.Class = buffer.getShort();
        q.length = buffer.arrayOffset() + buffer.position() - q.offset;
        return q;
    }

    /** Where the question starts, as an index into the whole backing array. */
    public int Offset() {
        return offset;
    }

    /** Encoded size: the name plus 4 bytes of type and class. */
    public int Length() {
        return length;
    }
}
