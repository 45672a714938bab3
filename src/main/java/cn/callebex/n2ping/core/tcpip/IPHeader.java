package cn.callebex.n2ping.core.tcpip;

/**
 * View over an IPv4 header held in a byte array at an offset. Fields are read and written in
 * network byte order directly in the array; nothing is copied.
 *
 * <pre>
 *  0      4      8              16      19             24              32
 * |Version|  IHL |Type of service|         Total length                  |
 * |         Identification       |Flags|      Fragment offset            |
 * | Time to live | Protocol      |         Header checksum               |
 * |                        Source address                                |
 * |                      Destination address                             |
 * </pre>
 */
public class IPHeader {

    static final byte offset_ver_ihl = 0;
    static final byte offset_tos = 1;
    static final short offset_tlen = 2;
    static final short offset_identification = 4;
    static final short offset_flags_fo = 6;
    static final byte offset_ttl = 8;
    public static final byte offset_proto = 9;
    static final short offset_crc = 10;
    public static final int offset_src_ip = 12;
    public static final int offset_dest_ip = 16;

    static final int FLAG_DF = 0x4000;
    static final int FLAG_MF = 0x2000;
    static final int MASK_FRAGMENT_OFFSET = 0x1FFF;

    public byte[] mData;
    public int mOffset;

    public IPHeader(byte[] data, int offset) {
        this.mData = data;
        this.mOffset = offset;
    }

    /**
     * Writes a plain IPv4 header: version 4, 20-byte header, TTL 64, no flags.
     */
    public void Default() {
        setHeaderLength(20);
        setTos((byte) 0);
        setTotalLength(0);
        setIdentification(0);
        setFlagsAndOffset((short) 0);
        setTTL((byte) 64);
    }

    public int getDataLength() {
        return this.getTotalLength() - this.getHeaderLength();
    }

    public int getHeaderLength() {
        return (mData[mOffset + offset_ver_ihl] & 0x0F) * 4;
    }

    public void setHeaderLength(int value) {
        mData[mOffset + offset_ver_ihl] = (byte) ((4 << 4) | (value / 4));
    }

    public void setTos(byte value) {
        mData[mOffset + offset_tos] = value;
    }

    public int getTotalLength() {
        return CommonMethods.readShort(mData, mOffset + offset_tlen) & 0xFFFF;
    }

    public void setTotalLength(int value) {
        CommonMethods.writeShort(mData, mOffset + offset_tlen, (short) value);
    }

    public int getIdentification() {
        return CommonMethods.readShort(mData, mOffset + offset_identification) & 0xFFFF;
    }

    public void setIdentification(int value) {
        CommonMethods.writeShort(mData, mOffset + offset_identification, (short) value);
    }

    public short getFlagsAndOffset() {
        return CommonMethods.readShort(mData, mOffset + offset_flags_fo);
    }

    public void setFlagsAndOffset(short value) {
        CommonMethods.writeShort(mData, mOffset + offset_flags_fo, value);
    }

    /** 1 when the Don't Fragment flag is set, else 0. */
    public int getDF() {
        return (getFlagsAndOffset() & FLAG_DF) != 0 ? 1 : 0;
    }

    /** 1 when the More Fragments flag is set, else 0. */
    public int getMF() {
        return (getFlagsAndOffset() & FLAG_MF) != 0 ? 1 : 0;
    }

    /** Fragment offset in 8-byte units. */
    public int getPiceOffset() {
        return getFlagsAndOffset() & MASK_FRAGMENT_OFFSET;
    }

    /**
     * Marks the packet as not to be fragmented. Used on the first fragment's header when it
     * becomes the header of the reassembled packet.
     */
    public void setDF() {
        setFlagsAndOffset((short) (getFlagsAndOffset() | FLAG_DF));
    }

    /**
     * Sets the More Fragments flag to its final value, 0 (no fragments follow). Used on the first
     * fragment's header when it becomes the header of the reassembled packet.
     */
    public void setMF() {
        setFlagsAndOffset((short) (getFlagsAndOffset() & ~FLAG_MF));
    }

    public void setTTL(byte value) {
        mData[mOffset + offset_ttl] = value;
    }

    public byte getProtocol() {
        return mData[mOffset + offset_proto];
    }

    public void setProtocol(byte value) {
        mData[mOffset + offset_proto] = value;
    }

    public void setCrc(short value) {
        CommonMethods.writeShort(mData, mOffset + offset_crc, value);
    }

    public int getSourceIP() {
        return CommonMethods.readInt(mData, mOffset + offset_src_ip);
    }

    public void setSourceIP(int value) {
        CommonMethods.writeInt(mData, mOffset + offset_src_ip, value);
    }

    public int getDestinationIP() {
        return CommonMethods.readInt(mData, mOffset + offset_dest_ip);
    }

    public void setDestinationIP(int value) {
        CommonMethods.writeInt(mData, mOffset + offset_dest_ip, value);
    }

    /** Destination address as an unsigned value, 0 .. 2^32-1, on the scale of ipStringToLong. */
    public long getDestinationIPLong() {
        return CommonMethods.readIPLong(mData, mOffset + offset_dest_ip);
    }
}
