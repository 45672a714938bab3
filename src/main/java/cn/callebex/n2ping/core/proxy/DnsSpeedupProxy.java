/*
 * Forwards DNS queries through a Callebex entrance and turns the replies back into DNS packets.
 * onDnsSpeedupRequestReceived records where each domain's query was addressed and redirects the
 * query to the given DNS server. It then wraps the whole IP packet in a type-400 message from
 * prepareData and sends it on its own socket. The loop started by start unwraps each reply in
 * place and gives the inner packet the recorded address as its source. It cuts a type-A answer to
 * one record while filling the static maps, then hands the packet to VpnServiceHelper.
 */
package cn.callebex.n2ping.core.proxy;

import cn.callebex.n2ping.core.dns.DnsPacket;
import cn.callebex.n2ping.core.dns.Question;
import cn.callebex.n2ping.core.dns.Resource;
import cn.callebex.n2ping.core.dns.ResourcePointer;
import cn.callebex.n2ping.core.callebex.CallebexCore;
import cn.callebex.n2ping.core.callebex.CallebexPacket;
import cn.callebex.n2ping.core.callebex.OptimalEntranceExit;
import cn.callebex.n2ping.core.tcpip.CommonMethods;
import cn.callebex.n2ping.core.tcpip.IPHeader;
import cn.callebex.n2ping.core.tcpip.UDPHeader;
import cn.callebex.n2ping.core.util.VpnServiceHelper;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;

public class DnsSpeedupProxy implements Runnable {

	public boolean Stopped;

	/**
	 * The static maps are shared by all instances; every access in this class locks the map
	 * itself, since the receive thread writes them.
	 */
	public static HashMap<String, Long> app_speedupDomainIplongMap = new HashMap<String, Long>();// //域名和真实IP对应
	public static HashMap<Long, String> speedup_IplongMap = new HashMap<Long, String>();// //真实IP和域名对应
	/**
	 * Holds the query's original destination IP per domain, which is later set as the reply's
	 * source; a newer query for the same domain overwrites it.
	 */
	public static HashMap<String, Integer> speedupDomainSourceIpMap = new HashMap<String, Integer>();// //保存域名和SourceIP对应

	private final long QUERY_TIMEOUT_NS = 10 * 1000000000L;
	private Thread mReceivedThread;
	private DatagramSocket mClient;

	public DnsSpeedupProxy() throws IOException {

		mClient = new DatagramSocket(0);
	}

	public void start() {
		mReceivedThread = new Thread(this, "DnsSpeedupProxyThread");
		mReceivedThread.start();
	}

	public void stop() {

		this.Stopped = true;
		if (mClient != null) {
			mClient.close();
			mClient = null;
		}
	}

	/**
	 * Returns the first type-1 answer's 4 data bytes as an int, or 0 if no answer has type 1.
	 */
	private int getFirstIP(DnsPacket dnsPacket) {
		for (int i = 0; i < dnsPacket.Header.ResourceCount; i++) {
			Resource resource = dnsPacket.Resources[i];

			if (resource.Type == 1) {
				return CommonMethods.readInt(resource.Data, 0);
			}
		}
		return 0;
	}

	/**
	 * Leaves one answer after the first question, carrying newIP, and zeroes the authority and
	 * additional counts. Bytes past the new record stay in the array but fall outside Size.
	 */
	static void tamperDnsResponse(byte[] rawPacket, DnsPacket dnsPacket, int newIP) {
		Question question = dnsPacket.Questions[0];

		dnsPacket.Header.setResourceCount((short) 1);
		dnsPacket.Header.setAResourceCount((short) 0);
		dnsPacket.Header.setEResourceCount((short) 0);

		ResourcePointer rPointer = new ResourcePointer(rawPacket, question.Offset() + question.Length());
		// 0xC00C is a DNS name pointer to offset 12, where the question name starts.
		rPointer.setDomain((short) 0xC00C);
		rPointer.setType(question.Type);
		rPointer.setClass(question.Class);
		rPointer.setTTL(ProxyConfig.Instance.getDnsTTL());
		rPointer.setDataLength((short) 4);
		rPointer.setIP(newIP);

		// 12 header bytes, plus the question, plus 16 answer bytes (2 name, 2 type, 2 class, 4
		// TTL, 2 length, 4 address); a 22-byte question gives 50.
		dnsPacket.Size = 12 + question.Length() + 16;
		int size = dnsPacket.Size;
	}

	private int getSettedIP(String domainString) {

		return ProxyConfig.Instance.getSettedIP(domainString);
	}

	private boolean interceptDns(IPHeader ipHeader, UDPHeader udpHeader, DnsPacket dnsPacket) {
		Question question = dnsPacket.Questions[0];

		return false;
	}

	@Override
	public void run() {

		try {
			byte[] RECEIVE_BUFFER = new byte[3000];
			IPHeader ipHeader = new IPHeader(RECEIVE_BUFFER, 0);
			ipHeader.Default();

			int ipHeaderLength = 20;

			UDPHeader udpHeader = new UDPHeader(RECEIVE_BUFFER, ipHeaderLength);

			// Callebex payload starts after the 20-byte IP and 8-byte UDP headers
			ByteBuffer callebexBuffer = ByteBuffer.wrap(RECEIVE_BUFFER);
			callebexBuffer.position(28);
			callebexBuffer = callebexBuffer.slice();

			DatagramPacket packet = new DatagramPacket(RECEIVE_BUFFER, 28, RECEIVE_BUFFER.length - 28);

			while (mClient != null && !mClient.isClosed()) {
				packet.setLength(RECEIVE_BUFFER.length - 28);
				mClient.receive(packet);

				callebexBuffer.clear();
				callebexBuffer.limit(packet.getLength());

				try {
					CallebexPacket callebexPacket = CallebexPacket.fromBytes(callebexBuffer);
					if (callebexPacket != null) {
						OnCallebexResponseReceived(ipHeader, udpHeader, callebexPacket, callebexBuffer, packet.getLength());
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
			ByteBuffer callebexBuffer, int callebexLength) {

		if (callebexPacket.Header.type == 101) {

		}
		String data = callebexPacket.data;

		// 36 is the 8-byte Callebex header plus a 20-byte IP header and an 8-byte UDP header;
		// shorter datagrams hold no DNS message.
		if (callebexLength < 8 + 28) {
			return;
		}

		// ipHeader.mData is the receive array, so these headers edit it in place. The inner packet
		// starts at index 36 (28 reserved bytes plus the Callebex header), and its UDP header is
		// taken to follow a 20-byte IP header.
		IPHeader newipHeader = new IPHeader(ipHeader.mData, 36);
		UDPHeader newudpHeader = new UDPHeader(ipHeader.mData, 36 + 20);

		// The slice starts at array index 28, so position 36 puts the DNS message at index 64; a
		// 120-byte datagram leaves 84 bytes for it.
		callebexBuffer.position(8 + 20 + 8);
		ByteBuffer buffer = callebexBuffer.slice();
		buffer.clear();
		buffer.limit(callebexLength - 8 - 28);
		DnsPacket dnsPacket = DnsPacket.fromBytes(buffer);
		if (dnsPacket == null || dnsPacket.Questions == null || dnsPacket.Questions.length == 0
				|| dnsPacket.Questions[0] == null) {
			return;
		}

		Question question = dnsPacket.Questions[0];
		String domain = question.Domain;

		Integer sourceIp;
		synchronized (speedupDomainSourceIpMap) {
			sourceIp = speedupDomainSourceIpMap.get(domain);
		}
		if (sourceIp == null) {
			return;
		}
		newipHeader.setSourceIP(sourceIp);

		if (dnsPollution(newipHeader.mData, dnsPacket)) {
			// The rewritten message is shorter: the packet ends where it ends.
			newipHeader.setTotalLength(20 + 8 + dnsPacket.Size);
			// With a 50-byte rewritten message, the IP total is 78 and this UDP length is 58;
			// replies that are not rewritten keep their received lengths.
			newudpHeader.setTotalLength(8 + dnsPacket.Size);
		}

		VpnServiceHelper.sendUDPPacket(newipHeader, newudpHeader, true);

	}

	private boolean dnsPollution(byte[] rawPacket, DnsPacket dnsPacket) {
		// Rewrites only replies with at least one answer and a type-1 question; true tells the
		// caller to shrink the lengths. With no type-1 answer both reads give 0, and that 0 is
		// then written and stored.
		if (dnsPacket.Header.ResourceCount > 0) {

			Question question = dnsPacket.Questions[0];
			Resource resource = dnsPacket.Resources[0];

			String domain = dnsPacket.Questions[0].Domain;

			if (question.Type == 1) {
				long real_ip;
				long ip_long = getFirstIPLong(dnsPacket);
				int newIp = getFirstIP(dnsPacket);

				tamperDnsResponse(rawPacket, dnsPacket, newIp);
				// Read before the rewrite, which leaves only the first record.
				real_ip = ip_long;
				synchronized (app_speedupDomainIplongMap) {
					app_speedupDomainIplongMap.put(domain, real_ip);
				}
				synchronized (speedup_IplongMap) {
					speedup_IplongMap.put(real_ip, domain);

				}
				return true;
			}
		}

		return false;
	}

	private long getFirstIPLong(DnsPacket dnsPacket) {
		for (int i = 0; i < dnsPacket.Header.ResourceCount; i++) {
			Resource resource = dnsPacket.Resources[i];

			if (resource.Type == 1) {

				return CommonMethods.readIPLong(resource.Data, 0);
			}
		}

		return 0;
	}

	public void onDnsSpeedupRequestReceived(IPHeader ipHeader, UDPHeader udpHeader, DnsPacket dnsPacket, String domain,
			String dns_server) {

		if (!interceptDns(ipHeader, udpHeader, dnsPacket)) {

			synchronized (speedupDomainSourceIpMap) {
				speedupDomainSourceIpMap.put(domain, ipHeader.getDestinationIP());
			}

			ipHeader.setDestinationIP(CommonMethods.ipStringToInt(dns_server));
			// The UDP checksum covers the destination address through the pseudo-header, so it is
			// recomputed after the address change.
			CommonMethods.ComputeUDPChecksum(ipHeader, udpHeader);

			InetSocketAddress speedupAddress;

			int flow_level = 0;
			CallebexPacket lonpacket = new CallebexPacket();
			ByteBuffer buf = ByteBuffer.allocate(3000);

			speedupAddress = prepareData(ipHeader, lonpacket, buf, flow_level);

			DatagramPacket speedupPacket = new DatagramPacket(buf.array(), 0, lonpacket.Header.tLength);

			speedupPacket.setSocketAddress(speedupAddress);

			try {
				// If protect reports failure, the query is dropped without sending.
				if (VpnServiceHelper.protect(mClient)) {
					mClient.send(speedupPacket);
				}

			} catch (IOException e) {
				e.printStackTrace(System.err);
			}
		}
	}

	/**
	 * Takes the first entry of CallebexCore.app_dns_OptimalEntranceExit and returns its entrance
	 * address. If the list is empty, or exitCode does not split on '-' into exactly two parts, buf
	 * stays empty and tLength stays 0.
	 */
	InetSocketAddress prepareData(IPHeader ipHeader, CallebexPacket lonpacket, ByteBuffer buf, int flow_level) {
		InetSocketAddress speedupAddress;
		if (!CallebexCore.app_dns_OptimalEntranceExit.isEmpty()) {

			OptimalEntranceExit optimalEntranceExit = CallebexCore.app_dns_OptimalEntranceExit.get(0);
			String entranceIP = optimalEntranceExit.getEntranceIP();
			int entrancePort = optimalEntranceExit.getEntrancePort();
			String exitCode = optimalEntranceExit.getExitCode();
			String exitNat = optimalEntranceExit.getExitNat();
			int flow_level_opt = optimalEntranceExit.getFlow_level();

			String[] codeArry = exitCode.split("-");
			if (codeArry.length == 2) {

				// Non-numeric parts make parseInt throw out of onDnsSpeedupRequestReceived, since
				// only IOException is caught there.
				int high = Integer.parseInt(codeArry[0]);
				int low = Integer.parseInt(codeArry[1]);

				speedupAddress = new InetSocketAddress(
						CommonMethods.ipIntToInet4Address(CommonMethods.ipStringToInt(entranceIP)), entrancePort);

				lonpacket.Header.type = 400;
				int exit = CommonMethods.getExitInt(high, low);
				byte[] sExit = new byte[4];
				CommonMethods.writeReverseInt(sExit, 0, exit);

				byte[] sLimit_up = new byte[2];
				byte[] sLimit_down = new byte[2];

				CommonMethods.writeReverseShort(sLimit_up, 0, (short) CallebexCore.m_up_limit);
				CommonMethods.writeReverseShort(sLimit_down, 0, (short) CallebexCore.m_down_limit);

				byte[] sFlowID = new byte[4];
				CommonMethods.writeReverseInt(sFlowID, 0, CallebexCore.app_flow_id);
				byte[] sFlowLevel = new byte[1];
				sFlowLevel[0] = (byte) flow_level_opt;
				// copyOf pads exitNat's bytes with zeros, or cuts them, to exactly 20.
				byte[] sIPexit = Arrays.copyOf(exitNat.getBytes(), 20);

				// 41 fixed bytes (8 header, 4 exit, 2+2 limits, 4 flow id, 1 level, 20 NAT) plus
				// the IP packet; a 60-byte query gives 101.
				lonpacket.Header.tLength = 8 + 4 + 2 + 2 + 4 + 1 + 20 + ipHeader.getTotalLength();

				// data is empty, so only the 8 header bytes are written before the fields below.
				lonpacket.toBytes(buf);

				buf.put(sExit, 0, 4);
				buf.put(sLimit_up, 0, 2);
				buf.put(sLimit_down, 0, 2);
				buf.put(sFlowID, 0, 4);
				buf.put(sFlowLevel, 0, 1);
				buf.put(sIPexit, 0, 20);
				buf.put(ipHeader.mData, 0, ipHeader.getTotalLength());

				buf.limit(lonpacket.Header.tLength);
			} else {
				speedupAddress = new InetSocketAddress("", 0);
			}

		} else {
			speedupAddress = new InetSocketAddress("", 0);
		}
		return speedupAddress;
	}
}
