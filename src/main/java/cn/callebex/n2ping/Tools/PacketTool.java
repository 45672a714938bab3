/*
 * Frames a JSON object as bytes for sending: an 8-byte header followed by the JSON text.
 */
package cn.callebex.n2ping.Tools;

import org.json.JSONObject;

public class PacketTool {
	
	// Layout: 4-byte total length, 4-byte message type, then the JSON body
	public static byte[] setUpPacket(JSONObject obj, int type) {
		String obj_string = obj.toString();
		byte[] obj_bytes = obj_string.getBytes();

		byte[] final_bytes_obj = new byte[obj_bytes.length + 8];
		// The length counts the header too, so a 20-byte body gives 28. getBytes uses the platform
		// default charset.
		byte[] length_bytes = StringTool.intToByteArray(obj_bytes.length + 8);
		byte[] type_bytes = StringTool.intToByteArray(type);
		for (int i = 0; i < length_bytes.length; i++)
			final_bytes_obj[i] = length_bytes[i];
		for (int i = 0; i < type_bytes.length; i++)
			final_bytes_obj[i + 4] = type_bytes[i];
		for (int i = 0; i < obj_bytes.length; i++)
			final_bytes_obj[i + 8] = obj_bytes[i];

		return final_bytes_obj;
	}
}
