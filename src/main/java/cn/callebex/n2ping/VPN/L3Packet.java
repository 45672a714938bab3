/*
 * Builds one frame of type 400 that wraps a raw packet behind a routing header. The layout is a
 * total length at 0, the type at 4, exit at 8, down limit at 12, up limit at 14, flow id at 16, a
 * one-byte flow level at 20, nat_ip bytes in a 20-byte field at 21, then the payload at 41. These
 * offsets assume StringTool gives 4 bytes per int and 2 per short.
 */
package cn.callebex.n2ping.VPN;

import cn.callebex.n2ping.Tools.StringTool;

import java.nio.ByteBuffer;

public class L3Packet {
    public static byte[] encode(ByteBuffer buffer, int packet_length, int exit, short up_limit, short down_limit, int flow_id, int flow_level, String nat_ip) {
        // The header is 41 bytes (4+4+4+2+2+4+1+20), so a 100-byte packet gives a 141-byte frame,
        // and that total is what goes in the length field.
        byte[] L3packet = new byte[packet_length + 4 + 4 + 4 + 2 + 2 + 4 + 1 + 20];
        byte[] length_bytes = StringTool.intToByteArray(packet_length + 4 + 4 + 4 + 2 + 2 + 4 + 1 + 20);
        byte[] type_bytes = StringTool.intToByteArray(400);
        for (int i = 0; i < length_bytes.length; i++) {
            L3packet[i] = length_bytes[i];
        }

        for (int i = 0; i < type_bytes.length; i++) {
            L3packet[i + 4] = type_bytes[i];
        }

        byte[] exit_byte = StringTool.intToByteArray(exit);
        // Down limit is written before up limit, the reverse of the parameter order.
        byte[] down_limit_byte = StringTool.shortToByteArray(down_limit);
        byte[] up_limit_byte = StringTool.shortToByteArray(up_limit);
        byte[] flow_id_byte = StringTool.intToByteArray(flow_id);
        byte flow_level_byte = (byte) flow_level;
        // Uses the platform default charset; field bytes not filled by the address stay zero.
        byte[] nat_byte = nat_ip.getBytes();
        //注意是正常packet中vni的长度（4个字节），type（4个字节）后面才写相应的信息
        for (int i = 0; i < exit_byte.length; i++) {
            L3packet[i + 4 + 4] = exit_byte[i];
        }

        for (int i = 0; i < down_limit_byte.length; i++) {
            L3packet[i + 4 + 4 + 4] = down_limit_byte[i];
        }

        for (int i = 0; i < up_limit_byte.length; i++) {
            L3packet[i + 4 + 4 + 4 + 2] = up_limit_byte[i];
        }

        for (int i = 0; i < flow_id_byte.length; i++) {
            L3packet[i + 4 + 4 + 4 + 2 + 2] = flow_id_byte[i];
        }

        L3packet[4 + 4 + 4 + 2 + 2 + 4] = flow_level_byte;

        for (int i = 0; i < nat_byte.length; i++) {
            L3packet[i + 4 + 4 + 4 + 2 + 2 + 4 + 1] = nat_byte[i];
        }

        for (int i = 0; i < packet_length; i++) {
            // Reads from index 0 of the backing array, so the buffer must be array-backed and its
            // position and array offset are ignored.
            L3packet[i + 4 + 4 + 4 + 2 + 2 + 4 + 1 + 20] = buffer.array()[i];
        }
        return L3packet;
    }
}
