/*
 * Pairs a CallebexHeader with a text body. fromBytes returns null when the limit is under 8.
 * Otherwise it reads the header at the current position, records the limit as Size, and reads the
 * body through BufferUtil from position 8. toBytes writes the header, then the body's bytes in the
 * platform default charset.
 */
package cn.callebex.n2ping.core.callebex;

import cn.callebex.n2ping.core.util.BufferUtil;

import java.nio.ByteBuffer;

/**
 * 
 * <pre>
 *  0                   1                   2                   3   
 *  0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
 * +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 * |                  	  type Length                            |
 * +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 * |                   type                                      |
 * +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 * |                      ...                                    |
 * </pre>
 */

public class CallebexPacket {
	public CallebexHeader Header;
	public int Size;
	public String data;

	public CallebexPacket() {
		Header = new CallebexHeader();
		Size = 8;
		data = "";
	}

	public static CallebexPacket fromBytes(ByteBuffer buffer) {

		CallebexPacket callebexPacket = null;
		if (buffer.limit() < 8) {
			return null;
		} else {
			callebexPacket = new CallebexPacket();
			callebexPacket.Size = buffer.limit();
			callebexPacket.Header = CallebexHeader.fromBytes(buffer);
			// Position 8 is absolute, so the buffer must begin at the message, as the receive
			// loops' slices do.
			buffer.position(8);
			callebexPacket.data = BufferUtil.getString(buffer);
		}
		return callebexPacket;
	}

	public void toBytes(ByteBuffer buffer) {
		Header.toBytes(buffer);
		buffer.put(data.getBytes());
	}

}
