package cn.callebex.n2ping.core.dns;

import cn.callebex.n2ping.core.tcpip.CommonMethods;

import java.nio.ByteBuffer;

/**
 * The 12-byte DNS header: ID, flags, then the question, answer, authority and additional counts.
 * The setters also write into the bytes the header was read from, so a raw packet can be edited
 * in place.
 */
public class DnsHeader {
    public short ID;
    public short Flags;
    public short QuestionCount;
    public short ResourceCount;
    public short AResourceCount;
    public short EResourceCount;

    static final short offset_ID = 0;
    static final short offset_Flags = 2;
    static final short offset_QuestionCount = 4;
    static final short offset_ResourceCount = 6;
    static final short offset_AResourceCount = 8;
    static final short offset_EResourceCount = 10;

    public byte[] Data;
    public int Offset;

    public DnsHeader(byte[] data, int offset) {
        this.Data = data;
        this.Offset = offset;
    }

    /** Reads the header at the buffer's position and moves the position past it. */
    public static DnsHeader fromBytes(ByteBuffer buffer) {
        DnsHeader header = new DnsHeader(buffer.array(), buffer.arrayOffset() + buffer.position());
        header.ID = buffer.getShort();
        header.Flags = buffer.getShort();
        header.QuestionCount = buffer.getShort();
        header.ResourceCount = buffer.getShort();
        header.AResourceCount = buffer.getShort();
        header.EResourceCount = buffer.getShort();
        return header;
    }

    public void setID(short value) {
        ID = value;
        CommonMethods.writeShort(Data, Offset + offset_ID, value);
    }

    /** Answer count (ANCOUNT). */
    public void setResourceCount(short value) {
        ResourceCount = value;
        CommonMethods.writeShort(Data, Offset + offset_ResourceCount, value);
    }

    /** Authority count (NSCOUNT). */
    public void setAResourceCount(short value) {
        AResourceCount = value;
        CommonMethods.writeShort(Data, Offset + offset_AResourceCount, value);
    }

    /** Additional count (ARCOUNT). */
    public void setEResourceCount(short value) {
        EResourceCount = value;
        CommonMethods.writeShort(Data, Offset + offset_EResourceCount, value);
    }
}
