package cn.callebex.n2ping.core.proxy;

import cn.callebex.n2ping.core.callebex.CallebexCore;
import cn.callebex.n2ping.core.callebex.CallebexPacket;
import cn.callebex.n2ping.core.callebex.OptimalEntranceExit;
import cn.callebex.n2ping.core.service.HijackVpnService;
import cn.callebex.n2ping.core.tcpip.CommonMethods;
import cn.callebex.n2ping.core.tcpip.IPHeader;
import cn.callebex.n2ping.core.tcpip.IPPiceObj;
import cn.callebex.n2ping.core.tcpip.NewIPObj;
import cn.callebex.n2ping.core.tcpip.UDPHeader;
import cn.callebex.n2ping.core.util.VpnServiceHelper;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

public class UdpSpeedupProxy implements Runnable {
	private DatagramSocket mClient; // 用户客户端构造
	private Thread mReceivedThread; // 接收线程

	public boolean Stopped; // 用于标记线程是否结束

	public HashMap<Long, NewIPObj> m_IP_pice_map = new HashMap<Long, NewIPObj>(); // 用来存储IP分片链表的map容器

	TimerTask mPieceTimerTask = null; // 定时器任务
	Timer mPieceTimer = null; // 定时器

	public UdpSpeedupProxy() throws IOException {
		mClient = new DatagramSocket(0); // 绑定到一个空闲端口
	}

	/***
	 * 启动定时器
	 */
	public void startPieceTimer() {
		// The null check keeps a second start from scheduling a second timer.
		if (mPieceTimer == null) {
			mPieceTimerTask = new PieceTimerTask(); // 启动定时任务
			mPieceTimer = new Timer(); // 启动定时器
			// The first sweep runs after 1 s, then every 10 s, so an incomplete set can linger up
			// to about 20 min 10 s.
			mPieceTimer.scheduleAtFixedRate(mPieceTimerTask, 1000, 10000); // 每10秒执行一次
		}
	}

	/***
	 * 取消定时器
	 */
	public void stopPieceTimer() {
		if (mPieceTimer != null) {
			mPieceTimer.cancel();
			mPieceTimer = null;
		}
		if (mPieceTimerTask != null) {
			mPieceTimerTask.cancel();
			mPieceTimerTask = null;
		}
	}

	/***
	 * 启动接收线程,并启动定时器
	 */
	public void start() {
		mReceivedThread = new Thread(this, "SpeedupProxyThread"); // 新建接收线程
		mReceivedThread.start(); // 接收线程启动
		startPieceTimer();
	}

	/***
	 * 关闭接收Socket 关闭定时器
	 */
	public void stop() {
		Stopped = true; // 用于标记线程是否结束
		if (mClient != null) {
			mClient.close(); // 关闭Socket
			mClient = null;
		}
		stopPieceTimer();
	}

	/***
	 * 定时任务，每10秒查看一次链表，若发现内容已存在超过1200000毫秒则销毁此链表中的内容
	 */
	
	public class PieceTimerTask extends TimerTask {

		@Override
		public synchronized void run() {
			try {

				// This is the same lock as the receive path, so expiry never removes an entry
				// while a fragment is being added.
				synchronized (m_IP_pice_map) {

					Iterator<Long> iterator = m_IP_pice_map.keySet().iterator();
					while (iterator.hasNext()) {
						long key = iterator.next();
						NewIPObj obj = m_IP_pice_map.get(key);

						// 当没有在1200000（20分钟）时间内收到所有的IP分片时，将此IP分片的所有内容销毁
						if (System.currentTimeMillis() - obj.m_time > 1200000) {
							iterator.remove(); // 删除链表
							obj.m_piceList = null;
						}
					}

				}
				System.gc(); // 启动系统垃圾回收器回收内存
			} catch (Exception e) {
			}
		}

	}

	/***
	 * 接收UDP回复的实现方法
	 */

	@Override
	public void run() {
		try {
			byte[] RECEIVE_BUFFER = new byte[4000]; // 定义缓冲字节流
			IPHeader ipHeader = new IPHeader(RECEIVE_BUFFER, 0); // 赋值IP头
			ipHeader.Default();
			int ipHeaderLength = 20; // 刚已赋值IP头
			UDPHeader udpHeader = new UDPHeader(RECEIVE_BUFFER, ipHeaderLength); // 赋值UDP头

			// Calling position, clear and limit through Buffer avoids the ByteBuffer overrides
			// added in Java 9, so the code also runs on older runtimes.
			ByteBuffer callebexBuffer = ByteBuffer.wrap(RECEIVE_BUFFER); // 从第28字节起的报文缓存
			((Buffer) callebexBuffer).position(28);
			callebexBuffer = callebexBuffer.slice();
			DatagramPacket packet = new DatagramPacket(RECEIVE_BUFFER, 28, RECEIVE_BUFFER.length - 28); // 接收到第28字节之后

			// stop() closes mClient, which makes the blocked receive throw and ends the loop. The
			// finally block calls stop again, which has no further effect since it checks for
			// null.
			while (mClient != null && !mClient.isClosed()) {
				// receive shrinks the packet length to the bytes read, so it is reset on each
				// pass. Data lands at 28, leaving room for the IP and UDP headers before it.
				packet.setLength(RECEIVE_BUFFER.length - 28);
				mClient.receive(packet); // 接收数据
				((Buffer) callebexBuffer).clear();
				((Buffer) callebexBuffer).limit(packet.getLength());
	
				try {
					CallebexPacket callebexPacket = CallebexPacket.fromBytes(callebexBuffer); // 报文回来的数据
					if (callebexPacket != null) {
						OnCallebexResponseReceived(ipHeader, udpHeader,callebexPacket, callebexBuffer,packet.getLength()); // 处理回复
					}
				} catch (Exception ex) {
					ex.printStackTrace(System.err);
				}
			}
		} catch (Exception e) {
			e.printStackTrace(System.err);
		} finally {
			stop(); // 关闭操作
		}
	}

	/***
	 * 服务器响应UDP请求的实现方法
	 * 
	 * @param ipHeader
	 * @param udpHeader
	 * @param callebexPacket
	 * @param callebexBuffer
	 * @param callebexLength
	 */
	private void OnCallebexResponseReceived(IPHeader ipHeader, UDPHeader udpHeader,CallebexPacket callebexPacket, ByteBuffer callebexBuffer,int callebexLength) {
		int type = callebexPacket.Header.type;
		String data = callebexPacket.data;
		// Reply payloads start at 28 in mData. After the 8-byte callebex header, the inner IP
		// header sits at 36 and its UDP header at 56, so callebexLength - 8 is the inner IP packet
		// length.
		IPHeader newipHeader = new IPHeader(ipHeader.mData, 36);
		UDPHeader newudpHeader = new UDPHeader(ipHeader.mData, 56);

		newipHeader.getTotalLength(); // 获取总长度
		long id = newipHeader.getIdentification(); // 获取标识
		int df = newipHeader.getDF(); // 获取DF不分
		int mf = newipHeader.getMF(); // 获取MF分片
		int piceoffset = newipHeader.getPiceOffset() * 8; // 分片偏移（字节）

		// Only fragments with DF clear are collected. A DF-set packet, or one with MF clear and no
		// stored entry for its id, is forwarded unchanged further down.
		if ((df == 0 && mf == 1)) {// 当前为分片，并且不是最后片

			// 如果哈希表中存在相同 id的 value值则直接添加到List末尾
			synchronized (m_IP_pice_map) {

				if (m_IP_pice_map.containsKey(id)) {
					NewIPObj newIPObj = m_IP_pice_map.get(id); // 如存在则取出IP分片容器
					IPPiceObj pice = new IPPiceObj();
					pice.m_pice_offset_in_parent = piceoffset; // 该分片偏移
					// The offset-0 fragment keeps its 20-byte IP header, so its size counts that
					// header. Later fragments are copied from 56 and carry only IP payload. For
					// example, callebexLength 1508 gives 1500 for the first fragment and 1480 for
					// the others.
					pice.m_size = piceoffset != 0 ? callebexLength - 8 - 20 : callebexLength - 8;
					if (!isPiceAcceptable(newIPObj, pice)) {
						return;
					}
					byte[] byte_pice = new byte[2000]; // 新建当次的IP分片
					if (piceoffset != 0) {
						System.arraycopy(ipHeader.mData, 56, byte_pice, 0,
								pice.m_size); // 将得到的buf内容存入生成的新分片容器中
					} else {
						// DF and MF are rewritten in the receive buffer before the copy, so the
						// stored first fragment carries them into the reassembled header.
						newipHeader.setDF(); // 设置DF位
						newipHeader.setMF(); // 设置MF位
						System.arraycopy(ipHeader.mData, 36, byte_pice, 0,
								pice.m_size);
					}
					pice.m_data = byte_pice;
					
					newIPObj.m_piceList.add(pice); // 将新分片添加进链表

					if (newIPObj.m_piceList.size() == newIPObj.m_count) { // 完成分片合并
						endAssemmbly(id, newIPObj);
					}
				} else {
					NewIPObj newIPObj = new NewIPObj();
					// m_step is the IP payload size of the first fragment seen for this id. The
					// last fragment divides its offset by it to count fragments, which assumes
					// every non-last fragment has that size.
					newIPObj.m_step = callebexLength - 8 - 20;
					if (newIPObj.m_step <= 0) {
						return;
					}
					IPPiceObj pice = new IPPiceObj(); // 新建IP分片
					pice.m_pice_offset_in_parent = piceoffset; // 该分片偏移
					pice.m_size = piceoffset != 0 ? callebexLength - 8 - 20 : callebexLength - 8;
					if (!isPiceAcceptable(newIPObj, pice)) {
						return;
					}
					byte[] byte_pice = new byte[2000]; // 新建当次的IP分片
					if (piceoffset != 0) {
						System.arraycopy(ipHeader.mData, 56, byte_pice, 0,
								pice.m_size); // 将得到的buf内容存入生成的新分片容器中
					} else {
						newipHeader.setDF(); // 设置DF位
						newipHeader.setMF(); // 设置MF位

						System.arraycopy(ipHeader.mData, 36, byte_pice, 0,
								pice.m_size);
					}

					pice.m_data = byte_pice;
					
					newIPObj.m_piceList.add(pice); // 将新分片添加入链表
					m_IP_pice_map.put(id, newIPObj); // 将新链表放入容器
				}
			}
		} else {
			if (df == 0 && mf == 0) { // 当前为分片，并且为最后片
				synchronized (m_IP_pice_map) {

					// A last fragment with no earlier fragment stored for its id falls through and
					// is forwarded on its own.
					if (m_IP_pice_map.containsKey(id)) { // 是否存在以前次IP分片
						NewIPObj newIPObj = m_IP_pice_map.get(id); // 如存在，以获得前次IP分片（容器）。
						if (newIPObj.m_step <= 0) {
							return;
						}
						IPPiceObj pice = new IPPiceObj();
						pice.m_pice_offset_in_parent = piceoffset;
						pice.m_size = callebexLength - 8 - 20;
						if (!isPiceAcceptable(newIPObj, pice)) {
							return;
						}

						// For example, m_step 1480 and a last-fragment offset of 2960 give 3
						// fragments.
						int count = piceoffset / newIPObj.m_step + 1;
						newIPObj.m_count = count; // 总共多少个片段

						byte[] byte_pice = new byte[2000];
						System.arraycopy(ipHeader.mData, 56, byte_pice, 0,
								pice.m_size);
						pice.m_data = byte_pice;
						
						newIPObj.m_piceList.add(pice);

						if (newIPObj.m_piceList.size() >= count) { // 完成合并
							endAssemmbly(id, newIPObj);
						}
						return;
					}
				}
			}

			// 无分片或无前次分片，直接发送
			newipHeader.setTotalLength(callebexLength - 8);
			VpnServiceHelper.sendUDPPacket(newipHeader, newudpHeader, true); // 发送应用给本地服务器
		}
	}

	/***
	 * 检查分片大小与偏移是否在分片缓冲和合并缓冲范围内
	 */
	private boolean isPiceAcceptable(NewIPObj newIPObj, IPPiceObj pice) {
		// These bounds match the buffers: each fragment is copied into a 2000-byte array and the
		// whole packet into a 5000-byte one. Size must be 1..2000, offset plus size at most 5000,
		// and all sizes for the id together at most 5000.
		if (pice.m_size <= 0 || pice.m_size > 2000 || pice.m_pice_offset_in_parent < 0
				|| pice.m_pice_offset_in_parent + pice.m_size > 5000) {
			return false;
		}
		int total = pice.m_size;
		for (IPPiceObj p : newIPObj.m_piceList) {
			total += p.m_size;
		}
		return total <= 5000;
	}

	/***
	 * 分片合并
	 * 
	 * @param id
	 * @param newIPObj
	 *            IP的分片容器
	 */
	public void endAssemmbly(long id, NewIPObj newIPObj) {
		NewIPObj.ComparatorIPPice comparator = new NewIPObj.ComparatorIPPice();
		Collections.sort(newIPObj.m_piceList, comparator); // 排序
		// Fragments are placed by their offset, not appended; pieces after the first go behind
		// the first fragment's 20-byte IP header. t_length is the sum of their sizes, which
		// includes that header.
		byte byte_all[] = new byte[5000]; // 总共的合并容器空间
		int t_length = 0; // 整段的总长度

		for (int i = 0; i < newIPObj.m_piceList.size(); i++) { // 逐个分片取出存入总的容器中
			IPPiceObj obj = newIPObj.m_piceList.get(i); // 按序取得IP分片
			System.arraycopy(obj.m_data, 0, byte_all, obj.m_pice_offset_in_parent == 0 ? 0 : obj.m_pice_offset_in_parent + 20, obj.m_size); // 将分片容器存入新容器中去
			t_length += obj.m_size; // 自增总长度
		}
		IPHeader newipHeader = new IPHeader(byte_all, 0); // 创建IP头对象
		newipHeader.getDF(); // 获取DF位
		newipHeader.getMF(); // 获取的MF位
		UDPHeader newudpHeader = new UDPHeader(byte_all, 20); // 创建UDP头对象
		newipHeader.setTotalLength(t_length); // 设置IP包总长度

		VpnServiceHelper.sendUDPPacket(newipHeader, newudpHeader, true); // 发送合并完的IP包给本地服务器
		
		// Callers in this class hold the m_IP_pice_map lock here, so removal does not race the
		// expiry timer.
		m_IP_pice_map.remove(id); // 使用完毕从容器中移除此链表
		newIPObj.m_piceList = null; // 把对象设为空
	}

	/***
	 * 处理编目UDP包
	 * 
	 * @param ipHeader
	 * @param udpHeader
	 */
	public void onSpeedupUDPRequestReceived(IPHeader ipHeader,UDPHeader udpHeader, int size,int vni_id) {
		CommonMethods.ComputeUDPChecksum(ipHeader, udpHeader); // 获得UDP校验
		CallebexPacket lonpacket = new CallebexPacket(); // 新建LonlifePacket对象
		ByteBuffer buf = ByteBuffer.allocate(4000); // 缓存一个ByteBuffer及长度4000
		InetSocketAddress speedupAddress = prepareData(ipHeader, lonpacket,buf, vni_id);
		DatagramPacket speedupPacket = new DatagramPacket(buf.array(), 0,lonpacket.Header.tLength);
		speedupPacket.setSocketAddress(speedupAddress);

		try {
			// If protect returns false, the packet is dropped without any log.
			if(VpnServiceHelper.protect(mClient)){ // 保护Socket不走VPN后发送
				mClient.send(speedupPacket);
			}
		} catch (IOException e) {
			e.printStackTrace(System.err);
		}
	}

	/***
	 * 
	 * 处理编目UDP包,并记录目标地址对应的线路
	 * 
	 * @param ipHeader
	 * @param udpHeader
	 */
	public void onSpeedupUDPRequestReceived(long desIP,int destPort,IPHeader ipHeader, UDPHeader udpHeader, int size,int vni_id) {
		// The key is the IP shifted 16 bits left and or-ed with the port. Only the first vni_id
		// seen for a key is recorded.
		String historyObj = HijackVpnService.app_UDP_Ip_Port_aimed_ViniId_map.get(HijackVpnService.routeKey(desIP, destPort));
		if(historyObj == null){
			HijackVpnService.app_UDP_Ip_Port_aimed_ViniId_map.put(HijackVpnService.routeKey(desIP, destPort), "1_"+vni_id);
		}
		
		// The checksum is written into ipHeader.mData before prepareData copies those bytes out.
		CommonMethods.ComputeUDPChecksum(ipHeader, udpHeader); // 获得UDP校验
		CallebexPacket lonpacket = new CallebexPacket(); // 新建LonlifePacket对象
		// This buffer holds the IP packet plus 41 bytes, so the packet can be at most 2959 bytes
		// here, against 3959 in the other overload.
		ByteBuffer buf = ByteBuffer.allocate(3000); // 缓存一个ByteBuffer及长度3000
		InetSocketAddress speedupAddress = prepareData(ipHeader, lonpacket,buf, vni_id);
		DatagramPacket speedupPacket = new DatagramPacket(buf.array(), 0,lonpacket.Header.tLength);
		speedupPacket.setSocketAddress(speedupAddress);

		try {
			if(VpnServiceHelper.protect(mClient)){ // 保护Socket不走VPN后发送
				mClient.send(speedupPacket);
			}
		} catch (IOException e) {
			e.printStackTrace(System.err);
		}
	}

	/***
	 * 为封包做数据准备等
	 * 
	 * @param ipHeader
	 * @param lonpacket
	 * @return
	 */
	InetSocketAddress prepareData(IPHeader ipHeader, CallebexPacket lonpacket,ByteBuffer buf, int vni_id) {
		OptimalEntranceExit optimal = null;
		InetSocketAddress address;
		if (!CallebexCore.app_OptimalEntranceExit.isEmpty()) {
			for(int i=0;i<CallebexCore.app_OptimalEntranceExit.size();i++){
				OptimalEntranceExit t_optimal = CallebexCore.app_OptimalEntranceExit.get(i);
				// The first entry whose id matches vni_id is used.
				if(t_optimal.getId() == vni_id){
					optimal = t_optimal;
					break;
				}
			}
			
			if(optimal == null){
				return new InetSocketAddress("", 0);
			}
			
			String entranceIP = optimal.getEntranceIP();
			int entrancePort = optimal.getEntrancePort();
			String exitCode = optimal.getExitCode();
			String exitNat = optimal.getExitNat();
			int flow_level_opt = optimal.getFlow_level();
			
			// exitCode must be two integers joined by "-". Any other split count returns early,
			// and non-numeric parts make parseInt throw.
			String[] codeArry = exitCode.split("-");
			if (codeArry.length == 2) {
				int high = Integer.parseInt(codeArry[0]);
				int low = Integer.parseInt(codeArry[1]);
				address = new InetSocketAddress(
						CommonMethods.ipIntToInet4Address(CommonMethods
								.ipStringToInt(entranceIP)), entrancePort); // 入口地址

				lonpacket.Header.type = 400; // UDP处理
				int exit = CommonMethods.getExitInt(high, low);
				byte sExit[] = new byte[4];
				CommonMethods.writeReverseInt(sExit, 0, exit);

				byte sLimit_up[] = new byte[2];
				byte sLimit_down[] = new byte[2];
				CommonMethods.writeReverseShort(sLimit_up, 0, (short)CallebexCore.m_up_limit);
				CommonMethods.writeReverseShort(sLimit_down, 0, (short)CallebexCore.m_down_limit);
				byte sFlowID[] = new byte[4];
				CommonMethods.writeReverseInt(sFlowID, 0, CallebexCore.app_flow_id);

				byte sFlowLevel[] = new byte[1];
				sFlowLevel[0] = (byte)flow_level_opt;

				byte sIPexit[] = Arrays.copyOf(exitNat.getBytes(), 20);
				
				// 33 is the fields written below: 4 exit, 2 and 2 limits, 4 flow id, 1 level and
				// 20 exit NAT. 8 matches the header size the receive side skips. A 100-byte IP
				// packet gives 141.
				lonpacket.Header.tLength = ipHeader.getTotalLength() + 33 + 8; // 设置报文长度总和
				lonpacket.toBytes(buf); // 将报文头序列化后存入对应的ByteBuffer
				buf.put(sExit, 0, 4);
				buf.put(sLimit_up, 0, 2);
				buf.put(sLimit_down, 0, 2);
				buf.put(sFlowID, 0, 4);
				buf.put(sFlowLevel, 0, 1);
				// The exit NAT string fills a 20-byte slot: a shorter one is padded with zeros,
				// a longer one cut.
				buf.put(sIPexit, 0,20);
				buf.put(ipHeader.mData, 0, ipHeader.getTotalLength()); // 将IP包数据存入ByteBuffer里面
				((Buffer) buf).limit(lonpacket.Header.tLength); // 报文的总长度

			} else { // 出口编码格式不正确
				return new InetSocketAddress("", 0);
			}
		} else {
			address = new InetSocketAddress("", 0);
		}
		return address; // 返回连接
	}

}
