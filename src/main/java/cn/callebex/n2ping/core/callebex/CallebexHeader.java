/*
 * Reads and writes the 8-byte Callebex header: a 4-byte total length, then a 4-byte type, both
 * through CommonMethods' reverse-int helpers. fromBytes reads in place and leaves the buffer's
 * position alone, keeping the backing array and start index in mData and mOffset. toBytes puts
 * both fields at the buffer's position and advances it by 8.
 */
package cn.callebex.n2ping.core.callebex;

import cn.callebex.n2ping.core.tcpip.CommonMethods;

import java.nio.ByteBuffer;

/**
 * LonLife头部格式工具
 */
public class CallebexHeader {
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
	public int tLength;
	public int type;

	static final short offset_tlen = 0;
	static final short offset_type = 4;

	public byte[] mData;
	public int mOffset;

	public CallebexHeader(byte[] data, int offset) {
		mData = data;
		mOffset = offset;
	}

	public CallebexHeader() {
	}

	public static CallebexHeader fromBytes(ByteBuffer buffer) {
		// Adding arrayOffset maps the position into the backing array, which matters for slices;
		// buffer.array also requires an array-backed buffer.
		CallebexHeader header = new CallebexHeader(buffer.array(), buffer.arrayOffset() + buffer.position());
		header.tLength = CommonMethods.readReverseInt(header.mData, header.mOffset + offset_tlen);
		header.type = CommonMethods.readReverseInt(header.mData, header.mOffset + offset_type);		
		return header;
	}

	public void toBytes(ByteBuffer buffer) {
		byte[] sLength = new byte[4];
		CommonMethods.writeReverseInt(sLength, 0, this.tLength);
		buffer.put(sLength);
		
		byte[] sType = new byte[4];
		CommonMethods.writeReverseInt(sType, 0, this.type);		
		buffer.put(sType);
		
	}

}
