package cn.callebex.n2ping.core.dns;

import java.nio.ByteBuffer;

/**
 * One resource record: name, type, class, TTL and a copy of its data (4 bytes, in network order,
 * for an A record).
 */
public class Resource {
    public String Domain;
    public short Type;
    public short Class;
    public int TTL;
    public short DataLength;
    public byte[] Data;

    /** Reads the record at the buffer's position; start is the position of the DNS header. */
    public static Resource fromBytes(ByteBuffer buffer, int start) {
        Resource r = new Resource();
        r.Domain = DnsPacket.readDomain(buffer, start);
        r.Type = buffer.getShort();
        r.Class = buffer.getShort();
        r.TTL = buffer.getInt();
        r.DataLength = buffer.getShort();
        r.Data = new byte[r.DataLength & 0xFFFF];
        buffer.get(r.Data);
        return r;
    }
}
