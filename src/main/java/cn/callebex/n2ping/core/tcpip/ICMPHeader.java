package cn.callebex.n2ping.core.tcpip;

/**
 * View over an ICMP message held in a byte array at an absolute offset: type (1), code (1),
 * checksum (2), then the rest of the message. Its length is the IP header's data length.
 */
public class ICMPHeader {

    static final short offset_crc = 2;

    public byte[] mData;
    public int mOffset;

    public ICMPHeader(byte[] data, int offset) {
        this.mData = data;
        this.mOffset = offset;
    }

    public void setCrc(short value) {
        CommonMethods.writeShort(mData, mOffset + offset_crc, value);
    }
}
