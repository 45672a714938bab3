package cn.callebex.n2ping.core.dns;

import cn.callebex.n2ping.core.tcpip.CommonMethods;

/**
 * Writes one 16-byte A record in place: a 2-byte name pointer, type, class, TTL, data length and
 * the 4-byte address.
 */
public class ResourcePointer {
    static final short offset_Domain = 0;
    static final short offset_Type = 2;
    static final short offset_Class = 4;
    static final int offset_TTL = 6;
    static final short offset_DataLength = 10;
    static final int offset_IP = 12;

    byte[] Data;
    int Offset;

    public ResourcePointer(byte[] data, int offset) {
        this.Data = data;
        this.Offset = offset;
    }

    /** A compression pointer; 0xC00C points at the first question's name. */
    public void setDomain(short value) {
        CommonMethods.writeShort(Data, Offset + offset_Domain, value);
    }

    public void setType(short value) {
        CommonMethods.writeShort(Data, Offset + offset_Type, value);
    }

    public void setClass(short value) {
        CommonMethods.writeShort(Data, Offset + offset_Class, value);
    }

    public void setTTL(int value) {
        CommonMethods.writeInt(Data, Offset + offset_TTL, value);
    }

    public void setDataLength(short value) {
        CommonMethods.writeShort(Data, Offset + offset_DataLength, value);
    }

    public void setIP(int value) {
        CommonMethods.writeInt(Data, Offset + offset_IP, value);
    }
}
