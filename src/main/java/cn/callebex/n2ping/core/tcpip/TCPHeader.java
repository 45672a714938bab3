package cn.callebex.n2ping.core.tcpip;

/**
 * View over a TCP header held in a byte array at an absolute offset (the IP header's offset plus
 * its length). Ports are read as Java shorts, so a port above 32767 is negative; compare them with
 * other shorts (TcpProxyServer.Port, NatSession.RemotePort), or use the *InInt getters.
 */
public class TCPHeader {

    static final short offset_src_port = 0;
    static final short offset_dest_port = 2;
    static final byte offset_lenres = 12;
    static final short offset_crc = 16;

    public byte[] mData;
    public int mOffset;

    public TCPHeader(byte[] data, int offset) {
        this.mData = data;
        this.mOffset = offset;
    }

    /** Data offset field times 4. */
    public int getHeaderLength() {
        return ((mData[mOffset + offset_lenres] & 0xF0) >> 4) * 4;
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

    public void setCrc(short value) {
        CommonMethods.writeShort(mData, mOffset + offset_crc, value);
    }
}
