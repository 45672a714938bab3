package cn.callebex.n2ping.core.proxy;

import cn.callebex.n2ping.core.dns.DnsPacket;
import cn.callebex.n2ping.core.dns.Question;
import cn.callebex.n2ping.core.dns.Resource;
import cn.callebex.n2ping.core.tcpip.CommonMethods;
import cn.callebex.n2ping.core.tcpip.IPHeader;
import cn.callebex.n2ping.core.tcpip.UDPHeader;
import cn.callebex.n2ping.core.util.VpnServiceHelper;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Normal (not accelerated) DNS. A query from the tunnel is sent on to the resolver it was
 * addressed to over a protected socket; the answer is written back to the tunnel as if it came
 * from that resolver. Like DnsSpeedupProxy, an A answer is cut down to its first address with the
 * configured TTL, and the domain/address pair is recorded for the routing rules and the logs.
 */
public class DnsProxy implements Runnable {

    /** Domain to the address last answered for it. */
    public static HashMap<String, Long> app_normalDomainIplongMap = new HashMap<String, Long>();
    /** Address to the domain it was answered for. */
    public static HashMap<Long, String> normal_IplongMap = new HashMap<Long, String>();

    private static final long QUERY_TIMEOUT_NS = 10 * 1000000000L;

    public boolean Stopped;
    private DatagramSocket mClient;
    private Thread mReceivedThread;
    private short mQueryID;
    private final HashMap<Short, QueryState> mQueryArray = new HashMap<Short, QueryState>();

    static class QueryState {
        short ClientQueryID;
        long QueryNanoTime;
        int ClientIP;
        short ClientPort;
        int RemoteIP;
        short RemotePort;
    }

    public DnsProxy() throws IOException {
        mClient = new DatagramSocket(0);
    }

    public void start() {
        mReceivedThread = new Thread(this, "DnsProxyThread");
        mReceivedThread.start();
    }

    public void stop() {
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
            ipHeader.setProtocol((byte) 17);
            UDPHeader udpHeader = new UDPHeader(RECEIVE_BUFFER, 20);

            ByteBuffer dnsBuffer = ByteBuffer.wrap(RECEIVE_BUFFER);
            ((Buffer) dnsBuffer).position(28);
            dnsBuffer = dnsBuffer.slice();

            DatagramPacket packet = new DatagramPacket(RECEIVE_BUFFER, 28, RECEIVE_BUFFER.length - 28);

            while (mClient != null && !mClient.isClosed()) {
                packet.setLength(RECEIVE_BUFFER.length - 28);
                mClient.receive(packet);

                ((Buffer) dnsBuffer).clear();
                ((Buffer) dnsBuffer).limit(packet.getLength());
                try {
                    DnsPacket dnsPacket = DnsPacket.fromBytes(dnsBuffer);
                    if (dnsPacket != null) {
                        OnDnsResponseReceived(ipHeader, udpHeader, dnsPacket);
                    }
                } catch (Exception e) {
                    e.printStackTrace(System.err);
                }
            }
        } catch (Exception e) {
            if (!Stopped) {
                e.printStackTrace(System.err);
            }
        } finally {
            this.stop();
        }
    }

    private void OnDnsResponseReceived(IPHeader ipHeader, UDPHeader udpHeader, DnsPacket dnsPacket) {
        QueryState state;
        synchronized (mQueryArray) {
            state = mQueryArray.remove(dnsPacket.Header.ID);
        }
        if (state == null) {
            return;
        }
        dnsPollution(ipHeader.mData, dnsPacket);

        dnsPacket.Header.setID(state.ClientQueryID);
        ipHeader.setSourceIP(state.RemoteIP);
        ipHeader.setDestinationIP(state.ClientIP);
        ipHeader.setTotalLength(20 + 8 + dnsPacket.Size);
        udpHeader.setSourcePort(state.RemotePort);
        udpHeader.setDestinationPort(state.ClientPort);
        udpHeader.setTotalLength(8 + dnsPacket.Size);

        VpnServiceHelper.sendUDPPacket(ipHeader, udpHeader, false);
    }

    /**
     * For an A query answered with an A record: records the first address and rewrites the
     * answer section to that one record.
     */
    private void dnsPollution(byte[] rawPacket, DnsPacket dnsPacket) {
        if (dnsPacket.Questions.length == 0 || dnsPacket.Questions[0].Type != 1) {
            return;
        }
        Question question = dnsPacket.Questions[0];
        for (Resource resource : dnsPacket.Resources) {
            if (resource.Type == 1 && resource.Data.length == 4) {
                int ip = CommonMethods.readInt(resource.Data, 0);
                long ipLong = CommonMethods.readIPLong(resource.Data, 0);
                DnsSpeedupProxy.tamperDnsResponse(rawPacket, dnsPacket, ip);
                synchronized (app_normalDomainIplongMap) {
                    app_normalDomainIplongMap.put(question.Domain, ipLong);
                }
                synchronized (normal_IplongMap) {
                    normal_IplongMap.put(ipLong, question.Domain);
                }
                return;
            }
        }
    }

    private void clearExpiredQueries() {
        long now = System.nanoTime();
        Iterator<QueryState> it = mQueryArray.values().iterator();
        while (it.hasNext()) {
            if (now - it.next().QueryNanoTime > QUERY_TIMEOUT_NS) {
                it.remove();
            }
        }
    }

    /**
     * Sends the query (the message the packet was parsed from) to the packet's destination
     * address and port under a fresh query id; the answer is matched back by that id.
     */
    public void onDnsRequestReceived(IPHeader ipHeader, UDPHeader udpHeader, DnsPacket dnsPacket) {
        QueryState state = new QueryState();
        state.ClientQueryID = dnsPacket.Header.ID;
        state.QueryNanoTime = System.nanoTime();
        state.ClientIP = ipHeader.getSourceIP();
        state.ClientPort = udpHeader.getSourcePort();
        state.RemoteIP = ipHeader.getDestinationIP();
        state.RemotePort = udpHeader.getDestinationPort();

        synchronized (mQueryArray) {
            clearExpiredQueries();
            mQueryID++;
            dnsPacket.Header.setID(mQueryID);
            mQueryArray.put(mQueryID, state);
        }

        DatagramPacket packet = new DatagramPacket(dnsPacket.Header.Data, dnsPacket.Header.Offset, dnsPacket.Size);
        packet.setSocketAddress(new InetSocketAddress(CommonMethods.ipIntToInet4Address(state.RemoteIP),
                state.RemotePort & 0xFFFF));
        try {
            DatagramSocket client = mClient;
            if (client == null) {
                return;
            }
            if (VpnServiceHelper.sVpnService != null && !VpnServiceHelper.protect(client)) {
                return;
            }
            client.send(packet);
        } catch (IOException e) {
            e.printStackTrace(System.err);
        }
    }
}
