package cn.callebex.n2ping.core.tcpip;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Address conversions, byte-order helpers and the IP/TCP/UDP/ICMP checksums.
 *
 * An IPv4 address as an int holds the first octet in the high byte ("1.2.3.4" is 0x01020304), the
 * order in which it appears in a packet. As a long it is the same value without sign, 0 .. 2^32-1.
 * readInt/readShort and their writers use network byte order (big-endian); the "Reverse" forms use
 * the opposite order (little-endian), which the Callebex gateway header uses.
 */
public class CommonMethods {

    public static InetAddress ipIntToInet4Address(int ip) {
        byte[] ipAddress = new byte[4];
        writeInt(ipAddress, 0, ip);
        try {
            return InetAddress.getByAddress(ipAddress);
        } catch (UnknownHostException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String ipIntToString(int ip) {
        return String.format("%s.%s.%s.%s", (ip >> 24) & 0x00FF, (ip >> 16) & 0x00FF, (ip >> 8) & 0x00FF,
                ip & 0x00FF);
    }

    public static String ipLongToString(long ip) {
        return ipIntToString((int) ip);
    }

    public static int ipStringToInt(String ip) {
        String[] arrStrings = ip.split("\\.");
        return (Integer.parseInt(arrStrings[0]) << 24) | (Integer.parseInt(arrStrings[1]) << 16)
                | (Integer.parseInt(arrStrings[2]) << 8) | Integer.parseInt(arrStrings[3]);
    }

    public static long ipStringToLong(String ip) {
        return ipStringToInt(ip) & 0xFFFFFFFFL;
    }

    /**
     * Exit code sent to the gateway for an exit address "high-low": high in the upper 16 bits,
     * low in the lower 16 bits ("1-42" gives 65578).
     */
    public static int getExitInt(int high, int low) {
        return (high << 16) | (low & 0xFFFF);
    }

    public static int readInt(byte[] data, int offset) {
        return ((data[offset] & 0xFF) << 24) | ((data[offset + 1] & 0xFF) << 16) | ((data[offset + 2] & 0xFF) << 8)
                | (data[offset + 3] & 0xFF);
    }

    /** Reads 4 bytes in network order as an unsigned IPv4 address. */
    public static long readIPLong(byte[] data, int offset) {
        return readInt(data, offset) & 0xFFFFFFFFL;
    }

    public static short readShort(byte[] data, int offset) {
        int r = ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
        return (short) r;
    }

    public static void writeInt(byte[] data, int offset, int value) {
        data[offset] = (byte) (value >> 24);
        data[offset + 1] = (byte) (value >> 16);
        data[offset + 2] = (byte) (value >> 8);
        data[offset + 3] = (byte) (value);
    }

    public static void writeShort(byte[] data, int offset, short value) {
        data[offset] = (byte) (value >> 8);
        data[offset + 1] = (byte) (value);
    }

    /** Little-endian read: data[offset] is the lowest byte. */
    public static int readReverseInt(byte[] data, int offset) {
        return ((data[offset + 3] & 0xFF) << 24) | ((data[offset + 2] & 0xFF) << 16)
                | ((data[offset + 1] & 0xFF) << 8) | (data[offset] & 0xFF);
    }

    public static void writeReverseInt(byte[] data, int offset, int value) {
        data[offset] = (byte) (value);
        data[offset + 1] = (byte) (value >> 8);
        data[offset + 2] = (byte) (value >> 16);
        data[offset + 3] = (byte) (value >> 24);
    }

    public static void writeReverseShort(byte[] data, int offset, short value) {
        data[offset] = (byte) (value);
        data[offset + 1] = (byte) (value >> 8);
    }

    /** Adds len bytes as 16-bit big-endian words to sum; an odd last byte is padded with zero. */
    static long getsum(byte[] buf, int offset, int len) {
        long sum = 0;
        while (len > 1) {
            sum += readShort(buf, offset) & 0xFFFF;
            offset += 2;
            len -= 2;
        }
        if (len > 0) {
            sum += (buf[offset] & 0xFF) << 8;
        }
        return sum;
    }

    /** Internet checksum (RFC 1071) of len bytes, starting from a partial sum. */
    public static short checksum(long sum, byte[] buf, int offset, int len) {
        sum += getsum(buf, offset, len);
        while ((sum >> 16) > 0) {
            sum = (sum & 0xFFFF) + (sum >> 16);
        }
        return (short) ~sum;
    }

    /** Sum of the pseudo-header used by TCP and UDP: source, destination, protocol, length. */
    static long pseudoHeaderSum(IPHeader ipHeader, int protocol, int length) {
        return getsum(ipHeader.mData, ipHeader.mOffset + IPHeader.offset_src_ip, 8) + protocol + length;
    }

    public static boolean ComputeIPChecksum(IPHeader ipHeader) {
        ipHeader.setCrc((short) 0);
        ipHeader.setCrc(checksum(0, ipHeader.mData, ipHeader.mOffset, ipHeader.getHeaderLength()));
        return true;
    }

    /** Recomputes the IP header checksum and the TCP checksum over ip.getDataLength() bytes. */
    public static boolean ComputeTCPChecksum(IPHeader ipHeader, TCPHeader tcpHeader) {
        ComputeIPChecksum(ipHeader);
        int tcpLength = ipHeader.getDataLength();
        if (tcpLength < 0) {
            return false;
        }
        tcpHeader.setCrc((short) 0);
        long sum = pseudoHeaderSum(ipHeader, 6, tcpLength);
        tcpHeader.setCrc(checksum(sum, tcpHeader.mData, tcpHeader.mOffset, tcpLength));
        return true;
    }

    /**
     * Recomputes the IP header checksum and the UDP checksum over the UDP length field's bytes. A
     * computed 0 is sent as 0xFFFF, since 0 means "no checksum".
     */
    public static boolean ComputeUDPChecksum(IPHeader ipHeader, UDPHeader udpHeader) {
        ComputeIPChecksum(ipHeader);
        int udpLength = udpHeader.getTotalLength();
        if (udpLength < 8) {
            return false;
        }
        udpHeader.setCrc((short) 0);
        long sum = pseudoHeaderSum(ipHeader, 17, udpLength);
        short crc = checksum(sum, udpHeader.mData, udpHeader.mOffset, udpLength);
        udpHeader.setCrc(crc == 0 ? (short) 0xFFFF : crc);
        return true;
    }

    /** Recomputes the IP header checksum and the ICMP checksum over ip.getDataLength() bytes. */
    public static boolean ComputeICMPChecksum(IPHeader ipHeader, ICMPHeader icmpHeader) {
        ComputeIPChecksum(ipHeader);
        int icmpLength = ipHeader.getDataLength();
        if (icmpLength < 4) {
            return false;
        }
        icmpHeader.setCrc((short) 0);
        icmpHeader.setCrc(checksum(0, icmpHeader.mData, icmpHeader.mOffset, icmpLength));
        return true;
    }
}
