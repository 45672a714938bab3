package cn.callebex.n2ping.core.util;

import java.nio.ByteBuffer;

public class BufferUtil {

    /** The bytes from the buffer's position to its limit as a string; the position is not moved. */
    public static String getString(ByteBuffer buffer) {
        return new String(buffer.array(), buffer.arrayOffset() + buffer.position(), buffer.remaining());
    }
}
