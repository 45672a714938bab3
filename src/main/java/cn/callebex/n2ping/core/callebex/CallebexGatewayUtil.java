/*
 * Runs a Callebex UDP client: one socket on a system-chosen port is shared by a background receive
 * loop and by short-lived sender threads. getInstance keeps one instance and replaces it once that
 * instance has been stopped. Each request method starts a CallebexProtoThread, which frames a type
 * and a JSON string as a CallebexPacket and sends it to a fixed gateway on port 8001. Meanwhile
 * run parses whatever arrives into CallebexPackets until stop closes the socket.
 */
package cn.callebex.n2ping.core.callebex;

import cn.callebex.n2ping.core.tcpip.CommonMethods;
import cn.callebex.n2ping.core.tcpip.IPHeader;
import cn.callebex.n2ping.core.tcpip.UDPHeader;
import cn.callebex.n2ping.core.util.VpnServiceHelper;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;

public class CallebexGatewayUtil implements Runnable {
	private DatagramSocket mClient;
	private Thread mReceivedThread;
	public boolean Stopped;
	private static CallebexGatewayUtil instance = null;

	/**
	 * 方法:获取实例
	 */
	public static CallebexGatewayUtil getInstance() {
		if (instance == null || instance.Stopped) {
			instance = new CallebexGatewayUtil();
		}
		return instance;
	}

	private CallebexGatewayUtil() {
		try {
			// If the socket cannot be opened, mClient stays null and run's loop never starts.
			mClient = new DatagramSocket(0);
		} catch (SocketException e) {
			e.printStackTrace();
		}
	}

	public void start() {
		mReceivedThread = new Thread(this, "CallebexGatewayUtilThread");
		mReceivedThread.start();
	}

	public void stop() {
		// Closing the socket makes a blocked receive in run throw, which ends the loop; the null
		// check makes the second call from run's finally harmless.
		this.Stopped = true;
		if (mClient != null) {
			mClient.close();
			mClient = null;
		}
	}

	@Override
	public void run() {
		try {
			byte[] RECEIVE_BUFFER = new byte[2000];
			IPHeader ipHeader = new IPHeader(RECEIVE_BUFFER, 0);
			ipHeader.Default();

			int ipHeaderLength = 20;
			UDPHeader udpHeader = new UDPHeader(RECEIVE_BUFFER, ipHeaderLength);

			// Callebex payload starts after the 20-byte IP and 8-byte UDP headers
			ByteBuffer callebexBuffer = ByteBuffer.wrap(RECEIVE_BUFFER);
			callebexBuffer.position(28);
			callebexBuffer = callebexBuffer.slice();

			// Datagrams are written from offset 28, which leaves room in front of them for the IP
			// and UDP headers set up above.
			DatagramPacket packet = new DatagramPacket(RECEIVE_BUFFER, 28, RECEIVE_BUFFER.length - 28);

			while (mClient != null && !mClient.isClosed()) {
				// receive shrinks the length to each datagram's size, so without this reset later
				// datagrams would be cut to the previous size.
				packet.setLength(RECEIVE_BUFFER.length - 28);
				mClient.receive(packet);

				callebexBuffer.clear();
				// Limits parsing to this datagram, so bytes left over from a longer earlier
				// datagram are never read.
				callebexBuffer.limit(packet.getLength());

				try {
					CallebexPacket callebexPacket = CallebexPacket.fromBytes(callebexBuffer);
					if (callebexPacket != null) {
						OnCallebexResponseReceived(ipHeader, udpHeader, callebexPacket, callebexBuffer);
					}
				} catch (Exception ex) {
					ex.printStackTrace(System.err);
				}
			}
		} catch (Exception e) {
			e.printStackTrace(System.err);
		} finally {
			this.stop();
		}
	}

	private void OnCallebexResponseReceived(IPHeader ipHeader, UDPHeader udpHeader, CallebexPacket callebexPacket,
			ByteBuffer callebexBuffer) {

		if (callebexPacket.Header.type == 101) {

		}
		String data = callebexPacket.data;

	}

	public void requestToken() {
		CallebexProtoThread protoThread = new CallebexProtoThread(100, "{\"token\":\"wwwyyy\"}");
		protoThread.start();
	}

	public void requestHeartbeat() {
		CallebexProtoThread protoThread = new CallebexProtoThread(500, "{\"seq\":\"wwwyyy\"}");
		protoThread.start();
	}

	public void requestEntranceExit() {

		CallebexProtoThread protoThread = new CallebexProtoThread(300,
				"{\"flow_id\":1,\"flow_level\":2,\"exit\":65578,\"nat_ip\":\"MTIxLjA0MS4wNDQuMDg5\",\"target_ip\":\"203.0.113.10\",\"flag\":\"B\"}");
		protoThread.start();
	}

	public class CallebexProtoThread extends Thread {

		private int m_type;
		private String m_data;

		public CallebexProtoThread(int type, String data) {
			m_type = type;
			m_data = data;
		}

		@Override
		public void run() {

			InetSocketAddress remoteAddress = new InetSocketAddress(
					CommonMethods.ipIntToInet4Address(CommonMethods.ipStringToInt("203.0.113.10")), 8001);

			CallebexPacket lonpacket = new CallebexPacket();
			lonpacket.Header.type = m_type;
			lonpacket.data = m_data;
			// The 8 covers the length and type fields. The 18-character token JSON gives 26, and
			// only those 26 bytes are sent.
			lonpacket.Header.tLength = lonpacket.data.length() + 8;
			ByteBuffer buf = ByteBuffer.allocate(10000);

			lonpacket.toBytes(buf);

			buf.limit(lonpacket.Header.tLength);

			DatagramPacket packet = new DatagramPacket(buf.array(), 0, lonpacket.Header.tLength);
			packet.setSocketAddress(remoteAddress);
			try {
				if (VpnServiceHelper.sVpnService != null) {
					if (!VpnServiceHelper.protect(mClient)) {

					}
				}
				// mClient is the enclosing instance's socket, so replies to these sends arrive at
				// the socket that run reads.
				mClient.send(packet);
			} catch (IOException e) {
				e.printStackTrace(System.err);
			}
		}
	}
}
