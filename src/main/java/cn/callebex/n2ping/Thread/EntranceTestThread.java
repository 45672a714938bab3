/*
 * Measures one path through an entrance over a connected UDP channel. It times ten type-300
 * request/reply round trips and parses the last reply's JSON for the far leg's delay and loss. It
 * then sends five type-500 heartbeats and counts replies within 2 seconds to get the near leg's
 * loss. run and getDelay_A share length_back, Fpacket and send_times, so the body parsed is the
 * one read by the last getDelay_A call. A successful test adds path_map to PathList. Every run
 * ends with one Message with obj 0 to the handler.
 */
package cn.callebex.n2ping.Thread;

import android.os.Handler;
import android.os.Message;

import cn.callebex.n2ping.BaseClass.Entrance;
import cn.callebex.n2ping.BaseClass.PathList;
import cn.callebex.n2ping.Tools.LogTool;
import cn.callebex.n2ping.Tools.PacketTool;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class EntranceTestThread extends Thread {
    /**
     * Byte count of the most recent read, written by getDelay_A and the heartbeat loop. run uses
     * it to size the reply body.
     */
    int length_back;
	Entrance entrance;
	JSONObject obj;
	Handler handler;
	ByteBuffer Fpacket;
	Map<String, Object> path_map;
	/**
	 * Counts resends across all ten getDelay_A calls and is never reset within an instance.
	 */
	int send_times;
	public EntranceTestThread(Entrance entrance, JSONObject obj, Handler handler)
	{
		this.entrance = entrance;
		this.obj = obj;
		this.handler = handler;
		this.path_map = new HashMap<String, Object>();
		send_times = 0;
		Fpacket = ByteBuffer.allocate(32767);
	}
	@Override
	public void run()
	{
		DatagramChannel tunnel = null;
		try
		{
			InetSocketAddress sever = new InetSocketAddress(entrance.getIp(), Integer.parseInt(entrance.getPort()));
			tunnel = DatagramChannel.open();
			tunnel.connect(sever);
			// Non-blocking, so read returns 0 at once when nothing is waiting; getDelay_A relies
			// on this to poll and time its resends.
			tunnel.configureBlocking(false);
			ByteBuffer packet = ByteBuffer.allocate(32767);
			byte[] send_byte_final = PacketTool.setUpPacket(obj, 300);
			long delay_A = 0;

			// Starts at 10 and drops by one for each sample that is 0, so the sum is divided only
			// by non-zero samples. For example, eight samples of 30 and two of 0 give 240/8 = 30.
			// If all ten are 0 the division throws ArithmeticException, which goes to the catch. A
			// failed sample of 100000 counts as a normal one.
			int delayA_All = 10;
			long delay_A_1 = getDelay_A(tunnel);
			if(delay_A_1 == 0) delayA_All--;
			long delay_A_2 = getDelay_A(tunnel);
			if(delay_A_2 == 0) delayA_All--;
			long delay_A_3 = getDelay_A(tunnel);
			if(delay_A_3 == 0) delayA_All--;
			long delay_A_4 = getDelay_A(tunnel);
			if(delay_A_4 == 0) delayA_All--;
			long delay_A_5 = getDelay_A(tunnel);
			if(delay_A_5 == 0) delayA_All--;
			long delay_A_6 = getDelay_A(tunnel);
			if(delay_A_6 == 0) delayA_All--;
			long delay_A_7 = getDelay_A(tunnel);
			if(delay_A_7 == 0) delayA_All--;
			long delay_A_8 = getDelay_A(tunnel);
			if(delay_A_8 == 0) delayA_All--;
			long delay_A_9 = getDelay_A(tunnel);
			if(delay_A_9 == 0) delayA_All--;
			long delay_A_10 = getDelay_A(tunnel);
			if(delay_A_10 == 0) delayA_All--;
			delay_A = (delay_A_1+delay_A_2+delay_A_3+delay_A_4+delay_A_5+delay_A_6+delay_A_7+delay_A_8+delay_A_9+delay_A_10)/delayA_All;
			LogTool.logerror("delayA_All", delayA_All);
			packet = Fpacket;
			int l_length = packet.array().length;
			byte[] back_byte = packet.array();
			byte[] back_byte_final = new byte[l_length];
			System.arraycopy(back_byte, 0, back_byte_final, 0, l_length);
			// Skips the first 8 bytes, the length-and-type header in the layout PacketTool builds.
			// An empty last reply makes this size negative and throws.
			byte[] back_byte_json = new byte[length_back - 8];
			System.arraycopy(back_byte_final, 8, back_byte_json, 0, back_byte_json.length);
			String back_string_json = new String(back_byte_json);
			LogTool.logerror("json", back_string_json);
			JSONObject back_json_json = new JSONObject(back_string_json);
			// Throws JSONException when the reply has no flag, ending the test through the catch.
			back_json_json.getString("flag");
			LogTool.logerror("flag", back_json_json.toString());
			long lost_B = 1 - back_json_json.getInt("reply_count")/back_json_json.getInt("total_count");
			// Integer division drops the remainder, so 45999 becomes 45.
			long delay_B = back_json_json.getInt("delay")/1000;
			path_map.put("EXIT", obj.get("exit"));
			path_map.put("FLOW_ID", obj.get("flow_id"));
			path_map.put("FLOW_LEVEL", obj.get("flow_level"));
			path_map.put("NAT_IP", obj.get("nat_ip"));
			path_map.put("EXIT_ID", obj.get("exit_d"));
			path_map.put("ENTRANCE_IP", entrance.getIp());
			path_map.put("OBJ", back_json_json);
			path_map.put("DELAY_A", delay_A);
			path_map.put("DELAY_B", delay_B);
			path_map.put("LOST_B", lost_B);
			path_map.put("ENTRANCE", entrance);
			LogTool.logerror("delay_A", delay_A);
			LogTool.logerror("delay_B", delay_B);
			LogTool.logerror("lost_B", lost_B);

			int total = 5;
			JSONObject heartbeat_json = new JSONObject();
			heartbeat_json.put("seq", "Android test");
			byte[] heartbeat_bytes = PacketTool.setUpPacket(heartbeat_json, 500);
			// All five heartbeats go out back to back before any reply is read.
			tunnel.write(ByteBuffer.wrap(heartbeat_bytes));
			tunnel.write(ByteBuffer.wrap(heartbeat_bytes));
			tunnel.write(ByteBuffer.wrap(heartbeat_bytes));
			tunnel.write(ByteBuffer.wrap(heartbeat_bytes));
			tunnel.write(ByteBuffer.wrap(heartbeat_bytes));
			int back_num = 0;
			ByteBuffer packet0 = ByteBuffer.allocate(32767);
			long start = System.currentTimeMillis();
			do
			{
				length_back = tunnel.read(packet0);
				// In a do-while, continue jumps to the time check, so empty polls still stop after
				// 2000 ms. Five replies end the loop early.
				if(length_back <= 0) continue;
				back_num++;
				if(back_num >= total) break;
			}while((System.currentTimeMillis() - start) < 2000);
			long lost_A = 1 - back_num/total;
			path_map.put("LOST_A", lost_A);
			LogTool.logerror("lost_A", lost_A);
			// Reached only when every step above succeeded, so only fully measured paths are
			// scored.
			PathList.add(path_map);
			// obj 0 is also sent from the catch below when the test fails.
			Message msg = new Message();
			msg.obj = 0;
			handler.sendMessage(msg);
		}catch(Exception e){
			LogTool.logException("EntranceTestThread.run", e);
			// A path that failed (no reply, bad reply) still reports once, so the handler's count
			// completes.
			Message msg = new Message();
			msg.obj = 0;
			handler.sendMessage(msg);
		}finally{
			try{
				// Runs on success and failure alike; errors from close are ignored.
				if(tunnel != null) tunnel.close();
			}catch(IOException e){
			}
		}
	}
	/**
	 * Writes the request and waits for one reply on the non-blocking channel, resending after
	 * 500 ms of silence. The time counts from the last send. send_times is shared across calls, so
	 * after five resends in total, later waits stop at their first timeout. Returns 100000 on an
	 * exception.
	 */
	public long getDelay_A(DatagramChannel tunnel)
	{
		try{
			ByteBuffer packet = ByteBuffer.allocate(32767);
			byte[] send_byte_final = PacketTool.setUpPacket(obj, 300);
			long delay_A = 0, A_start, A_stop;
			A_start = System.currentTimeMillis();
			tunnel.write(ByteBuffer.wrap(send_byte_final));
			// Resend every 500 ms until a reply arrives or the retry budget is used up
			while((this.length_back = tunnel.read(packet)) <= 0)
			{
				A_stop = System.currentTimeMillis();
				if(A_stop - A_start > 500)
				{
					send_times++;
					if(send_times <= 5)
					{
						A_start = System.currentTimeMillis();
						tunnel.write(ByteBuffer.wrap(send_byte_final));
					}
					else
					{
						// On giving up, length_back becomes 0, and the time returned is just over
						// 500 ms. run() then fails on the empty reply and reports from its catch.
						this.length_back = 0;
						break;
					}
				}
			}
			A_stop = System.currentTimeMillis();
			// Timed from the latest send, so a reply 120 ms after a resend gives 120.
			delay_A = A_stop - A_start;
			// Set even after giving up, so run parses this call's buffer.
			this.Fpacket = packet;
			return delay_A;
		}catch(Exception e){
			LogTool.logException("error", e);
			return 100000;
		}
	}
}
