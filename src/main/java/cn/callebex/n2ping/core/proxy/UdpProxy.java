/*
 * Direct UDP traffic is shared between two kinds of thread through mSessions, which is guarded by
 * its own lock. The tunnel thread calls onUDPRequestReceivedHandler, which finds or creates the
 * session for the app's source address and sends the payload. Each session's own thread receives
 * the replies and writes them to the tunnel. stop clears the map and closes every socket, which
 * ends those threads. start only resets the flag, so sessions come back as new packets arrive.
 */
package cn.callebex.n2ping.core.proxy;

import cn.callebex.n2ping.core.service.HijackVpnService;
import cn.callebex.n2ping.core.tcpip.CommonMethods;
import cn.callebex.n2ping.core.tcpip.IPHeader;
import cn.callebex.n2ping.core.tcpip.UDPHeader;
import cn.callebex.n2ping.core.util.VpnServiceHelper;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Direct (not accelerated) UDP. Each app socket (tunnel source address and port) gets its own
 * protected DatagramSocket; its payloads are sent to their destinations from it, and whatever
 * comes back to it is written to the tunnel as a UDP packet from the sender to the app. A socket
 * idle for IDLE_TIMEOUT_MS is closed.
 */
public class UdpProxy {

    /**
     * Doubles as the socket read timeout, so the idle check runs at least once every 120000 ms of
     * silence.
     */
    static final int IDLE_TIMEOUT_MS = 120 * 1000;

    public boolean Stopped;
    private final HashMap<Long, UdpSession> mSessions = new HashMap<Long, UdpSession>();

    public void start() {
        Stopped = false;
    }

    public void stop() {
        Stopped = true;
        // Copies and clears the map under the lock and closes the sockets outside it. Each close
        // makes its thread's blocked receive throw, so that thread exits.
        ArrayList<UdpSession> sessions;
        synchronized (mSessions) {
            sessions = new ArrayList<UdpSession>(mSessions.values());
            mSessions.clear();
        }
        for (UdpSession session : sessions) {
            session.mSocket.close();
        }
    }

    /**
     * Direct UDP for a destination the rules sent direct: records "0_0" for it in the UDP route
     * cache (keyed, like the TCP cache, by desIP shifted 16 bits left and or-ed with desPort)
     * unless a route is already stored.
     */
    public void onUDPRequestReceivedHandler(long desIP, int desPort, IPHeader ipHeader, UDPHeader udpHeader, int size) {
        String historyObj = HijackVpnService.app_UDP_Ip_Port_aimed_ViniId_map.get(HijackVpnService.routeKey(desIP, desPort));
        if (historyObj == null) {
            HijackVpnService.app_UDP_Ip_Port_aimed_ViniId_map.put(HijackVpnService.routeKey(desIP, desPort), "0_0");
        }
        onUDPRequestReceivedHandler(ipHeader, udpHeader, size);
    }

    /** Sends the packet's UDP payload (size bytes) to its destination. */
    public void onUDPRequestReceivedHandler(IPHeader ipHeader, UDPHeader udpHeader, int size) {
        if (Stopped) {
            return;
        }
        int clientIP = ipHeader.getSourceIP();
        short clientPort = udpHeader.getSourcePort();
        long key = ((clientIP & 0xFFFFFFFFL) << 16) | (clientPort & 0xFFFF);
        try {
            UdpSession session;
            synchronized (mSessions) {
                session = mSessions.get(key);
                // Looking up and creating under one lock keeps two packets from the same app
                // socket from making two sessions.
                if (session == null) {
                    DatagramSocket socket = new DatagramSocket(0);
                    // If protect fails, nothing is stored and this packet is dropped; the next
                    // packet from the same app socket tries again.
                    if (VpnServiceHelper.sVpnService != null && !VpnServiceHelper.protect(socket)) {
                        socket.close();
                        return;
                    }
                    session = new UdpSession(key, clientIP, clientPort, socket);
                    mSessions.put(key, session);
                    new Thread(session, "UdpProxyThread").start();
                }
            }
            // Set before sending so the receive thread's idle check counts outgoing traffic too.
            session.mLastActive = System.currentTimeMillis();
            // The payload starts 8 bytes past the UDP header, and size is the payload length only.
            DatagramPacket packet = new DatagramPacket(udpHeader.mData, udpHeader.mOffset + 8, size);
            packet.setSocketAddress(new InetSocketAddress(
                    CommonMethods.ipIntToInet4Address(ipHeader.getDestinationIP()), udpHeader.getDestinationPortInInt()));
            session.mSocket.send(packet);
        } catch (IOException e) {
            e.printStackTrace(System.err);
        }
    }

    class UdpSession implements Runnable {
        final long mKey;
        final int mClientIP;
        final short mClientPort;
        final DatagramSocket mSocket;
        volatile long mLastActive = System.currentTimeMillis();

        UdpSession(long key, int clientIP, short clientPort, DatagramSocket socket) {
            mKey = key;
            mClientIP = clientIP;
            mClientPort = clientPort;
            mSocket = socket;
        }

        @Override
        public void run() {
            // Replies are received at offset 28, leaving room for the 20-byte IP and 8-byte UDP
            // headers to be written in front without copying; 0xFFFF covers the largest UDP
            // datagram.
            byte[] buffer = new byte[28 + 0xFFFF];
            IPHeader ipHeader = new IPHeader(buffer, 0);
            ipHeader.Default();
            ipHeader.setProtocol((byte) 17);
            UDPHeader udpHeader = new UDPHeader(buffer, 20);
            DatagramPacket packet = new DatagramPacket(buffer, 28, buffer.length - 28);
            try {
                mSocket.setSoTimeout(IDLE_TIMEOUT_MS);
                while (!mSocket.isClosed()) {
                    packet.setLength(buffer.length - 28);
                    try {
                        mSocket.receive(packet);
                    } catch (SocketTimeoutException e) {
                        // A timeout while the app has sent recently just keeps waiting, so the
                        // session closes only after IDLE_TIMEOUT_MS with no traffic either way.
                        if (System.currentTimeMillis() - mLastActive >= IDLE_TIMEOUT_MS) {
                            break;
                        }
                        continue;
                    }
                    mLastActive = System.currentTimeMillis();
                    // The reply's sender becomes the source, so the app sees it coming from the
                    // address it sent to.
                    ipHeader.setSourceIP(CommonMethods.readInt(packet.getAddress().getAddress(), 0));
                    ipHeader.setDestinationIP(mClientIP);
                    // Both lengths follow the payload: a 100-byte reply gives an IP total of 128
                    // and a UDP length of 108.
                    ipHeader.setTotalLength(28 + packet.getLength());
                    udpHeader.setSourcePort((short) packet.getPort());
                    udpHeader.setDestinationPort(mClientPort);
                    udpHeader.setTotalLength(8 + packet.getLength());
                    VpnServiceHelper.sendUDPPacket(ipHeader, udpHeader, false);
                }
            } catch (IOException e) {
                if (!Stopped) {
                    e.printStackTrace(System.err);
                }
            } finally {
                synchronized (mSessions) {
                    // After stop has cleared the map, there is no entry to remove, so the check
                    // leaves the map unchanged.
                    if (mSessions.get(mKey) == this) {
                        mSessions.remove(mKey);
                    }
                }
                mSocket.close();
            }
        }
    }
}
