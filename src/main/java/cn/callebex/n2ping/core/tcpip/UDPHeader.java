package cn.callebex.n2ping.core.tcpip;

/**
 * View over a UDP header held in a byte array at an absolute offset (the IP header's offset plus
 * its length).
 *
 * <pre>
 * |  Source port (16)   | Destination port (16) |
 * |  Length (16)        | Checksum (16)         |
 * </pre>
 */
public class UDPHeader {

    static final short offset_src_port = 0;
    static final short offset_dest_port = 2;
    static final short offset_tlen = 4;
    static final short offset_crc = 6;

    public byte[] mData;
    public int mOffset;

    public UDPHeader(byte[] data, int offset) {
        this.mData = data;
        this.mOffset = offset;
    }

    public short getSourcePort() {
        return CommonMethods.readShort(mData, mOffset + offset_src_port);
    }

    public int getSourcePortInInt() {
        return getSourcePort() & 0xFFFF;
    }

    public void setSourcePort(short value) {
        CommonMethods.writeShort(mData, mOffset + offset_src_port, value);
    }

    public short getDestinationPort() {
        return CommonMethods.readShort(mData, mOffset + offset_dest_port);
    }

    public int getDestinationPortInInt() {
        return getDestinationPort() & 0xFFFF;
    }

    public void setDestinationPort(short value) {
        CommonMethods.writeShort(mData, mOffset + offset_dest_port, value);
    }

    /** The UDP length field: header (8) plus payload. */
    public int getTotalLength() {
        return CommonMethods.readShort(mData, mOffset + offset_tlen) & 0xFFFF;
    }

    public void setTotalLength(int value) {
        CommonMethods.writeShort(mData, mOffset + offset_tlen, (short) value);
    }

    public void setCrc(short value) {
        CommonMethods.writeShort(mData, mOffset + offset_crc, value);
    }
}
