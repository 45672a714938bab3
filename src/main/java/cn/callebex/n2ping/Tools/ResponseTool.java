package cn.callebex.n2ping.Tools;

import cn.callebex.n2ping.encrypt.AES256Coder;

import org.json.JSONException;
import org.json.JSONObject;

public class ResponseTool {
	/**
	 * Decodes the response with AES256Coder.decode and reads the bytes as JSON. Returns null after
	 * printing the stack trace when the text is not valid JSON.
	 */
	public static JSONObject responseToJson(String response)
	{
		byte[] back_byte_deAES = AES256Coder.decode(response);
		String encode_result = new String(back_byte_deAES);
		JSONObject obj = null;
		try {
			obj = new JSONObject(encode_result);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}
}
