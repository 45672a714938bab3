/*
 * Carries TCP segments to a remote entrance inside UDP datagrams and passes the replies to
 * VpnServiceHelper.sendTCPPacket. onSpeedupTCPRequestReceived uses prepareData to choose the
 * entrance matching vni_id from CallebexCore.app_OptimalEntranceExit. prepareData also puts a
 * Callebex header and a 33-byte routing block in front of the whole IP packet, which is then sent
 * from a single ephemeral-port DatagramSocket. The thread started by start receives on that same
 * socket, skips the 8-byte header and forwards the inner IP/TCP packet. Per-packet failures are
 * printed and reported through WebAPI; stop closes the socket and ends the loop.
 */
package cn.callebex.n2ping.core.proxy;

import cn.callebex.n2ping.BaseClass.BaseInfo;
import cn.callebex.n2ping.WebAPI.WebAPI;
import cn.callebex.n2ping.core.callebex.CallebexCore;
import cn.callebex.n2ping.core.callebex.CallebexPacket;
import cn.callebex.n2ping.core.callebex.OptimalEntranceExit;
import cn.callebex.n2ping.core.tcpip.CommonMethods;
import cn.callebex.n2ping.core.tcpip.IPHeader;
import cn.callebex.n2ping.core.tcpip.TCPHeader;
import cn.callebex.n2ping.core.tcpip.UDPHeader;
import cn.callebex.n2ping.core.util.VpnServiceHelper;
import cn.callebex.n2ping.util.CallebexWebAPI;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Tcp optimization exchange proxy service Class.
 */
public class TcpSpeedupThroughUdpProxy implements Runnable {
    /**
     * The same socket sends requests and receives replies; stop closes it and sets it to null.
     */
    private DatagramSocket mClient;
    public boolean Stopped;
    private Thread mReceivedThread;

    public TcpSpeedupThroughUdpProxy() throws IOException {
        mClient = new DatagramSocket(0);
    }

    public void start() {
        mReceivedThread = new Thread(this, "DnsSpeedupProxyThread");
        mReceivedThread.start();
    }

    public void stop() {
        this.Stopped = true;
        if (mClient != null) {
            // Closing makes a blocked receive throw, which ends run; its finally calls stop again,
            // and the null check makes that second call do nothing.
            mClient.close();
            mClient = null;
        }
    }

    @Override
    public void run() {
        try {
            byte[] RECEIVE_BUFFER = new byte[4000];
            IPHeader ipHeader = new IPHeader(RECEIVE_BUFFER, 0);
            ipHeader.Default();
            int ipHeaderLength = 20;
            UDPHeader udpHeader = new UDPHeader(RECEIVE_BUFFER, ipHeaderLength);
            // The view starts at byte 28, where the DatagramPacket writes, so its index 0 is the
            // first byte of each datagram; it can hold up to 3972 bytes.
            ByteBuffer callebexBuffer = ByteBuffer.wrap(RECEIVE_BUFFER);
            callebexBuffer.position(28);//20+8
            callebexBuffer = callebexBuffer.slice();
            DatagramPacket packet = new DatagramPacket(RECEIVE_BUFFER, 28, RECEIVE_BUFFER.length - 28);

            while (mClient != null && !mClient.isClosed()) {
                // receive shrinks the packet length to the datagram just read, so it is restored
                // to 3972 each pass; otherwise later datagrams would be cut short.
                packet.setLength(RECEIVE_BUFFER.length - 28);
                mClient.receive(packet);
                callebexBuffer.clear();
                // After clear, the limit is narrowed to the received length so fromBytes cannot
                // read leftover bytes from an earlier datagram.
                callebexBuffer.limit(packet.getLength());
                try {
                    // Parse the Callebex packet.
                    CallebexPacket callebexPacket = CallebexPacket.fromBytes(callebexBuffer);
                    if (callebexPacket != null) {
                        OnCallebexResponseReceived(mClient, ipHeader, udpHeader, callebexPacket, callebexBuffer, packet.getLength());
                    }
                } catch (Exception ex) {
                    ex.printStackTrace(System.err);
                    // Parse and forwarding errors are printed, uploaded, and the loop continues.
                    // An error from receive itself reaches the outer catch, is not uploaded, and
                    // stops the proxy.
                    uploadLog(ex);
                }
            }
        } catch (Exception e) {
            e.printStackTrace(System.err);
        } finally {
            this.stop();
        }
    }

    void uploadLog(Exception ex) {
        // The report carries BaseInfo.uid and the exception text after a fixed prefix; both
        // callbacks only call the CallebexWebAPI.CallebexCallback defaults.
        String str = WebAPI.uploadLogPrepare(
                BaseInfo.uid,
                "TCP line 83" + ex.toString());
        WebAPI.requestUploadLog(str, new CallebexWebAPI.CallebexCallback() {
            @Override
            public void onSuccess(String result) {
                super.onSuccess(result);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                super.onError(ex, isOnCallback);
            }
        });
    }

    private void OnCallebexResponseReceived(DatagramSocket mClient, IPHeader ipHeader, UDPHeader udpHeader, CallebexPacket callebexPacket, ByteBuffer callebexBuffer, int callebexLength) {
        // 8 bytes callebex header + 20 bytes ip header + 20 bytes tcp header
        if (callebexLength < 8 + 20 + 20 || 36 + (callebexLength - 8) > ipHeader.mData.length) {
            return;
        }
        int type = callebexPacket.Header.type;
        String data = callebexPacket.data;
        // Headers are laid over the shared array at 36 and 56, which assumes a 20-byte inner IP
        // header; the outer ipHeader only supplies the array.
        IPHeader newipHeader = new IPHeader(ipHeader.mData, 36);
        TCPHeader newtcpHeader = new TCPHeader(ipHeader.mData, 56);
        int destPort = newtcpHeader.getSourcePortInInt();
        int sourcePort = newtcpHeader.getDestinationPortInInt();
        // The inner total length is overwritten with the size actually received before the packet
        // is passed on.
        newipHeader.setTotalLength(callebexLength - 8);
        VpnServiceHelper.sendTCPPacket(newipHeader, newtcpHeader, true);
    }

    public void onSpeedupTCPRequestReceived(IPHeader ipHeader, TCPHeader tcpHeader, int size, int vni_id) {
        CallebexPacket lonpacket = new CallebexPacket();
        ByteBuffer buf = ByteBuffer.allocate(3000);
        // prepareData fills buf and sets tLength, which sizes the datagram; without a matching
        // entrance it returns the unresolved InetSocketAddress("", 0).
        InetSocketAddress speedupAddress = prepareData(ipHeader, lonpacket, buf, vni_id);
        DatagramPacket speedupPacket = new DatagramPacket(buf.array(), 0, lonpacket.Header.tLength);
        speedupPacket.setSocketAddress(speedupAddress);
        try {
            // do not forgot protect this udp client!!!!
            if (VpnServiceHelper.protect(mClient)) {
                mClient.send(speedupPacket);
            }
        } catch (IOException e) {
            e.printStackTrace(System.err);
        }
    }

    InetSocketAddress prepareData(IPHeader ipHeader, CallebexPacket lonpacket, ByteBuffer buf, int vni_id) {
        InetSocketAddress address;
        //将指定应用本地分流的IP地址更改为入口地址
        if (!CallebexCore.app_OptimalEntranceExit.isEmpty()) {
            OptimalEntranceExit optimal = null;
            for (int i = 0; i < CallebexCore.app_OptimalEntranceExit.size(); i++)
            {
                OptimalEntranceExit t_optimal = CallebexCore.app_OptimalEntranceExit.get(i);
                if(t_optimal.getId() == vni_id)
                {
                    optimal = t_optimal;
                    break;
                }
            }
            //优化入口出口
            if(optimal == null)
            {
                //没有最优出口入口，返回空地址
                return new InetSocketAddress("", 0);
            }
            String entranceIP = optimal.getEntranceIP();
            int entrancePort = optimal.getEntrancePort();
            String exitCode = optimal.getExitCode();
            String exitNat = optimal.getExitNat();
            int flow_level_opt = optimal.getFlow_level();
            String[] codeArry = exitCode.split("-");
            if(codeArry.length==2)//数组有且只有两个元素
            {
                // Non-numeric parts make Integer.parseInt throw NumberFormatException, which
                // propagates to the caller.
                int high = Integer.parseInt(codeArry[0]);
                int low = Integer.parseInt(codeArry[1]);
                address = new InetSocketAddress(CommonMethods.ipIntToInet4Address(CommonMethods.ipStringToInt(entranceIP)), entrancePort);
                lonpacket.Header.type = 400;
                int exit = CommonMethods.getExitInt(high, low);
                // The 33-byte block is 4 bytes exit, 2 up limit, 2 down limit, 4 flow id, 1 flow
                // level and 20 exit NAT; the casts keep only the low 16 or 8 bits.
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
                // The NAT string's default-charset bytes are zero-padded or truncated to exactly
                // 20.
                byte[] sIPexit = Arrays.copyOf(exitNat.getBytes(), 20);
                // tLength is the inner total length plus 33 plus 8, so a 60-byte segment gives
                // 101. With 3000 bytes in buf, a packet over 2959 bytes throws
                // BufferOverflowException.
                lonpacket.Header.tLength = ipHeader.getTotalLength() + 33 + 8;
                lonpacket.toBytes(buf);
                buf.put(sExit, 0, 4);
                buf.put(sLimit_up, 0, 2);
                buf.put(sLimit_down, 0, 2);
                buf.put(sFlowID, 0, 4);
                buf.put(sFlowLevel, 0, 1);
                buf.put(sIPexit, 0, 20);
                buf.put(ipHeader.mData, 0, ipHeader.getTotalLength());
                // The limit marks where the datagram ends; the bytes before it follow toBytes in
                // the order the puts wrote them.
                buf.limit(lonpacket.Header.tLength);
            }else {
                //没有最优出口入口，返回空地址
                return new InetSocketAddress("", 0);
            }
        } else {
            return new InetSocketAddress("", 0);
        }
        return address;
    }
}
