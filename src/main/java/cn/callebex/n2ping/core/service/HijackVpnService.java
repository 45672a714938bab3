package cn.callebex.n2ping.core.service;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.support.v4.util.Pair;
import android.util.Log;

import cn.callebex.n2ping.BaseClass.BaseInfo;
import cn.callebex.n2ping.Tools.AreaISPTool;
import cn.callebex.n2ping.WebAPI.WebAPI;
import cn.callebex.n2ping.bean.LogReport;
import cn.callebex.n2ping.core.dns.DnsPacket;
import cn.callebex.n2ping.core.dns.Question;
import cn.callebex.n2ping.core.http.HttpRequestHeaderParser;
import cn.callebex.n2ping.core.callebex.IPData;
import cn.callebex.n2ping.core.callebex.CallebexCore;
import cn.callebex.n2ping.core.callebex.OptimalEntranceExit;
import cn.callebex.n2ping.core.nat.NatSession;
import cn.callebex.n2ping.core.nat.NatSessionManager;
import cn.callebex.n2ping.core.proxy.DnsProxy;
import cn.callebex.n2ping.core.proxy.DnsSpeedupProxy;
import cn.callebex.n2ping.core.proxy.ICMPSpeedupProxy;
import cn.callebex.n2ping.core.proxy.ProxyConfig;
import cn.callebex.n2ping.core.proxy.TcpProxyServer;
import cn.callebex.n2ping.core.proxy.TcpSpeedupThroughUdpProxy;
import cn.callebex.n2ping.core.proxy.UdpProxy;
import cn.callebex.n2ping.core.proxy.UdpSpeedupProxy;
import cn.callebex.n2ping.core.tcpip.CommonMethods;
import cn.callebex.n2ping.core.tcpip.ICMPHeader;
import cn.callebex.n2ping.core.tcpip.IPHeader;
import cn.callebex.n2ping.core.tcpip.TCPHeader;
import cn.callebex.n2ping.core.tcpip.UDPHeader;
import cn.callebex.n2ping.core.util.EnDecryptUtil;
import cn.callebex.n2ping.core.util.VpnServiceHelper;
import cn.callebex.n2ping.util.CallebexWebAPI;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.android.volley.RequestQueue;
import com.android.volley.Response;

import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * VPN service that reads every IP packet from the tunnel on its own thread. It sends each packet
 * either to local proxies for direct traffic or to speedup proxies chosen by the JSON rule lists
 * in the start intent.
 */
public class HijackVpnService extends VpnService implements Runnable {
    public static RequestQueue requestQueue;
    private static int ID;

    JSONArray m_array_dnsrules;
    JSONArray m_array_blacklist;
    JSONArray m_array_rules;
    int m_up_limit;
    int m_down_limit;
    HashMap<String, ArrayList<Pair<Long,Long>>> m_ip_map;

    static {
        ID = 0;
    }

    // 键为routeKey(目的IP, 端口)，值为"1_vniId"（加速）或"0_0"（直连）
    public static HashMap<Long, String> app_UDP_Ip_Port_aimed_ViniId_map = new HashMap<>();//UDP记录路由
    public static HashMap<Long, String> app_Ip_Port_aimed_ViniId_map = new HashMap<>();//TCP记录路由

    // 目的IP左移16位后并上端口，每个IP与端口一个键
    public static long routeKey(long desIP, int desPort) {
        return (desIP << 16) | desPort;
    }

    public static Response.Listener<String> listener_uploadlog = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
        }
    };

    ArrayList<String> list_app;

    /**
     * Tunnel address as an int, set in establishVPN. Rewritten packets are addressed to it so they
     * loop back to the apps or to the local TCP proxy.
     */
    private static int LOCAL_IP;
    /**
     * Static, so every instance shares it. Both run and the read loop in runVPN stop once it is
     * false.
     */
    private static boolean IsRunning ;//VPN是否已经启动
    private Thread mVPNThread;//线程
    private ParcelFileDescriptor mVPNInterface;
    private TcpProxyServer mTcpProxyServer;
    private TcpSpeedupThroughUdpProxy mTcpSpeedupThroughUdpProxy;
    private DnsProxy mDnsProxy;
    private DnsSpeedupProxy mDnsSpeedupProxy;
    private UdpProxy mUdpProxy;
    private ICMPSpeedupProxy mIcmpSpeedupProxy;
    private UdpSpeedupProxy mUdpSpeedupProxy;
    private FileOutputStream mVPNOutputStream;

    /**
     * A single receive buffer is reused for every packet read from the tunnel. The header objects
     * below are views onto it, so a packet must be fully handled before the next read.
     */
    private byte[] mPacket;
    private IPHeader mIPHeader;
    private TCPHeader mTCPHeader;
    private UDPHeader mUDPHeader;
    private ByteBuffer mDNSBuffer;
    private Handler mHandler;
    private long mSentBytes;
    private long mReceivedBytes;

    // 待上报的访问日志，各条以"^^"分隔
    public String m_ipLogStr;

    // Guards m_ipLogStr, which is reassigned on every append and so cannot be its own lock.
    final Object m_logLock = new Object();

    Socket m_sock;

    DataOutputStream m_os;

    TimerTask mLogTimerTask;

    Timer mLogTimer;

    public HijackVpnService() {
        m_ipLogStr = "";

        m_sock = null;
        m_os = null;

        mLogTimerTask = null;
        mLogTimer = null;

        ID++;
        mHandler = new Handler();
        // Each read returns at most 5000 bytes.
        mPacket = new byte[5000];
        mIPHeader = new IPHeader(mPacket, 0);
        // TCP and UDP views start at 20 bytes, the size of an IP header without options.
        // onIPPacketReceived moves their offset to the real header length of each packet.
        mTCPHeader = new TCPHeader(mPacket, 20);
        mUDPHeader = new UDPHeader(mPacket, 20);
        // The DNS payload view starts at 28 bytes: 20 for an IP header without options plus 8 for
        // the UDP header. Unlike the TCP and UDP views, it is not moved per packet.
        mDNSBuffer = ((ByteBuffer) ((Buffer) ByteBuffer.wrap(mPacket)).position(28)).slice();
        VpnServiceHelper.onVpnServiceCreated(this, false);
    }

    /**
     * Sends the batched access log to the first optimal entrance on port 9998. The connection
     * opens on the first run that finds an entrance. If no entrance is known or the connect fails,
     * the batch is dropped and the next run tries again. A failed write closes the connection, so
     * the next run opens a new one.
     */
    public class LogTimerTask extends TimerTask {
        @Override
        public synchronized void run() {
            if (m_sock == null) {

                try {
                    if (CallebexCore.app_OptimalEntranceExit.isEmpty()) {
                        synchronized (m_logLock) {
                            m_ipLogStr = "";
                        }
                        return;
                    }
                    OptimalEntranceExit optimal = CallebexCore.app_OptimalEntranceExit.get(0);
                    String entranceIP = optimal.getEntranceIP();

                    m_sock = new Socket();
                    // Protected before it connects, so this socket's traffic is not routed back
                    // into the tunnel.
                    VpnServiceHelper.protect(m_sock);//让该socket不经过VPN
                    m_sock.connect(new InetSocketAddress(entranceIP, 9998));
                } catch (Exception e) {
                    e.printStackTrace();
                    m_sock = null;
                }
                if (m_sock == null) {
                    synchronized (m_logLock) {
                        m_ipLogStr = "";
                    }
                    return;
                }

                try {
                    m_os = new DataOutputStream(m_sock.getOutputStream());
                } catch (IOException e) {
                    e.printStackTrace();
                    m_sock = null;
                    return;
                }
            }

            if (!m_ipLogStr.isEmpty()) {
                String sendStr;
                // The batch is taken and cleared under one lock, so entries appended meanwhile
                // wait for the next run. It is cleared whether or not the write succeeds, so a
                // failed batch is not resent.
                synchronized (m_logLock) {
                    // 去掉末尾的"^^"后加密发送
                    sendStr = m_ipLogStr.substring(0, m_ipLogStr.length() - 2);
                    m_ipLogStr = "";
                }
                // For example, the batch "A^^B^^" is sent as the encrypted form of "A^^B",
                // followed by CRLF as a line terminator.
                String encodedStr = EnDecryptUtil.RndEncrypt(sendStr);
                encodedStr += "\r\n";
                try {
                    try {
                        m_os.write(encodedStr.getBytes());
                        m_os.flush();
                    } catch (IOException e) {
                        e.printStackTrace();
                        // The connection is gone: closed here, so the next run connects again.
                        Socket sock = m_sock;
                        m_sock = null;
                        sock.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    public void startLogTimer() {
        if (mLogTimer == null) {
            mLogTimerTask = new LogTimerTask();
            mLogTimer = new Timer();
            // First run after 40 seconds, then every 20 seconds. The null check stops a second
            // call from starting another timer.
            mLogTimer.scheduleAtFixedRate(mLogTimerTask, 40 * 1000, 20 * 1000);
        }
    }

    /**
     * Timer.cancel stops future runs but lets a run in progress finish. Closing the socket ends
     * the log connection.
     */
    public void stopLogTimer() {
        if (mLogTimer != null) {
            mLogTimer.cancel();
            mLogTimer = null;
        }
        if (mLogTimerTask != null) {
            mLogTimerTask.cancel();
            mLogTimerTask = null;
        }
        try {
            if (m_sock != null) {
                m_os.close();
                m_sock.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate() {
        // The packet thread starts at once but waits in run for VPN consent before reading
        // anything.
        this.mVPNThread = new Thread(this, "VPNServiceThread");
        this.mVPNThread.start();
        this.setVpnRunningStatus(true);//VPN是否已经启动
        super.onCreate();
    }

    // 通过intent来配置vpn参数
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        requestQueue = BaseInfo.app_requestQueue;
        list_app = new ArrayList<String>();

        if (intent != null) {
            // 广播过滤器用于关闭VPN
            IntentFilter intentFilter = new IntentFilter("StopVPN");
            // The StopVPN broadcast only clears the running flag. The read loop ends on its next
            // check.
            this.registerReceiver(StopVPN, intentFilter);

            // intent如果有STOP的InterExtra就手动停止VPN，否则不作处理
            if (intent.getBooleanExtra("STOP", false))
                setVpnRunningStatus(false);

            String dns_rules = intent.getStringExtra("array_dnsrules");
            m_array_dnsrules = JSON.parseArray(dns_rules);

            String black_rules = intent.getStringExtra("array_blacklist");
            m_array_blacklist = JSON.parseArray(black_rules);

            String rules = intent.getStringExtra("array_rules");
            m_array_rules = JSON.parseArray(rules);
            // Routes cached under earlier rules must not outlive them.
            app_Ip_Port_aimed_ViniId_map.clear();
            app_UDP_Ip_Port_aimed_ViniId_map.clear();

            m_up_limit = intent.getIntExtra("up_limit",0);
            m_down_limit = intent.getIntExtra("down_limit",0);

            CallebexCore.m_up_limit = m_up_limit;
            CallebexCore.m_down_limit = m_down_limit;
            CallebexCore.app_ipList = AreaISPTool.getIPList();
            startForeground(8998, new Notification());
        }
        // A sticky restart has no intent, and an extra may be missing: no rules then means every
        // packet goes direct.
        if (m_array_dnsrules == null)
            m_array_dnsrules = new JSONArray();
        if (m_array_blacklist == null)
            m_array_blacklist = new JSONArray();
        if (m_array_rules == null)
            m_array_rules = new JSONArray();
        return super.onStartCommand(intent, START_STICKY, startId);
    }

    @Override
    public void onDestroy() {// 销毁
        // Interrupting makes the sleep in run or runVPN throw, which ends the thread through
        // dispose. The wait in waitUntilPrepared catches the interrupt and keeps polling.
        if (mVPNThread != null)
            this.mVPNThread.interrupt();
        VpnServiceHelper.onVpnServiceDestroy();
        stopForeground(true);
        stopLogTimer();
        super.onDestroy();
    }

    final BroadcastReceiver StopVPN = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setVpnRunningStatus(false);
        }
    };

    /**
     * Polls every 100 ms until prepare returns null, which means the user has granted VPN
     * permission. An interrupt is reported and polling continues.
     */
    private void waitUntilPrepared() {
        while (prepare(this) != null) {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                e.printStackTrace();
                uploadLog(e);
            }

        }
    }

    void uploadLog(InterruptedException e) {
        String content = "TCP line 83" + e.toString();
        String logdata = WebAPI.uploadLogPrepare(BaseInfo.uid, content);
        WebAPI.requestUploadLog(logdata, new CallebexWebAPI.CallebexCallback() {
            @Override
            public void onSuccess(String data) {
                super.onSuccess(data);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                super.onError(ex, isOnCallback);
            }
        });
    }

    private ParcelFileDescriptor establishVPN() throws Exception {

        Builder builder = new Builder();//Builder类是VpnService的内部类

        //配置MTU
        builder.setMtu(ProxyConfig.Instance.getMTU());
        ProxyConfig.IPAddress localipAddress = ProxyConfig.Instance.getDefaultLocalIP();
        // LOCAL_IP must equal the address added to the tunnel, since rewritten packets are sent to
        // it.
        LOCAL_IP = CommonMethods.ipStringToInt(localipAddress.Address);

        builder.addAddress(localipAddress.Address, localipAddress.PrefixLength);

        // 给builder设置DNS（domain name server）
        builder.addDnsServer("114.114.114.114");

        // 数据路由所有流量（route()也可设置特定ip，当VPN中的流量为此ip的流量时，才会被route到VPN）
        builder.addRoute("0.0.0.0", 0);

        // 禁止以下app走VPN
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Listed packages bypass the tunnel; this call exists only from API 21. A package that
            // is not installed throws, so each is tried on its own.
            for (String app : new String[]{"com.tencent.mobileqq", "com.tencent.tim", "com.tencent.minihd.qq", "com.tencent.mm"}) {
                try {
                    builder.addDisallowedApplication(app);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }//SDK_INT = API 21 Lollipop

        builder.setSession("N2ping");//Vpn状态展示
        // establish returns null when the app is not prepared. run then returns, and dispose still
        // runs.
        return builder.establish();
    }

    @Override
    public void run() {
        try {
            waitUntilPrepared();

            Thread.sleep(3000L);

            mVPNInterface = establishVPN();//ParcelFileDescriptor create vpn pipe
            if (mVPNInterface == null)
                return;

            // 转成FileOutputStream好方便写东西
            this.mVPNOutputStream = new FileOutputStream(mVPNInterface.getFileDescriptor());

            // All proxies start before the read loop, so each one is ready for the first packet
            // dispatched to it.
            this.mTcpProxyServer = new TcpProxyServer(0);
            this.mTcpProxyServer.start();

            mTcpSpeedupThroughUdpProxy = new TcpSpeedupThroughUdpProxy();
            mTcpSpeedupThroughUdpProxy.start();

            this.mDnsProxy = new DnsProxy();
            this.mDnsProxy.start();

            mDnsSpeedupProxy = new DnsSpeedupProxy();
            mDnsSpeedupProxy.start();

            this.mUdpProxy = new UdpProxy();
            this.mUdpProxy.start();

            this.mUdpSpeedupProxy = new UdpSpeedupProxy();
            this.mUdpSpeedupProxy.start();

            this.mIcmpSpeedupProxy = new ICMPSpeedupProxy();
            this.mIcmpSpeedupProxy.start();
            startLogTimer();

            ProxyConfig.Instance.onVpnStart(this);
            // runVPN returns at end of stream or when IsRunning turns false.
            while (IsRunning)//VPN是否已经启动
            {
                runVPN();
            }
            ProxyConfig.Instance.onVpnEnd(this);
        } catch (InterruptedException e) {
            e.printStackTrace();
            String s = "line 428" + Log.getStackTraceString(e);
        } catch (Exception e) {
            e.printStackTrace();
            String s = "line 436" + Log.getStackTraceString(e);
        } finally {
            // dispose runs on every exit path, including a null tunnel and any exception.
            dispose();
        }
    }

    /**
     * Can be called more than once; after the first call the descriptor is null and nothing is
     * closed. Once the stream is cleared, the send methods drop packets.
     */
    public void disconnectVPN() {
        try {
            if (mVPNInterface != null) {
                mVPNInterface.close();
                mVPNInterface = null;
            }
        } catch (Exception e) {
        }
        this.mVPNOutputStream = null;

    }

    private synchronized void dispose() {
        // 断开VPN
        disconnectVPN();

        // 停止TcpServer
        if (mTcpProxyServer != null) {
            mTcpProxyServer.stop();
            mTcpProxyServer = null;
        }

        // 停止DNS解析器及各加速代理
        if (mDnsProxy != null) {
            mDnsProxy.stop();
            mDnsProxy = null;

            mDnsSpeedupProxy.stop();
            mDnsSpeedupProxy = null;

            mTcpSpeedupThroughUdpProxy.stop();
            mTcpSpeedupThroughUdpProxy = null;

            mUdpSpeedupProxy.stop();
            mUdpSpeedupProxy = null;

            mIcmpSpeedupProxy.stop();
            mIcmpSpeedupProxy = null;


            mUdpProxy.stop();
            mUdpProxy = null;
        }

        // 停止自己
        this.stopSelf();
        this.setVpnRunningStatus(false);
    }

    public boolean vpnRunningStatus() {
        return IsRunning;
    }

    public void setVpnRunningStatus(boolean isRunning) {
        IsRunning = isRunning;
    }

    /**
     * The send methods are synchronized on the service, so their writes do not interleave on the
     * tunnel stream. Each recomputes the checksum and writes one whole IP packet: getTotalLength
     * bytes starting at the header's offset.
     */
    public synchronized void sendICMPPacket(IPHeader ipHeader, ICMPHeader icmpHeader, boolean is_speedup) {
        try {
            if (is_speedup)
                mReceivedBytes += ipHeader.getTotalLength();
            CommonMethods.ComputeICMPChecksum(ipHeader, icmpHeader);
            int size = ipHeader.getTotalLength();

            if (mVPNOutputStream != null)
                //把返回的数据作为一个IP包发送回去
                mVPNOutputStream.write(ipHeader.mData, ipHeader.mOffset, ipHeader.getTotalLength());

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public synchronized void sendUDPPacket(IPHeader ipHeader, UDPHeader udpHeader, boolean is_speedup) {

        try {
            CommonMethods.ComputeUDPChecksum(ipHeader, udpHeader);
            if (mVPNOutputStream != null)
                mVPNOutputStream.write(ipHeader.mData, ipHeader.mOffset, ipHeader.getTotalLength());

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public synchronized void sendTCPPacket(IPHeader ipHeader, TCPHeader tcpHeader, boolean is_speedup) {
        try {
            CommonMethods.ComputeTCPChecksum(ipHeader, tcpHeader);
            if (mVPNOutputStream != null)
                mVPNOutputStream.write(ipHeader.mData, ipHeader.mOffset, ipHeader.getTotalLength());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each read delivers one packet into mPacket. A read of 0 leaves the inner loop for a 3 ms
     * sleep before polling again. A read of -1 ends the loop, and the tunnel is then closed.
     */
    private void runVPN() throws Exception {
        FileInputStream in = new FileInputStream(mVPNInterface.getFileDescriptor());
        int size = 0;
        while (size != -1 && IsRunning ) {
            while ((size = in.read(mPacket)) > 0 && IsRunning ) {
                onIPPacketReceived(mIPHeader, size);
            }
            Thread.sleep(3);
        }
        in.close();
        disconnectVPN();
    }

    /**
     * matches() tests the whole string, hence the leading and trailing ".*". True when at least
     * one digit appears.
     */
    public boolean hasDigit(String content) {

        boolean flag = false;

        Pattern p = Pattern.compile(".*\\d+.*");

        Matcher m = p.matcher(content);

        if (m.matches()) flag = true;

        return flag;

    }

    /**
     * hostAimed uses this to tell a domain from an IP. "abc.net" has letters; "10.0.*.*" has none.
     */
    public boolean containsEnglishChar(String content) {
        String regex = ".*[a-zA-Z]+.*";
        Matcher m = Pattern.compile(regex).matcher(content);
        return m.matches();
    }

    /**
     * Counts upstream bytes sent on speedup paths.
     */
    public void addUpCount(int size) {
        mSentBytes += size;
    }
    // 在按IP段排序的列表中查找包含key的段，找不到返回-1
    public static int binSearch(ArrayList<IPData> iplist, long key){
        int min=0;
        int max=iplist.size()-1;
        int mid=(max-min)/2+min;
        while(min<=max){
            mid=(max-min)/2+min;
            if(key>= iplist.get(mid).first&&key<= iplist.get(mid).second){
                return mid;
            }

            if(key< iplist.get(mid).first)
                max=mid-1;
            else
                min=mid+1;
        }
        return -1;
    }
    /**
     * Recursive form of binSearch with the same preconditions, searching low..high inclusive.
     * Called with 0 and size-1, it gives the same result.
     */
    int binSearchRe(ArrayList<IPData> iplist, int low, int high, long key)
    {
        if(low <= high)
        {
            int mid = (low + high)/2;
            if(key>= iplist.get(mid).first&&key<= iplist.get(mid).second){
                return mid;
            }
            else if (key < iplist.get(mid).first )
            {
                return binSearchRe(iplist, low, mid-1, key);
            }
            else
            {
                return binSearchRe(iplist, mid+1, high, key);
            }
        }
        else
        {

            return -1;
        }
    }
    // host可为"*"、域名（可带"*."前缀）、IP、带"*"的IP或"低-高"IP段
    boolean hostAimed(JSONArray host_list,long desIP){
        boolean host_Aimed = false;
        for (int h = 0; h < host_list.size(); h++) {

            String host = host_list.getString(h);
            if (host.equals("*")) {
                host_Aimed = true;
                break;
            }
            // Any letter marks a domain. "*.x" and "x" both become "x", which is matched as a
            // substring of each resolved domain. The host hits only if such a domain last resolved
            // to desIP. A hit returns at once; otherwise the next entry is tried.
            if (containsEnglishChar(host)) {
                host = host.replace("*.", "");
                synchronized(DnsProxy.app_normalDomainIplongMap) {
                    Set<String> doaminSet = DnsProxy.app_normalDomainIplongMap.keySet();
                    for (String doma : doaminSet) {
                        if (doma.contains(host)) {

                            Long ip_long = DnsProxy.app_normalDomainIplongMap.get(doma);
                            if (ip_long == desIP) {
                                return true;
                            }
                        }
                    }
                }
                synchronized (DnsSpeedupProxy.app_speedupDomainIplongMap) {
                    Set<String> doaminSet = DnsSpeedupProxy.app_speedupDomainIplongMap.keySet();
                    for (String doma : doaminSet) {
                        if (doma.contains(host)) {

                            Long ip_long = DnsSpeedupProxy.app_speedupDomainIplongMap.get(doma);
                            if (ip_long == desIP) {
                                return true;
                            }
                        }
                    }
                }

            } else {
                String lowIPstr = "";
                String highIPstr = "";
                if (host.contains("-")) {
                    String[] arr = host.split("-");
                    lowIPstr = arr[0];
                    highIPstr = arr[1];
                } else if (host.contains("*")) {
                    lowIPstr = host.replace("*", "0");
                    highIPstr = host.replace("*", "255");
                } else {
                    lowIPstr = host;
                    highIPstr = host;
                }
                long lowIP = CommonMethods.ipStringToLong(lowIPstr);
                long highIP = CommonMethods.ipStringToLong(highIPstr);
                if (desIP >= lowIP && desIP <= highIP) {
                    host_Aimed = true;
                    break;
                }
            }
        }
        return  host_Aimed;
    }
    /**
     * Entries are "*" (any port), "low-high" inclusive, or a single port. "1000-2000" matches
     * 1000, 1500 and 2000. An empty array matches nothing, and a non-numeric entry throws
     * NumberFormatException.
     */
    boolean portAimed(JSONArray port_array,int desPort){
        boolean port_aimed = false;
        for (int p = 0; p < port_array.size(); p++) {

            String port = port_array.getString(p);
            int high = 0;
            int low = 0;
            if (port.contains("-")) {
                String[] arr = port.split("-");
                high = Integer.parseInt(arr[1]);
                low = Integer.parseInt(arr[0]);
            } else if (!port.equals("*")) {
                high = Integer.parseInt(port);
                low = high;
            }
            // "*" leaves low and high at 0, so it must be checked here before the range test.
            if (port.equals("*")) {
                port_aimed = true;
                break;
            }
            if (desPort >= low && desPort <= high) {

                port_aimed = true;
                break;
            }

        }
        return  port_aimed;
    }
    // 按协议分发从虚拟网卡读到的IP包
    void onIPPacketReceived(IPHeader ipHeader, int size) throws IOException {
        long desIP = ipHeader.getDestinationIPLong();
        boolean host_Aimed;
        boolean port_aimed;
        // These are IP protocol numbers: 1 ICMP, 6 TCP, 17 UDP. Packets of any other protocol are
        // dropped.
        switch (ipHeader.getProtocol()) {
            case 1: // ICMP，按第一条规则加速
                // With no rules, ICMP packets are not forwarded anywhere. Otherwise only the first
                // rule's id is used.
                if (m_array_rules.size() > 0) {
                    JSONObject vniObj = m_array_rules.getJSONObject(0);
                    int vni_id = vniObj.getIntValue("id");
                    vniObj.getJSONArray("protocol");
                    vniObj.getJSONArray("port");
                    vniObj.getJSONArray("process");
                    vniObj.getJSONArray("destination_ip_domain");
                    vniObj.getJSONArray("destination_area_id");
                    vniObj.getJSONArray("destination_isp_id");
                    mIcmpSpeedupProxy.onSpeedupICMPRequestReceived(ipHeader, size, vni_id);
                }
                break;
            case 6: // TCP
                TCPHeader tcpHeader = mTCPHeader;
                // The TCP header starts after the IP header, which may carry options.
                tcpHeader.mOffset = ipHeader.getHeaderLength();

                int desPort = tcpHeader.getDestinationPortInInt();
                // Packets from the local proxy port are replies bound for apps. The NAT session is
                // keyed by the app's original source port, which is now the destination port. The
                // source becomes the original remote address and port, so the app sees the reply
                // come from the server it contacted. Without a session the packet is dropped.
                if (tcpHeader.getSourcePort() == mTcpProxyServer.Port) {// 收到本地TCP服务器数据

                    NatSession session = NatSessionManager.getSession(tcpHeader.getDestinationPort());
                    if (session != null) {
                        ipHeader.setSourceIP(ipHeader.getDestinationIP());
                        tcpHeader.setSourcePort(session.RemotePort);
                        ipHeader.setDestinationIP(LOCAL_IP);

                        CommonMethods.ComputeTCPChecksum(ipHeader, tcpHeader);
                        mVPNOutputStream.write(ipHeader.mData, ipHeader.mOffset, size);
                        mReceivedBytes += size;
                    }
                } else {
                    // 已记录过路由的目的IP端口直接按记录转发，否则按黑名单、规则选路
                    long key_ip_aimde = routeKey(desIP, desPort);
                    String historyObj = app_Ip_Port_aimed_ViniId_map.get(key_ip_aimde);
                    if (historyObj != null) {
                        String[] tr = historyObj.split("_");
                        if (tr[0].equals("1")) {
                            int v_id = Integer.parseInt(tr[1]);
                            gotoSpeedupTcpProxy(ipHeader, tcpHeader, size, v_id);

                        } else {
                            gotoNormalTcpProxy(ipHeader, tcpHeader, size);
                        }
                        break;
                    }

                    // Blacklist entries are checked first and send matches direct. An entry counts
                    // only if protocol, port and process are non-empty, process[0] is "*", and
                    // protocol lists tcp, TCP or "*".
                    for (int i = 0; i < m_array_blacklist.size(); i++) {
                        JSONObject blackObj = m_array_blacklist.getJSONObject(i);
                        JSONArray protocol = blackObj.getJSONArray("protocol");
                        JSONArray port_array = blackObj.getJSONArray("port");
                        JSONArray process = blackObj.getJSONArray("process");
                        JSONArray host_list = blackObj.getJSONArray("destination_ip_domain");
                        JSONArray destination_area_id = blackObj.getJSONArray("destination_area_id");
                        JSONArray destination_isp_id = blackObj.getJSONArray("destination_isp_id");
                        if (protocol == null || port_array == null || process == null || protocol.size() == 0 || port_array.size() == 0 || process.size() == 0) {
                            continue;
                        }
                        if ("*".equals(process.getString(0)) == false) {
                            continue;
                        }
                        if (!(protocol.contains("tcp") || protocol.contains("TCP") || protocol.contains("*"))) {
                            continue;
                        }
                        port_aimed = portAimed(port_array, desPort);
                        host_Aimed = false;
                        if (port_aimed) {
                            // A non-null destination list decides alone, even when it is empty.
                            // Area and ISP ids are used only when that list is null. Then both
                            // must contain the values of the range found for desIP.
                            if (host_list != null) {
                                if (host_list.size() != 0) {
                                    host_Aimed = hostAimed(host_list, desIP);
                                    if (host_Aimed) {
                                        gotoNormalTcpProxy(desIP, desPort, ipHeader, tcpHeader, size);
                                        return;
                                    }
                                }
                            } else if (destination_area_id != null && destination_isp_id != null && destination_area_id.size() != 0 && destination_isp_id.size() != 0) {
                                ArrayList<IPData> iplist = CallebexCore.app_ipList;
                                int result_index = binSearch(iplist, desIP);
                                if (result_index != -1) {
                                    int area = iplist.get(result_index).area;
                                    int isp = iplist.get(result_index).isp;
                                    if (destination_area_id.contains(area) && destination_isp_id.contains(isp)) {
                                        gotoNormalTcpProxy(desIP, desPort, ipHeader, tcpHeader, size);
                                        return;
                                    }
                                }

                            }
                        }
                    }

                    // Rules are tried in order and the first match picks the vni id. If nothing
                    // matches, the packet goes direct.
                    for (int i = 0; i < m_array_rules.size(); i++) {
                        JSONObject vniObj = m_array_rules.getJSONObject(i);
                        int vni_id = vniObj.getIntValue("id");
                        JSONArray protocol = vniObj.getJSONArray("protocol");
                        JSONArray port_array = vniObj.getJSONArray("port");
                        JSONArray process = vniObj.getJSONArray("process");
                        JSONArray host_list = vniObj.getJSONArray("destination_ip_domain");
                        JSONArray destination_area_id = vniObj.getJSONArray("destination_area_id");
                        JSONArray destination_isp_id = vniObj.getJSONArray("destination_isp_id");
                        if (protocol == null || port_array == null || process == null || protocol.size() == 0 || port_array.size() == 0 || process.size() == 0) {
                            continue;
                        }
                        if ("*".equals(process.getString(0)) == false) {
                            continue;
                        }
                        if (!(protocol.contains("tcp") || protocol.contains("TCP") || protocol.contains("*"))) {
                            continue;
                        }

                        port_aimed = portAimed(port_array, desPort);
                        host_Aimed = false;

                        if (port_aimed) {
                            if (host_list != null) {
                                if (host_list.size() != 0) {
                                    host_Aimed = hostAimed(host_list, desIP);
                                    if (host_Aimed) {
                                        gotoSpeedupTcpProxy(desIP, desPort, ipHeader, tcpHeader, size, vni_id);
                                        return;
                                    }
                                }
                            } else if (destination_area_id != null && destination_isp_id != null && destination_area_id.size() != 0 && destination_isp_id.size() != 0) {
                                ArrayList<IPData> iplist = CallebexCore.app_ipList;
                                int result_index = binSearch(iplist, desIP);
                                if (result_index != -1) {
                                    int area = iplist.get(result_index).area;
                                    int isp = iplist.get(result_index).isp;
                                    if (destination_area_id.contains(area) && destination_isp_id.contains(isp)) {
                                        gotoSpeedupTcpProxy(desIP, desPort, ipHeader, tcpHeader, size, vni_id);
                                        return;
                                    }
                                }

                            }
                        }
                    }
                    gotoNormalTcpProxy(desIP, desPort, ipHeader, tcpHeader, size);
                }

                break;
            case 17: // UDP
                UDPHeader udpHeader = mUDPHeader;
                udpHeader.mOffset = ipHeader.getHeaderLength();
                int desPort_u = udpHeader.getDestinationPortInInt();
                // Only DNS queries from the tunnel address to port 53 are intercepted. If parsing
                // fails or there is no question, the packet goes on through the UDP routing below.
                if (ipHeader.getSourceIP() == LOCAL_IP && udpHeader.getDestinationPortInInt() == 53) {
                    ((Buffer) mDNSBuffer).clear();
                    ((Buffer) mDNSBuffer).limit(udpHeader.getTotalLength() - 8);
                    // The limit is the UDP length minus its 8-byte header, so a length of 40
                    // leaves a 32-byte DNS message.
                    DnsPacket dnsPacket = DnsPacket.fromBytes(mDNSBuffer);
                    if (dnsPacket != null && dnsPacket.Header.QuestionCount > 0) {
                        // Only the first question picks the resolver. DNS rules are tried in
                        // order. "*" matches any domain; otherwise "*." is stripped and the rest
                        // is matched as a substring, so "*.abc.com" also matches "xabc.com".
                        // Unmatched queries go to the normal DNS proxy.
                        Question question = dnsPacket.Questions[0];
                        String domain = question.Domain;
                        for (int i = 0; i < m_array_dnsrules.size(); i++) {
                            JSONObject dnsObj = m_array_dnsrules.getJSONObject(i);
                            JSONArray domainArray = dnsObj.getJSONArray("destination_domain");
                            String dns_server = dnsObj.getString("dns_server");
                            for (int j = 0; j < domainArray.size(); j++) {
                                String destnation = domainArray.getString(j);
                                if (destnation.equals("*")) {
                                    addUpCount(size);
                                    mDnsSpeedupProxy.onDnsSpeedupRequestReceived(ipHeader, udpHeader, dnsPacket, domain, dns_server);
                                    return;
                                }
                                destnation = destnation.replace("*.", "");
                                if (domain.contains(destnation)) {
                                    addUpCount(size);
                                    mDnsSpeedupProxy.onDnsSpeedupRequestReceived(ipHeader, udpHeader, dnsPacket, domain, dns_server);
                                    return;
                                }
                            }
                        }
                        mDnsProxy.onDnsRequestReceived(ipHeader, udpHeader, dnsPacket);
                        break;
                    }
                }

                // 已记录过路由的目的IP端口直接按记录转发，否则按黑名单、规则选路
                long key_ip_aimde = routeKey(desIP, desPort_u);
                String historyObj = app_UDP_Ip_Port_aimed_ViniId_map.get(key_ip_aimde);
                if (historyObj != null) {
                    String[] tr = historyObj.split("_");
                    if (tr[0].equals("1")) {
                        int v_id = Integer.parseInt(tr[1]);
                        mUdpSpeedupProxy.onSpeedupUDPRequestReceived(ipHeader, udpHeader, size, v_id);
                    } else {
                        // The direct UDP path is given the payload length: UDP length minus 8.
                        mUdpProxy.onUDPRequestReceivedHandler(ipHeader, udpHeader, udpHeader.getTotalLength() - 8);

                    }
                    break;
                }

                // Same blacklist-then-rules selection as TCP, with udp, UDP or "*" as the
                // protocol.
                for (int i = 0; i < m_array_blacklist.size(); i++) {
                    JSONObject blackObj = m_array_blacklist.getJSONObject(i);
                    JSONArray protocol = blackObj.getJSONArray("protocol");
                    JSONArray port_array = blackObj.getJSONArray("port");
                    JSONArray process = blackObj.getJSONArray("process");
                    JSONArray host_list = blackObj.getJSONArray("destination_ip_domain");
                    JSONArray destination_area_id = blackObj.getJSONArray("destination_area_id");
                    JSONArray destination_isp_id = blackObj.getJSONArray("destination_isp_id");
                    if (protocol == null || port_array == null || process == null || protocol.size() == 0 || port_array.size() == 0 || process.size() == 0) {
                        continue;
                    }
                    if ("*".equals(process.getString(0)) == false) {
                        continue;
                    }
                    if (!(protocol.contains("udp") || protocol.contains("UDP") || protocol.contains("*"))) {
                        continue;
                    }
                    port_aimed = portAimed(port_array, desPort_u);
                    host_Aimed = false;
                    if (port_aimed) {
                        if (host_list != null) {
                            if (host_list.size() != 0) {
                                host_Aimed = hostAimed(host_list, desIP);
                                if (host_Aimed) {
                                    mUdpProxy.onUDPRequestReceivedHandler(desIP, desPort_u, ipHeader, udpHeader, udpHeader.getTotalLength() - 8);
                                    return;
                                }
                            }
                        } else if (destination_area_id != null && destination_isp_id != null && destination_area_id.size() != 0 && destination_isp_id.size() != 0) {
                            ArrayList<IPData> iplist = CallebexCore.app_ipList;
                            int result_index = binSearch(iplist, desIP);
                            if (result_index != -1) {
                                int area = iplist.get(result_index).area;
                                int isp = iplist.get(result_index).isp;
                                if (destination_area_id.contains(area) && destination_isp_id.contains(isp)) {
                                    mUdpProxy.onUDPRequestReceivedHandler(desIP, desPort_u, ipHeader, udpHeader, udpHeader.getTotalLength() - 8);
                                    return;
                                }
                            }

                        }
                    }
                }

                for (int i = 0; i < m_array_rules.size(); i++) {
                    JSONObject vniObj = m_array_rules.getJSONObject(i);
                    int vni_id = vniObj.getIntValue("id");
                    JSONArray protocol = vniObj.getJSONArray("protocol");
                    JSONArray port_array = vniObj.getJSONArray("port");
                    JSONArray process = vniObj.getJSONArray("process");
                    JSONArray dest_list = vniObj.getJSONArray("destination_ip_domain");
                    JSONArray destination_area_id = vniObj.getJSONArray("destination_area_id");
                    JSONArray destination_isp_id = vniObj.getJSONArray("destination_isp_id");
                    if (protocol == null || port_array == null || process == null || protocol.size() == 0 || port_array.size() == 0 || process.size() == 0) {
                        continue;
                    }
                    if ("*".equals(process.getString(0)) == false) {
                        continue;
                    }
                    if (!(protocol.contains("udp") || protocol.contains("UDP") || protocol.contains("*"))) {
                        continue;
                    }
                    port_aimed = portAimed(port_array, desPort_u);
                    host_Aimed = false;

                    if (port_aimed) {
                        if (dest_list != null) {
                            if (dest_list.size() != 0) {
                                host_Aimed = hostAimed(dest_list, desIP);
                                if (host_Aimed) {
                                    // Speedup UDP packets add to the sent count and append an
                                    // access log entry.
                                    addUpCount(size);
                                    mUdpSpeedupProxy.onSpeedupUDPRequestReceived(desIP, desPort_u, ipHeader, udpHeader, size, vni_id);
                                    udpSpeedupLog(ipHeader, udpHeader, size, vni_id);
                                    return;
                                }
                            }
                        } else if (destination_area_id != null && destination_isp_id != null && destination_area_id.size() != 0 && destination_isp_id.size() != 0) {
                            ArrayList<IPData> iplist = CallebexCore.app_ipList;
                            int result_index = binSearch(iplist, desIP);
                            if (result_index != -1) {
                                int area = iplist.get(result_index).area;
                                int isp = iplist.get(result_index).isp;
                                if (destination_area_id.contains(area) && destination_isp_id.contains(isp)) {
                                    addUpCount(size);

                                    mUdpSpeedupProxy.onSpeedupUDPRequestReceived(desIP, desPort_u, ipHeader, udpHeader, size, vni_id);
                                    udpSpeedupLog(ipHeader, udpHeader, size, vni_id);
                                    return;
                                }
                            }
                        }
                    }
                }
                mUdpProxy.onUDPRequestReceivedHandler(desIP, desPort_u, ipHeader, udpHeader, udpHeader.getTotalLength() - 8);

                break;
            default:
                break;
        }
    }

    public boolean hitBlackList(int destIP, int port, byte protocal) {
        return true;
    }

    public boolean hitDNSList() {
        return true;
    }

    public boolean hitWhiteList() {
        return true;
    }

    /**
     * The domain is looked up in the normal DNS map first, then the speedup map. An empty string
     * is used when neither knows the IP. BaseInfo.uid must be numeric or parseInt throws. Entries
     * end with "^^", the separator LogTimerTask strips.
     */
    public void udpSpeedupLog(IPHeader ipHeader, UDPHeader udpHeader, int size, int vni_id) {
        String doma;
        synchronized (DnsProxy.normal_IplongMap) {
            doma = DnsProxy.normal_IplongMap.get(ipHeader.getDestinationIPLong());
        }
        if (doma == null) {
            synchronized (DnsSpeedupProxy.speedup_IplongMap) {
                doma = DnsSpeedupProxy.speedup_IplongMap.get(ipHeader.getDestinationIPLong());
            }
        }
        LogReport logReport;
        if (doma == null)
            logReport = new LogReport(Integer.parseInt(BaseInfo.uid), CallebexCore.app_flow_id, vni_id, CommonMethods.ipLongToString(ipHeader.getDestinationIPLong()), "", udpHeader.getDestinationPortInInt());
        else
            logReport = new LogReport(Integer.parseInt(BaseInfo.uid), CallebexCore.app_flow_id, vni_id, CommonMethods.ipLongToString(ipHeader.getDestinationIPLong()), doma, udpHeader.getDestinationPortInInt());

        String jsonString = JSON.toJSONString(logReport);
        synchronized (m_logLock) {
            m_ipLogStr += jsonString + "^^";
        }
    }

    /**
     * Handles destinations already routed to speedup. The NAT session is keyed by the app's source
     * port and replaced when the remote IP or port differs, so a reused port starts its counts
     * over.
     */
    private void gotoSpeedupTcpProxy(IPHeader ipHeader, TCPHeader tcpHeader, int size, int vni_id) throws IOException {

        addUpCount(size);

        int portKey = tcpHeader.getSourcePort();
        NatSession session = NatSessionManager.getSession(portKey);
        if (session == null || session.RemoteIP != ipHeader.getDestinationIP() || session.RemotePort != tcpHeader.getDestinationPort()) {
            session = NatSessionManager.createSession(portKey, ipHeader.getDestinationIP(), tcpHeader.getDestinationPort());
        }
        // PacketSent is incremented before the check, so the SYN counts as 1 and the handshake ACK
        // as 2.
        session.PacketSent++;
        int tcpDataSize = ipHeader.getDataLength() - tcpHeader.getHeaderLength();
        //丢弃tcp握手的第二个ACK报文。
        if (session.PacketSent == 2 && tcpDataSize == 0) {
            return;
        }

        //首个数据包：解析HTTP头并记录访问日志。
        if (session.BytesSent == 0 && tcpDataSize > 10) {
            int dataOffset = tcpHeader.mOffset + tcpHeader.getHeaderLength();
            HttpRequestHeaderParser.parseHttpRequestHeader(session, tcpHeader.mData, dataOffset, tcpDataSize);
            String doma;
            synchronized (DnsProxy.normal_IplongMap) {
                doma = DnsProxy.normal_IplongMap.get(ipHeader.getDestinationIPLong());
            }
            if (doma == null) {
                synchronized (DnsSpeedupProxy.speedup_IplongMap) {
                    doma = DnsSpeedupProxy.speedup_IplongMap.get(ipHeader.getDestinationIPLong());
                }
            }
            LogReport logReport;
            if (doma == null)
                logReport = new LogReport(Integer.parseInt(BaseInfo.uid), CallebexCore.app_flow_id, vni_id, CommonMethods.ipLongToString(ipHeader.getDestinationIPLong()), "", tcpHeader.getDestinationPortInInt());
            else
                logReport = new LogReport(Integer.parseInt(BaseInfo.uid), CallebexCore.app_flow_id, vni_id, CommonMethods.ipLongToString(ipHeader.getDestinationIPLong()), doma, tcpHeader.getDestinationPortInInt());

            String jsonString = JSON.toJSONString(logReport);
            synchronized (m_logLock) {
                m_ipLogStr += jsonString + "^^";
            }

        }
        // The checksum is recomputed before the packet is handed to the speedup proxy.
        CommonMethods.ComputeTCPChecksum(ipHeader, tcpHeader);
        mTcpSpeedupThroughUdpProxy.onSpeedupTCPRequestReceived(ipHeader, tcpHeader, size, vni_id);
    }

    /**
     * First speedup routing for a destination. It stores "1_<id>" under its IP and port unless a
     * route is already stored, so later packets take the cached path. NAT sessions and the access
     * log are not touched here.
     */
    private void gotoSpeedupTcpProxy(long desIP, int destPort, IPHeader ipHeader, TCPHeader tcpHeader, int size, int vni_id) throws IOException {

        addUpCount(size);
        String historyObj = app_Ip_Port_aimed_ViniId_map.get(routeKey(desIP, destPort));
        if (historyObj == null) {
            app_Ip_Port_aimed_ViniId_map.put(routeKey(desIP, destPort), "1_" + vni_id);

        }
        CommonMethods.ComputeTCPChecksum(ipHeader, tcpHeader);
        mTcpSpeedupThroughUdpProxy.onSpeedupTCPRequestReceived(ipHeader, tcpHeader, size, vni_id);
    }

    /**
     * Redirects an app's packet to the local TCP proxy server. The source becomes the remote
     * address, the destination the tunnel address, and the destination port the proxy port. The
     * app's source port stays as the NAT key, so replies can be mapped back in onIPPacketReceived.
     */
    private void gotoNormalTcpProxy(IPHeader ipHeader, TCPHeader tcpHeader, int size) throws IOException {
        int portKey = tcpHeader.getSourcePort();
        NatSession session = NatSessionManager.getSession(portKey);
        if (session == null || session.RemoteIP != ipHeader.getDestinationIP() || session.RemotePort != tcpHeader.getDestinationPort()) {
            session = NatSessionManager.createSession(portKey, ipHeader.getDestinationIP(), tcpHeader.getDestinationPort());
        }

        // LastNanoTime is refreshed on every outgoing packet.
        session.LastNanoTime = System.nanoTime();
        session.PacketSent++;//注意顺序

        int tcpDataSize = ipHeader.getDataLength() - tcpHeader.getHeaderLength();

        //丢弃tcp握手的第二个ACK报文。因为客户端发送SYN后，TCB的状态切换为SYN_SENT状态。
        if (session.PacketSent == 2 && tcpDataSize == 0) {
            return;
        }

        //将数据发送到本地TCP服务器。
        ipHeader.setSourceIP(ipHeader.getDestinationIP());
        ipHeader.setDestinationIP(LOCAL_IP);
        tcpHeader.setDestinationPort(mTcpProxyServer.Port);
        // 将SourceIP赋为目标地址，DestinationIP恒为LOCAL_IP
        CommonMethods.ComputeTCPChecksum(ipHeader, tcpHeader);
        mVPNOutputStream.write(ipHeader.mData, ipHeader.mOffset, size);

        // BytesSent is updated only after the write and counts TCP payload bytes, not headers.
        session.BytesSent += tcpDataSize;//注意顺序
    }

    /**
     * First direct routing for a destination. It stores "0_0" unless a route is already stored.
     * Unlike the cached-path variant, it never drops the handshake ACK.
     */
    private void gotoNormalTcpProxy(long desIP, int destPort, IPHeader ipHeader, TCPHeader tcpHeader, int size) throws IOException {
        String historyObj = app_Ip_Port_aimed_ViniId_map.get(routeKey(desIP, destPort));
        if (historyObj == null) {
            app_Ip_Port_aimed_ViniId_map.put(routeKey(desIP, destPort), "0_0");
        }
        int portKey = tcpHeader.getSourcePort();
        NatSession session = NatSessionManager.getSession(portKey);
        if (session == null || session.RemoteIP != ipHeader.getDestinationIP() || session.RemotePort != tcpHeader.getDestinationPort()) {
            session = NatSessionManager.createSession(portKey, ipHeader.getDestinationIP(), tcpHeader.getDestinationPort());
        }
        session.LastNanoTime = System.nanoTime();
        session.PacketSent++;//注意顺序

        int tcpDataSize = ipHeader.getDataLength() - tcpHeader.getHeaderLength();

        ipHeader.setSourceIP(ipHeader.getDestinationIP());
        ipHeader.setDestinationIP(LOCAL_IP);
        tcpHeader.setDestinationPort(mTcpProxyServer.Port);
        // 将SourceIP赋为目标地址，DestinationIP恒为LOCAL_IP
        CommonMethods.ComputeTCPChecksum(ipHeader, tcpHeader);
        mVPNOutputStream.write(ipHeader.mData, ipHeader.mOffset, size);
        session.BytesSent += tcpDataSize;//注意顺序

    }

}
