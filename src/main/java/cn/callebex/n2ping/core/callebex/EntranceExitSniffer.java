/*
 * Measures delay to each entrance server, then through each entrance to each exit, using
 * short-lived UDP sockets with one thread per probe. start() launches an A thread for each
 * entrance that has ports. A type-101 reply with code 0 gives the A delay and starts one B thread
 * per exit, each sending a SnifferBean as JSON. Each type-301 reply with code 0 becomes an
 * OptimalEntranceExit appended to m_optimalList under its lock. The one-shot timer task reads that
 * list only once, so results that arrive after its deadline are never reported.
 */
package cn.callebex.n2ping.core.callebex;

import android.content.Context;

import cn.callebex.n2ping.Tools.LogTool;
import cn.callebex.n2ping.Tools.ResponseTool;
import cn.callebex.n2ping.WebAPI.WebAPI;
import cn.callebex.n2ping.core.tcpip.CommonMethods;
import cn.callebex.n2ping.core.tcpip.IPHeader;
import cn.callebex.n2ping.core.tcpip.UDPHeader;
import cn.callebex.n2ping.core.util.VpnServiceHelper;
import cn.callebex.n2ping.util.CallebexWebAPI;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.android.volley.Response;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs a two-level UDP probe over every entrance and exit pair and collects the results in
 * m_optimalList. Six seconds after construction it sorts them and hands the best pair to
 * CallebexCore.
 */
public class EntranceExitSniffer {

    Context m_ctx;
    JSONArray m_entrance;
    JSONArray m_exits;
    /**
     * Copied onto every result through setId.
     */
    int m_id;
    /**
     * Sent in each SnifferBean as flow_level and stored on every result.
     */
    int m_flow_level;

    /**
     * Written by B threads and read by the timer task. Both sides synchronize on this list object.
     */
    private List<OptimalEntranceExit> m_optimalList;

    public EntranceExitSniffer(Boolean is_dns, Context ctx, JSONArray entrance, JSONArray exits, int id, int traffic_level ) {

        this.m_ctx = ctx;
        this.m_entrance = entrance;
        this.m_exits = exits;
        this.m_id = id;
        this.m_flow_level = traffic_level;

        m_optimalList = new ArrayList<OptimalEntranceExit>();


        // The six-second window starts here at construction, not when start() is called.
        mCheckTimer = new Timer();
        mCheckTimerTask = new TimerTask() {
            @Override
            public void run() {
                // Taken so that no B thread can add a result while the list is sorted and
                // reported.
                synchronized (m_optimalList) {
                    if (!m_optimalList.isEmpty()) {
                        OptimalEntranceExit.ComparatorOptimalEntranceExit comparator =
                                new OptimalEntranceExit.ComparatorOptimalEntranceExit();
                        // Element 0 after sorting with ComparatorOptimalEntranceExit is taken as
                        // the best pair.
                        Collections.sort(m_optimalList, comparator);
                        OptimalEntranceExit first = m_optimalList.get(0);
                        // The same sorted list is uploaded twice, first flagged non-DNS and then
                        // flagged DNS.
                        reportPathList(m_optimalList, ctx, false);    //统计数据
                        reportPathList(m_optimalList, ctx, true);    //统计数据

                        // A DNS sniffer publishes its best pair only to the DNS list. A normal
                        // sniffer publishes the same pair to both lists.
                        if (is_dns == true) {
                            CallebexCore.addDnsOptimal(first);
                        } else {
                            CallebexCore.addOptimal(first);
                            CallebexCore.addDnsOptimal(first);
                        }
                    }
                }
                // It runs once, so its thread ends here.
                mCheckTimer.cancel();
            }
        };
        // A waits up to 4000 ms and B up to another 4000 ms, so a pair whose probes take longer
        // than 6000 ms in total misses this single run.
        mCheckTimer.schedule(mCheckTimerTask, 6000);

    }

    public void reportPathList(List<OptimalEntranceExit> optList, Context context, boolean is_dns) {
        uploadPaths(optList, context, is_dns);
    }

    /**
     * Builds the request body with WebAPI.uploadPathsPrepare and posts it. Success logs the parsed
     * response, and errors go to the base callback.
     */
    void uploadPaths(List<OptimalEntranceExit> optList, Context context, boolean is_dns) {
        String requestMessage = WebAPI.uploadPathsPrepare(optList,context, is_dns);
        WebAPI.requestUploadPaths(requestMessage, new CallebexWebAPI.CallebexCallback() {
            @Override
            public void onSuccess(String result) {
                LogTool.logerror("uploadPath response", ResponseTool.responseToJson(result).toString());
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                super.onError(ex, isOnCallback);
            }
        });
    }

    /*****************************************************
     Start two level UDP ping
     1. Level A: ping a random port of each entrance IP, measuring the delay to the entrance
     2. Level B: once an entrance answers, ping every exit through that entrance port
     **********************************************/
    public void start() {

        try {
            // send A
            for (int i = 0; i < m_entrance.size(); i++) {
                // Each entrance object is read for an "ip" string and a "ports" array.
                JSONObject entryObj = m_entrance.getJSONObject(i);
                String entranceIp = entryObj.getString("ip");
                JSONArray portList = entryObj.getJSONArray("ports");

                // An entrance with a missing or empty port list is skipped, because the A probe
                // needs a port to send to.
                if(portList == null)
                {
                    continue;
                }
                else if(portList.size() == 0)
                {
                    continue;
                }

                requestAPartDelay(entranceIp, portList);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks one port at random and starts an A thread for it. For example, three ports give an
     * index of 0, 1 or 2. An empty list starts nothing.
     */
    public void requestAPartDelay(String entranceIp, JSONArray portList) {
        int size = portList.size();
        if(size >= 1) {
            Random r = new Random();
            int index = r.nextInt(portList.size());

            int type = 300;
            new CallebexAPartThread(type, entranceIp, portList, index).start();
        }
    }

    /**
     * Probes one entrance port. It sends a type-100 packet with a token payload and waits for one
     * reply. If receiving fails, it drops that port and retries on a random remaining port until
     * none are left.
     */
    public class CallebexAPartThread extends Thread {

        private int m_type;
        private String m_entranceIp;
        private JSONArray m_portList;
        private int m_index;

        public CallebexAPartThread(int type, String entranceIp, JSONArray portList, int index) {
            m_type = type;
            m_entranceIp = entranceIp;
            m_portList = portList;
            m_index = index;
        }

        @Override
        public void run() {
            DatagramSocket tempClientSocket = null;
            try {
                // Port 0 lets the system choose any free local port.
                tempClientSocket = new DatagramSocket(0);
            } catch (SocketException e) {
                e.printStackTrace();
            }

            try {
                // Bounds receive() to 4000 ms. A timeout throws and leads to the retry path in the
                // outer catch.
                tempClientSocket.setSoTimeout(4000);
            } catch (SocketException e) {
                e.printStackTrace();
            }

            int port = 0;
            try {
                port = m_portList.getIntValue(m_index);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The dotted entrance string is converted to an int and then to an Inet4Address for
            // the socket address.
            InetSocketAddress remoteAddress = new InetSocketAddress(CommonMethods.ipIntToInet4Address(CommonMethods.ipStringToInt(m_entranceIp)), port);

            CallebexPacket lonpacket = new CallebexPacket();
            lonpacket.Header.type = 100;
            lonpacket.data = "{\"token\":\"wwwyyy\"}";
            // tLength is the payload length plus an 8-byte header. The 18-character token payload
            // gives 26.
            lonpacket.Header.tLength = lonpacket.data.length() + 8;

            ByteBuffer buf = ByteBuffer.allocate(1000);
            lonpacket.toBytes(buf);
            buf.limit(lonpacket.Header.tLength);

            DatagramPacket packetSent = new DatagramPacket(buf.array(), 0, lonpacket.Header.tLength);
            packetSent.setSocketAddress(remoteAddress);
            // Taken just before send, so the A delay covers the send, the wait and parsing up to
            // the code check.
            long sendTime = System.currentTimeMillis(); // send time to port
            try {
                if (VpnServiceHelper.sVpnService != null) {
                    if (VpnServiceHelper.protect(tempClientSocket)) {
                    } else {
                    }
                }
                tempClientSocket.send(packetSent);
            } catch (IOException e) {
                e.printStackTrace(System.err);
            }

            try {
                // The first 28 bytes (20 IP plus 8 UDP header) are left free, so the datagram
                // lands at offset 28. callebexBuffer is a slice that starts at that payload.
                byte[] RECEIVE_BUFFER = new byte[2000];
                IPHeader ipHeader = new IPHeader(RECEIVE_BUFFER, 0);
                ipHeader.Default();
                int ipHeaderLength = 20;
                UDPHeader udpHeader = new UDPHeader(RECEIVE_BUFFER, ipHeaderLength);
                ByteBuffer callebexBuffer = ByteBuffer.wrap(RECEIVE_BUFFER);
                callebexBuffer.position(28);
                callebexBuffer = callebexBuffer.slice();

                // The datagram is written at offset 28 with room for 2000 - 28 = 1972 bytes, the
                // same span the slice covers.
                DatagramPacket packet = new DatagramPacket(RECEIVE_BUFFER, 28, RECEIVE_BUFFER.length - 28);
                packet.setLength(RECEIVE_BUFFER.length - 28);
                tempClientSocket.receive(packet);

                int packetLen = packet.getLength();

                // Clearing and then limiting to the received length makes fromBytes see only this
                // datagram. For example, a 40-byte reply sets the limit to 40.
                callebexBuffer.clear();
                callebexBuffer.limit(packet.getLength());

                try {
                    CallebexPacket callebexPacket = CallebexPacket.fromBytes(callebexBuffer);
                    if (callebexPacket != null) {
                        int type = callebexPacket.Header.type;
                        if (type == 101) {
                            JSONObject jsonObject = JSONObject.parseObject(callebexPacket.data);
                            // Only code 0 counts as a successful A probe. Any other code ends the
                            // probe without a retry.
                            if (jsonObject.getIntValue("code") == 0) {
                                long aPartDelay = System.currentTimeMillis() - sendTime;
                                // The B probes run from this A thread and go through the same
                                // entrance port that answered.
                                requestBPartDelay(m_entranceIp, port, aPartDelay);
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace(System.err);
                }
            } catch (Exception e) {
                // Reached on a receive timeout or socket error. Parse failures are caught by the
                // inner catch and do not retry.
                e.printStackTrace(System.err);
                // remove invalid port from list
                // re-start port test
                m_portList.remove(m_index);
                int size = m_portList.size();
                if (size >= 1) {
                    Random r = new Random();
                    int index = r.nextInt(m_portList.size());
                    // The retry gets a copy parsed from JSON, so its removals leave this list
                    // alone. For example, ports [a, b, c] with b failing retry on [a, c].
                    JSONArray portList = JSON.parseArray(m_portList.toJSONString());
                    new CallebexAPartThread(300, m_entranceIp, portList, index).start();
                }
            } finally {
                tempClientSocket.close();
            }
        }
    }

    /**
     * Starts one B thread per exit, all aimed at the same entrance IP and port. Each thread
     * carries the A delay so it can compute the total.
     */
    public void requestBPartDelay(String entranceIp, int entrancePort, long aPartDelay) {
        try {
            for (int i = 0; i < m_exits.size(); i++) {
                // Each exit object is read for an "addr" code and a "nat" address.
                JSONObject exitObj = m_exits.getJSONObject(i);
                String exitCode = exitObj.getString("addr");
                String exitNat = exitObj.getString("nat");
                // "addr" must be "high-low", e.g. "3-7" gives high 3, low 7. Any other form
                // skips this exit. A non-numeric part throws NumberFormatException, which this
                // catch does not handle.
                String[] codeArry = exitCode.split("-");
                if (codeArry.length != 2)
                {
                    continue;
                }
                else {
                    int high = Integer.parseInt(codeArry[0]);
                    int low = Integer.parseInt(codeArry[1]);
                    // Combines the two parsed numbers with CommonMethods.getExitInt into the exit
                    // value sent to the server.
                    int exit = CommonMethods.getExitInt(high, low);
                    SnifferBean bean = new SnifferBean();
                    bean.setFlow_id(CallebexCore.app_flow_id);
                    bean.setFlow_level(m_flow_level);
                    bean.setExit(exit);
                    bean.setNat_ip(exitNat);
                    bean.setTarget_ip(entranceIp);
                    // This JSON, with flow id, flow level, exit, NAT IP and target IP, becomes the
                    // B packet payload.
                    String jsonString = JSON.toJSONString(bean);

                    new CallebexBPartThread(300, jsonString, entranceIp, entrancePort, aPartDelay, exitCode, exitNat).start();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the request twice, 50 ms apart, then reads one reply within 4000 ms. Unlike the A
     * thread, a failure here is only logged and never retried.
     */
    public class CallebexBPartThread extends Thread {

        private int m_type;
        private String m_data;
        private String m_entranceIp;
        private int m_entrancePort;
        private long m_aPartDelay;
        private String m_exitCode;
        private String m_exitNat;

        public CallebexBPartThread(int type, String data, String entranceIp, int entrancePort, long aPartDelay,
                                  String exitCode, String exitNat) {
            m_type = type;
            m_data = data;
            m_entranceIp = entranceIp;
            m_entrancePort = entrancePort;
            m_aPartDelay = aPartDelay;
            m_exitCode = exitCode;
            m_exitNat = exitNat;
        }

        @Override
        public void run() {
            DatagramSocket tempClientSocket = null;
            try {
                tempClientSocket = new DatagramSocket(0);
            } catch (SocketException e) {
                e.printStackTrace();
            }

            try {
                tempClientSocket.setSoTimeout(4000);
            } catch (SocketException e) {
                e.printStackTrace();
            }

            InetSocketAddress remoteAddress = new InetSocketAddress(CommonMethods.ipIntToInet4Address(CommonMethods.ipStringToInt(m_entranceIp)), m_entrancePort);

            CallebexPacket lonpacket = new CallebexPacket();
            lonpacket.Header.type = m_type;
            lonpacket.data = m_data;
            lonpacket.Header.tLength = lonpacket.data.length() + 8;

            ByteBuffer buf = ByteBuffer.allocate(1000);
            lonpacket.toBytes(buf);
            buf.limit(lonpacket.Header.tLength);

            DatagramPacket packetSent = new DatagramPacket(buf.array(), 0, lonpacket.Header.tLength);
            packetSent.setSocketAddress(remoteAddress);
            try {
                if (VpnServiceHelper.sVpnService != null) {
                    if (VpnServiceHelper.protect(tempClientSocket)) {
                    } else {
                    }
                }
                tempClientSocket.send(packetSent);
                try {
                    sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                tempClientSocket.send(packetSent);

            } catch (IOException e) {
                e.printStackTrace(System.err);
            }

            try {
                byte[] RECEIVE_BUFFER = new byte[2000];
                IPHeader ipHeader = new IPHeader(RECEIVE_BUFFER, 0);
                ipHeader.Default();

                int ipHeaderLength = 20;
                UDPHeader udpHeader = new UDPHeader(RECEIVE_BUFFER, ipHeaderLength);

                ByteBuffer callebexBuffer = ByteBuffer.wrap(RECEIVE_BUFFER);
                callebexBuffer.position(28);

                callebexBuffer = callebexBuffer.slice();

                DatagramPacket packet = new DatagramPacket(RECEIVE_BUFFER, 28, RECEIVE_BUFFER.length - 28);
                packet.setLength(RECEIVE_BUFFER.length - 28);
                tempClientSocket.receive(packet);

                int packetLen = packet.getLength();

                callebexBuffer.clear();
                callebexBuffer.limit(packet.getLength());

                try {
                    CallebexPacket callebexPacket = CallebexPacket.fromBytes(callebexBuffer);
                    if (callebexPacket != null) {

                        int type = callebexPacket.Header.type;
                        if (type == 301) {
                            JSONObject jsonObject = JSONObject.parseObject(callebexPacket.data);
                            if (jsonObject.getIntValue("code") == 0) {
                                // Integer division by 1000. For example, a delay of 45800 becomes
                                // 45.
                                long bPartDelay = jsonObject.getLongValue("delay") / 1000L;
                                int total_count = jsonObject.getIntValue("total_count");
                                int reply_count = jsonObject.getIntValue("reply_count");

                                // Scales the delay by 2 minus the reply ratio, so full replies
                                // keep it and no replies double it. For example, delay 40 with 3
                                // of 4 replies gives 40 × 1.25 = 50.
                                bPartDelay = (long) (bPartDelay * (1 - (float) reply_count / (float) total_count + 1));

                                OptimalEntranceExit ee = new OptimalEntranceExit();
                                // Holds the reply percentage. For example, 3 of 4 gives 75, and
                                // the stored loss is 100 - 75 = 25. A total_count of 0 throws
                                // ArithmeticException here, which the inner catch logs, so no
                                // result is kept.
                                int bpartLost = reply_count * 100 / total_count;
                                ee.setaPartDelay(m_aPartDelay);
                                ee.setbPartDelay(bPartDelay);
                                ee.setbPartLost((100 - bpartLost));
                                // Below 60 percent replies, both the stored and the summed B delay
                                // become 2000. For example, 5 of 10 replies gives 50 and is
                                // replaced.
                                if (bpartLost < 60) {
                                    ee.setbPartDelay(2000);
                                    bPartDelay = 2000;
                                }
                                // The A loss is recorded as 0, because B probes only start after
                                // the entrance has answered.
                                ee.setaPartLost(0);
                                ee.setId(m_id);
                                ee.setFlow_level(m_flow_level);
                                // Total is A plus the possibly replaced B delay. For example, 30 +
                                // 50 = 80, or 30 + 2000 = 2030 when too few replies came back.
                                ee.setTotalDelay(m_aPartDelay + bPartDelay);
                                ee.setEntranceIP(m_entranceIp);
                                ee.setEntrancePort(m_entrancePort);
                                ee.setExitCode(m_exitCode);
                                ee.setExitNat(m_exitNat);

                                // Uses the same lock as the timer task, so an add cannot happen
                                // during the sort.
                                synchronized (m_optimalList) {
                                    m_optimalList.add(ee);
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace(System.err);
                }
            } catch (Exception e) {
                e.printStackTrace(System.err);
            } finally {
                tempClientSocket.close();
            }
        }
    }

    /**
     * Set in the constructor. The task cancels the timer after its single run.
     */
    TimerTask mCheckTimerTask = null;
    Timer mCheckTimer = null;

    int delay_a;
    int delay_b;
    int lost_a;
    int lost_b;
    int flow_id;
    int flow_level;
    String entrance_ip;
    String exit_id;
    String entrance_port;
    String nat_ip;
    String uid;
    String mac;

    /**
     * Logs the parsed upload response, just as the onSuccess callback in uploadPaths does.
     */
    Response.Listener<String> listener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            LogTool.logerror("uploadPath response", ResponseTool.responseToJson(response).toString());
        }
    };
}
