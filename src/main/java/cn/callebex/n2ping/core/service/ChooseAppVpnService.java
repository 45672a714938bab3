/*
 * Runs a device-wide VPN whose background thread reads every IPv4 packet from the tunnel and
 * routes it by protocol and by the JSON rule arrays passed in the start intent. TCP goes either
 * back through the local TcpProxyServer (direct) or to the TCP speedup proxy. UDP goes to the
 * plain or speedup DNS proxy, or to the plain or speedup UDP proxy. ICMP goes to the ICMP speedup
 * proxy. onCreate starts the thread. It waits for VPN consent, establishes the interface, starts
 * the proxies and the log timer, then loops in runVPN while the static IsRunning flag holds, and
 * dispose tears everything down. Blacklist rules are tested before speedup rules, and unmatched
 * traffic goes direct. Speedup flows append JSON entries to m_ipLogStr, which LogTimerTask ships
 * in batches.
 */
package cn.callebex.n2ping.core.service;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import cn.callebex.n2ping.core.util.CoreDebug;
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
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChooseAppVpnService extends VpnService implements Runnable {
    /**
     * Counts constructed instances. It is static, so the count spans every instance in the
     * process.
     */
    private static int ID;

    /**
     * The tunnel's own address as an int, set in establishVPN. Packets rewritten toward the local
     * TCP proxy use it as their destination, and DNS queries are recognised by it as their source.
     */
    private static int LOCAL_IP;
    /**
     * Static, so every instance shares one flag. Clearing it ends the read loop in runVPN, and
     * from there run returns and calls dispose.
     */
    private static boolean IsRunning = false;

    public static RequestQueue requestQueue;
    public static CoreDebug m_coreDebug;

    private Thread mVPNThread;
    private ParcelFileDescriptor mVPNInterface;
    private FileOutputStream mVPNOutputStream;
    private Handler mHandler;



    private IPHeader mIPHeader;
    private TCPHeader mTCPHeader;
    private UDPHeader mUDPHeader;
    private ByteBuffer mDNSBuffer;
    private TcpProxyServer mTcpProxyServer;
    private TcpSpeedupThroughUdpProxy mTcpSpeedupThroughUdpProxy;
    private DnsProxy mDnsProxy;
    private DnsSpeedupProxy mDnsSpeedupProxy;
    private UdpProxy mUdpProxy;
    private UdpSpeedupProxy mUdpSpeedupProxy;
    private ICMPSpeedupProxy mIcmpSpeedupProxy;
    /**
     * A single 5000-byte buffer reused for every packet read from the tunnel. The three header
     * views and mDNSBuffer all look into it, so each read overwrites the packet before it, and a
     * handler must be done with a packet before the next read.
     */
    private byte[] mPacket;

    /**
     * Package names from the "LIST" extra. When it is non-empty on API 21 or later, establishVPN
     * limits the tunnel to these apps.
     */
    ArrayList<String> list_app;

    /**
     * Byte counters: addUpCount adds sent sizes, and received sizes are added for rewritten TCP
     * replies and for speedup ICMP replies.
     */
    private long mSentBytes;
    private long mReceivedBytes;

    HashMap<String, ArrayList<Pair<Long, Long>>> m_ip_map;

    /**
     * Pending log entries, each a LogReport JSON object followed by "^^". They are appended by the
     * speedup paths and drained by LogTimerTask.
     */
    public String m_ipLogStr = "";
    // Guards m_ipLogStr, which is reassigned on every append and so cannot be its own lock.
    final Object m_logLock = new Object();



    /**
     * Timer task that sends the pending log batch over a TCP connection it holds in the outer
     * fields m_sock and m_os. stopLogTimer also closes that connection.
     */
    public class LogTimerTask extends TimerTask{

        /**
         * Runs on the timer thread. It connects on first use to the first optimal entrance, port
         * 9998, and returns without sending, dropping the batch, while none is known or the
         * connect fails. A failed write closes the connection, so the next run opens a new one.
         */
        @Override
        public synchronized void run() {

            if(m_sock == null){
                try {
                    if (CallebexCore.app_OptimalEntranceExit.isEmpty()){
                        synchronized (m_logLock){
                            m_ipLogStr = "";
                        }
                        return;
                    }
                    OptimalEntranceExit optimal = CallebexCore.app_OptimalEntranceExit.get(0);
                    String entranceIP = optimal.getEntranceIP();
                    // protected before it connects, so its traffic stays out of the tunnel
                    m_sock = new Socket();
                    VpnServiceHelper.protect(m_sock);
                    m_sock.connect(new InetSocketAddress(entranceIP, 9998));
                } catch (Exception e) {
                    e.printStackTrace();
                    m_sock = null;
                }
                if (m_sock==null){
                    synchronized (m_logLock){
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


            // With nothing pending the task returns at once, and the open connection stays up for
            // later runs.
            if(!m_ipLogStr.isEmpty()) {
                String sendStr;
                // The batch is taken and cleared under one lock, so entries appended meanwhile
                // wait for the next run. It is cleared even when the write fails, so a failed
                // batch is not sent again.
                synchronized (m_logLock){
                    // drop the trailing "^^" separator
                    sendStr = m_ipLogStr.substring(0, m_ipLogStr.length() - 2);
                    m_ipLogStr = "";
                }


                // After encryption the batch ends in CRLF, so each run puts one line on the
                // connection, with the individual entries inside it split by "^^".
                sendStr = EnDecryptUtil.RndEncrypt(sendStr);
                sendStr += "\r\n";

                try {
                    try {

                        m_os.write(sendStr.getBytes());
                        m_os.flush();
                    } catch (IOException e) {

                        e.printStackTrace();
                        // the connection is gone: closed here, so the next run connects again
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

    /**
     * Response listener that ignores every response.
     */
    public  static Response.Listener<String> listener_uploadlog = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
        }
    };

    /**
     * Connection used by LogTimerTask. It is null until the first successful connect and again
     * after a failed write.
     */
    Socket m_sock = null;
    DataOutputStream m_os = null;

    /**
     * The rule arrays parsed from the start intent. They are replaced by empty arrays when an
     * extra is absent, so the packet loop can iterate them without null checks.
     */
    JSONArray m_array_dnsrules;
    JSONArray m_array_blacklist;
    JSONArray m_array_rules;
    int m_up_limit;
    int m_down_limit;


    /**
     * Builds the header views over the shared packet buffer. The Handler binds to the looper of
     * the constructing thread.
     */
    public ChooseAppVpnService() {
        ID++;


        mHandler = new Handler();


        mPacket = new byte[5000];
        // The IP header view starts at 0. The TCP and UDP views start at 20, but
        // onIPPacketReceived resets their offset to each packet's real IP header length.
        mIPHeader = new IPHeader(mPacket, 0);
        mTCPHeader = new TCPHeader(mPacket, 20);
        mUDPHeader = new UDPHeader(mPacket, 20);
        // Offset 28 is a 20-byte IP header plus the 8-byte UDP header, so this slice sees the DNS
        // payload only when the IP header has no options. Calling position through Buffer keeps
        // the call working on runtimes where ByteBuffer.position does not return ByteBuffer. The
        // slice shares storage with mPacket, so each packet read refills it.
        mDNSBuffer = ((ByteBuffer) ((Buffer) ByteBuffer.wrap(mPacket)).position(28)).slice();

        VpnServiceHelper.onVpnServiceCreated(this,true);

    }
    /**
     * Starts sending logs once: the first run is after 40 seconds, then one every 20 seconds at
     * fixed rate. A second call while the timer exists does nothing.
     */
    public void startLogTimer(){
        if (mLogTimer==null){
            mLogTimerTask = new LogTimerTask();
            mLogTimer = new Timer();
            mLogTimer.scheduleAtFixedRate(mLogTimerTask,40000,20000);
        }
    }

    /**
     * Cancels the timer and its task, then closes the log stream and socket if a connection was
     * opened. The timer is nulled, so startLogTimer can start a new one.
     */
    public void stopLogTimer(){

        if (mLogTimer!=null){
            mLogTimer.cancel();
            mLogTimer = null;
        }
        if (mLogTimerTask!=null){
            mLogTimerTask.cancel();
            mLogTimerTask = null;
        }
        try{
            if(m_sock!=null) {
                m_os.close();
                m_sock.close();


            }
        }catch (IOException e){
            e.printStackTrace();
        }
    }



    /**
     * Starts the packet thread and sets IsRunning before onStartCommand has delivered the rules.
     * establishVPN reads list_app, so onStartCommand must have run by the time the thread gets
     * past its wait.
     */
    @Override
    public void onCreate() {
        mVPNThread = new Thread(this, "VPNServiceThread");
        mVPNThread.start();
        setVpnRunningStatus(true);
        super.onCreate();
    }


    /**
     * Takes the app list, rule arrays and speed limits from the intent, registers the "StopVPN"
     * broadcast receiver, and goes to the foreground under notification id 8998.
     */
    @Override
    public int onStartCommand(Intent intent,int flags,int startId) {
        requestQueue = BaseInfo.app_requestQueue;
        m_coreDebug = CoreDebug.getInstance(getApplicationContext());
        if (m_coreDebug.zz_log)
            m_coreDebug.saveLog("Vpnservice onCreate");
        list_app=  new ArrayList<>();
        // A null intent leaves the app list empty and the rules empty (set below).
        if (intent!=null) {
            list_app = intent.getStringArrayListExtra("LIST");
            IntentFilter intentFilter = new IntentFilter("StopVPN");
            registerReceiver(StopVPN, intentFilter);
            // The "STOP" extra clears the running flag, which ends the packet loop and leads to
            // dispose.
            if (intent.getBooleanExtra("STOP",false)) {
                setVpnRunningStatus(false);
            }
            String dns_rules    = intent.getStringExtra("array_dnsrules");
            // Each rule string is parsed as a JSON array. A missing extra yields null here, which
            // is replaced by an empty array below.
            m_array_dnsrules    = JSON.parseArray(dns_rules);
            String black_rules      = intent.getStringExtra("array_blacklist");
            m_array_blacklist = JSON.parseArray(black_rules);
            String rules        = intent.getStringExtra("array_rules");
            m_array_rules       = JSON.parseArray(rules);
            m_up_limit      = intent.getIntExtra("up_limit",0);
            m_down_limit    = intent.getIntExtra("down_limit",0);
            // The limits are copied into CallebexCore for code outside this service.
            CallebexCore.m_up_limit = m_up_limit;
            CallebexCore.m_down_limit = m_down_limit;
            CallebexCore.app_ipList = AreaISPTool.getIPList();
            if (m_coreDebug.zz_log)
                m_coreDebug.saveLog("Vpnservice onStartCommand");

            startForeground(8998,new Notification()) ;
        }
        // No rules (a sticky restart's null intent, or a missing extra): every packet goes direct.
        if (m_array_dnsrules == null) m_array_dnsrules = new JSONArray();
        if (m_array_blacklist == null) m_array_blacklist = new JSONArray();
        if (m_array_rules == null) m_array_rules = new JSONArray();

        return super.onStartCommand(intent,START_STICKY, startId);
    }




    /**
     * Interrupting the thread is felt at a sleep. In runVPN the 3 ms pause throws, run catches the
     * exception and disposes. In waitUntilPrepared the interrupt is caught and logged, and the
     * wait goes on.
     */
    @Override
    public void onDestroy() {
        if (m_coreDebug.zz_log)
            m_coreDebug.saveLog("Vpnservice onDestroy");
        if (mVPNThread != null)
            mVPNThread.interrupt();
        VpnServiceHelper.onVpnServiceDestroy();
        stopForeground(true);
        stopLogTimer();
        super.onDestroy();
    }

    /**
     * VpnService.prepare returns null once the user has given VPN consent, so this polls every 100
     * ms until then and blocks the thread indefinitely without it.
     */
    private void waitUntilPrepared() {
        while (prepare(this) != null) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
                uploadLog(e);
            }
        }

    }

    /**
     * Posts the exception text, behind a fixed prefix, to the log upload endpoint under the
     * current uid. Both callbacks only defer to the base class.
     */
    void uploadLog(InterruptedException e) {
        String content ="TCP line 83"+e.toString();
        String post = WebAPI.uploadLogPrepare(BaseInfo.uid, content);
        CallebexWebAPI.CallebexCallback logCallback = new CallebexWebAPI.CallebexCallback() {
            @Override
            public void onSuccess(String result) {
                super.onSuccess(result);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                super.onError(ex, isOnCallback);
            }
        };
        WebAPI.requestUploadLog(post,logCallback);
    }



    private ParcelFileDescriptor establishVPN() throws Exception {
        Builder builder = new Builder();
        builder.setMtu(ProxyConfig.Instance.getMTU());
        ProxyConfig.IPAddress localipAddress = ProxyConfig.Instance.getDefaultLocalIP();
        LOCAL_IP = CommonMethods.ipStringToInt(localipAddress.Address);
        builder.addAddress(localipAddress.Address, localipAddress.PrefixLength);

        builder.addDnsServer("114.114.114.114");


        builder.addRoute("0.0.0.0", 0);


        // On API 21 or later with a non-empty app list, only cn.callebex.n2ping and the listed
        // packages use the tunnel. Otherwise every app does. A null list from a missing "LIST"
        // extra throws here.
        if (Build.VERSION.SDK_INT>=21&& list_app.size() >0 ) {

            builder.addAllowedApplication("cn.callebex.n2ping");

            for (int i=0;i< list_app.size();i++){
                String packName = list_app.get(i);
                builder.addAllowedApplication(packName);
            }


        }

        builder.setSession("N2ping");
        return builder.establish();
    }

    /**
     * Thread body. It waits for consent, pauses 2 seconds, establishes the interface, and starts
     * every proxy before the first packet is read, because onIPPacketReceived hands packets to
     * them without null checks.
     */
    @Override
    public void run() {
        try {
            waitUntilPrepared();
            Thread.sleep(2000);
            mVPNInterface = establishVPN();
            if (mVPNInterface == null) {
                return;
            }

            mVPNOutputStream = new FileOutputStream(mVPNInterface.getFileDescriptor());
            // The server's actual Port is compared against packet source ports in
            // onIPPacketReceived, which is how replies from this server are recognised.
            mTcpProxyServer = new TcpProxyServer(0);   //port 0 picks a random port, >0 uses the given port
            mTcpProxyServer.start();
            mTcpSpeedupThroughUdpProxy = new TcpSpeedupThroughUdpProxy();
            mTcpSpeedupThroughUdpProxy.start();

            mDnsProxy = new DnsProxy();
            mDnsProxy.start();
            mDnsSpeedupProxy = new DnsSpeedupProxy();
            mDnsSpeedupProxy.start();

            mUdpProxy = new UdpProxy();
            mUdpProxy.start();
            mUdpSpeedupProxy = new UdpSpeedupProxy();
            mUdpSpeedupProxy.start();
            mIcmpSpeedupProxy = new ICMPSpeedupProxy();
            mIcmpSpeedupProxy.start();
            startLogTimer();

            ProxyConfig.Instance.onVpnStart(ChooseAppVpnService.this);
            // runVPN returns when the interface reaches end of stream or the flag clears, and the
            // loop calls it again only while IsRunning still holds.
            while (IsRunning) {
                runVPN();
            }

            ProxyConfig.Instance.onVpnEnd(ChooseAppVpnService.this);
        } catch (InterruptedException e) {
            e.printStackTrace();
            String info = "line 428" + Log.getStackTraceString(e);


        } catch (Exception e) {

            e.printStackTrace();
            String info = "line 436" + Log.getStackTraceString(e);

        } finally {
            // Runs on every exit path, including a null interface and an exception from packet
            // handling, so the proxies are stopped and the service stops itself.
            dispose();
        }

    }

    /**
     * Closes the tunnel descriptor and drops the output stream. The send methods test the stream
     * for null, so writes from proxy threads after this are skipped, not failed.
     */
    public void disconnectVPN() {
        try {
            if (mVPNInterface != null) {
                mVPNInterface.close();
                mVPNInterface = null;
            }
        } catch (Exception e) {

        }
        mVPNOutputStream = null;
    }

    /**
     * Synchronized so two teardown calls cannot interleave. The null check on mDnsProxy stands for
     * the whole group of proxies stopped inside it. The flag is cleared last, after stopSelf.
     */
    private synchronized void dispose() {
        disconnectVPN();
        if (mTcpProxyServer != null) {
            mTcpProxyServer.stop();
            mTcpProxyServer = null;
        }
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

        this.stopSelf();
        ChooseAppVpnService.this.setVpnRunningStatus(false);

    }

    public boolean vpnRunningStatus() {
        return IsRunning;
    }

    public void setVpnRunningStatus(boolean isRunning) {
        IsRunning = isRunning;
    }


    /**
     * Proxy threads call this to inject a reply into the tunnel. It is synchronized with the other
     * send methods, so writes from different threads never interleave. Speedup replies add their
     * length to the received counter. The ICMP checksum is recomputed because the caller has
     * rewritten the headers.
     */
    public synchronized void sendICMPPacket(IPHeader ipHeader, ICMPHeader icmpHeader, boolean isSpeedUp ) {
        try {
            if (isSpeedUp) mReceivedBytes += ipHeader.getTotalLength();
            CommonMethods.ComputeICMPChecksum(ipHeader,icmpHeader);
            int size = ipHeader.getTotalLength();

            if (mVPNOutputStream != null)
                mVPNOutputStream.write(ipHeader.mData, ipHeader.mOffset, ipHeader.getTotalLength());
        } catch (IOException e) {
            e.printStackTrace();
        }

    }


    /**
     * Recomputes the UDP checksum over the rewritten headers and writes the whole IP packet into
     * the tunnel. Like the ICMP and TCP senders it does nothing once the interface is closed.
     */
    public synchronized void sendUDPPacket(IPHeader ipHeader, UDPHeader udpHeader, boolean isSpeedup ) {
        try {
            CommonMethods.ComputeUDPChecksum(ipHeader, udpHeader);
            if (mVPNOutputStream != null)
                mVPNOutputStream.write(ipHeader.mData, ipHeader.mOffset, ipHeader.getTotalLength());
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Recomputes the TCP checksum and writes the IP packet into the tunnel, with the same null
     * check and lock as the other senders.
     */
    public synchronized void sendTCPPacket(IPHeader ipHeader, TCPHeader tcpHeader, boolean isSpeedup) {
        try {
            CommonMethods.ComputeTCPChecksum(ipHeader, tcpHeader);
            if (mVPNOutputStream != null)
                mVPNOutputStream.write(ipHeader.mData, ipHeader.mOffset, ipHeader.getTotalLength());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads packets in bursts. Each read fills mPacket from offset 0 and is dispatched at once. A
     * read of 0 leaves the burst for a 3 ms pause. A read of -1 ends the method, closing the
     * stream and the interface.
     */
    private void runVPN() throws Exception {
        FileInputStream in = new FileInputStream(mVPNInterface.getFileDescriptor());
        int size = 0;
        while (size != -1 && IsRunning) {

            while ((size = in.read(mPacket)) > 0 && IsRunning) {

                onIPPacketReceived(mIPHeader, size);
            }

            Thread.sleep(3);
        }
        in.close();
        disconnectVPN();
    }

    /**
     * True when the string holds at least one digit. The pattern is compiled on every call.
     */
    public boolean hasDigit(String content) {
        boolean flag = false;
        Pattern p = Pattern.compile(".*\\d+.*");
        Matcher m = p.matcher(content);
        if (m.matches()) flag = true;
        return flag;
    }

    /**
     * True when the string holds at least one ASCII letter. hostAimed uses this to treat an entry
     * as a domain pattern instead of an IP pattern.
     */
    public boolean containsEnglishChar(String content) {
        String regex = ".*[a-zA-Z]+.*";
        Matcher m = Pattern.compile(regex).matcher(content);
        return m.matches();
    }


    /**
     * Not synchronized. In the code shown it is called only from the packet thread.
     */
    public void addUpCount(int size){
        mSentBytes += size;
    }

    /**
     * Finds the index of the range whose inclusive bounds [first, second] contain key, or -1. The
     * list must be sorted by first with no overlapping ranges. Example: for ranges [0,9], [10,19],
     * [20,29] and key 15, the first midpoint is 1, which contains 15, so the result is 1. Key 35
     * narrows start past end and gives -1, and an empty list gives -1 at once.
     */
    public static int binSearch(ArrayList<IPData> iplist,long key){
        int start=0;
        int end = iplist.size()-1;
        while(start<=end){
            int i = start + (end-start)/2;
            if(key>= iplist.get(i).first && key<=iplist.get(i).second)return i;
            else if(key<iplist.get(i).first)
                end = i-1;
            else
                start = i+1;
        }
        return -1;
    }

    /**
     * Recursive form of binSearch with the same contract over the index window [low, high]. Start
     * it with low 0 and high size minus 1.
     */
    int binSearchRe(ArrayList<IPData> iplist,int low,int high,long key){
        if(low<=high){
            int mid = (low+high)/2;
            if(key>=iplist.get(mid).first && key<= iplist.get(mid).second)
            {

                return mid;
            }
            else if(key<iplist.get(mid).first)
                return binSearchRe(iplist,low,mid-1,key);
            else
                return binSearchRe(iplist,mid+1,high,key);
        }
        return -1;
    }

    /**
     * Tests desIP against host entries in order and stops at the first match. "*" matches any
     * address. An entry with letters is a domain pattern: "*." is stripped, and it matches when a
     * domain recorded by either DNS proxy contains that text and resolved to desIP, so only
     * domains already looked up through the proxies can match. Other entries are IPv4 patterns.
     */
    boolean hostAimed(JSONArray host_list, long desIP){
        for (int h = 0; h < host_list.size(); h++) {
            String host = host_list.getString(h);

            if(host.equals("*")){
                return true;
            }
            else if (containsEnglishChar(host)){
                host = host.replace("*.","");
                // The DNS proxies fill these maps from their own threads, so iteration holds the
                // map's lock.
                synchronized (DnsProxy.app_normalDomainIplongMap) {
                    for (String key :
                            DnsProxy.app_normalDomainIplongMap.keySet()) {
                        if (key.contains(host)) {
                            long ip_long = DnsProxy.app_normalDomainIplongMap.get(key);
                            if (ip_long == desIP) {
                                return true;
                            }
                        }
                    }
                }
                synchronized (DnsSpeedupProxy.app_speedupDomainIplongMap) {
                    for (String key :
                            DnsSpeedupProxy.app_speedupDomainIplongMap.keySet()) {
                        if (key.contains(host)) {
                            long ip_long = DnsSpeedupProxy.app_speedupDomainIplongMap.get(key);
                            if (ip_long == desIP) {
                                return true;
                            }
                        }
                    }
                }

            }
            else {
                String lowIPstr ;
                String highIPstr ;
                if (host.contains("-")) {
                    String[] arr = host.split("-");
                    lowIPstr = arr[0];
                    highIPstr = arr[1];
                }
                else if (host.contains("*")){
                    lowIPstr = host.replace("*","0");
                    highIPstr = host.replace("*","255");
                }
                else {
                    lowIPstr = host;
                    highIPstr = host;
                }

                long lowIP = CommonMethods.ipStringToLong(lowIPstr);
                long highIP = CommonMethods.ipStringToLong(highIPstr);
                if (desIP >= lowIP && desIP <= highIP) {
                    return true;
                }
            }

        }
        return false;
    }

    /**
     * True at the first entry that covers desPort. "*" covers every port, "a-b" is an inclusive
     * range (for example "1000-2000" covers 1500), and a single number must match exactly. A
     * non-numeric entry throws NumberFormatException out of the packet loop.
     */
    boolean portAimed(JSONArray port_array, int desPort){
        boolean aimed = false;

        for (int p = 0; p < port_array.size(); p++) {
            String port = port_array.getString(p);
            int high = 0;
            int low = 0;
            if (port.contains("-")){
                String[] arr = port.split("-");
                high = Integer.parseInt(arr[1]);
                low = Integer.parseInt(arr[0]);
            }
            else if (!port.equals("*")) {
                high = Integer.parseInt(port);
                low = high;
            }
            if(port.equals("*")){
                aimed=true;
                break;
            }
            else if (desPort >= low && desPort <= high) {
                aimed = true;
                break;
            }

        }
        return aimed;
    }


    /**
     * Dispatches one packet read from the tunnel by IP protocol number. Every packet shares
     * mPacket, and the TCP and UDP views are re-pointed at this packet's IP header length before
     * any field is read. Protocols other than 6, 1 and 17 are dropped.
     */
    void onIPPacketReceived(IPHeader ipHeader, int size) throws IOException {


        long desIP = ipHeader.getDestinationIPLong();

        switch (ipHeader.getProtocol()) {
            case 6: // TCP
                TCPHeader tcpHeader = mTCPHeader;
                tcpHeader.mOffset = ipHeader.getHeaderLength();

                int desPort = tcpHeader.getDestinationPortInInt();


                // A packet from the proxy server's port is its reply toward the app. Example: the
                // app sends LOCAL_IP:5000 to R:80. gotoNormalTcpProxy rewrites that to R:5000 to
                // LOCAL_IP:proxyPort, so the server sees a client R:5000. The server answers
                // LOCAL_IP:proxyPort to R:5000. Here the session keyed by 5000 restores R:80 to
                // LOCAL_IP:5000, and the app sees a reply from R.
                if (tcpHeader.getSourcePort() == mTcpProxyServer.Port) {


                    NatSession session = NatSessionManager.getSession(tcpHeader.getDestinationPort());

                    // Without a session for that port the reply is dropped.
                    if (session != null) {
                        ipHeader.setSourceIP(ipHeader.getDestinationIP());
                        tcpHeader.setSourcePort(session.RemotePort);
                        ipHeader.setDestinationIP(LOCAL_IP);

                        CommonMethods.ComputeTCPChecksum(ipHeader, tcpHeader);
                        mVPNOutputStream.write(ipHeader.mData, ipHeader.mOffset, size);
                        mReceivedBytes += size;

                    }

                    // 回包，转发给VPN
                } else {
                    // Destinations that the speedup DNS proxy resolved for a domain containing
                    // "n2ping.com" always go direct, ahead of any rule.
                    synchronized (DnsSpeedupProxy.app_speedupDomainIplongMap) {
                    for (String key : DnsSpeedupProxy.app_speedupDomainIplongMap.keySet()) {
                        if (key.contains("n2ping.com")) {
                            long ip_long = DnsSpeedupProxy.app_speedupDomainIplongMap.get(key);
                            if (ip_long == desIP) {
                                gotoNormalTcpProxy(ipHeader, tcpHeader, size);
                                return;
                            }
                        }
                    }
                    }

                    // A blacklist rule sends matching TCP direct and ends the search. A rule takes
                    // part only with non-empty protocol, port and process arrays whose first
                    // process entry is "*", and a protocol of "tcp", "TCP" or "*". The destination
                    // is then matched by host list, or, only when the host list is absent, by area
                    // and ISP together. A present but empty host list with area and ISP set
                    // matches nothing.
                    for (int i = 0; i < m_array_blacklist.size(); i++) {
                        JSONObject blackObj = m_array_blacklist.getJSONObject(i);

                        JSONArray protocol = blackObj.getJSONArray("protocol");
                        JSONArray port_array = blackObj.getJSONArray("port");
                        JSONArray process = blackObj.getJSONArray("process");
                        JSONArray host_list = blackObj.getJSONArray("destination_ip_domain");
                        JSONArray destination_area_id = blackObj.getJSONArray("destination_area_id");
                        JSONArray destination_isp_id = blackObj.getJSONArray("destination_isp_id");
                        if (protocol == null) continue;
                        if (port_array == null) continue;
                        if (process == null) continue;

                        if (0 == protocol.size() || 0 == port_array.size() || 0 == process.size())
                            continue;
                        if ("*".equals(process.getString(0))) {
                            if (protocol.contains("tcp") || protocol.contains("TCP") || protocol.contains("*")) {
                                boolean port_aimed = portAimed(port_array, desPort);
                                if (port_aimed) {
                                    if ((host_list != null)&&(host_list.size()!=0)) {
                                        boolean host_Aimed = hostAimed(host_list, desIP);
                                        if (host_Aimed)
                                        {
                                            gotoNormalTcpProxy(ipHeader, tcpHeader, size);
                                            return;
                                        }
                                    }
                                    else if ((host_list == null)&&(destination_area_id != null && destination_isp_id != null)
                                            &&(destination_area_id.size()!=0 && destination_isp_id.size()!=0)){
                                        // The address is found in the sorted range table. The rule
                                        // matches only when both the range's area and its ISP are
                                        // listed.
                                        ArrayList<IPData> iplist = CallebexCore.app_ipList;
                                        int result_index = binSearch(iplist,desIP);
                                        if (result_index != -1){
                                            int area = iplist.get(result_index).area;
                                            int isp = iplist.get(result_index).isp;
                                            if (destination_area_id.contains(area) && destination_isp_id.contains(isp)){
                                                gotoNormalTcpProxy(ipHeader, tcpHeader, size);
                                                return;
                                            }
                                        }
                                    }
                                }
                            }

                        }
                    }

                    // Speedup rules use the same matching as the blacklist, and the first match
                    // sends the packet to the speedup proxy with that rule's id. The blacklist
                    // loop ran first, so a destination in both goes direct.
                    for (int i = 0; i < m_array_rules.size(); i++) {
                        JSONObject vniObj = m_array_rules.getJSONObject(i);
                        int vni_id = vniObj.getIntValue("id");
                        JSONArray protocol = vniObj.getJSONArray("protocol");
                        JSONArray port_array = vniObj.getJSONArray("port");
                        JSONArray process = vniObj.getJSONArray("process");
                        JSONArray dest_list = vniObj.getJSONArray("destination_ip_domain");
                        JSONArray destination_area_id = vniObj.getJSONArray("destination_area_id");
                        JSONArray destination_isp_id = vniObj.getJSONArray("destination_isp_id");
                        if (protocol == null) continue;
                        if (port_array == null) continue;
                        if (process == null) continue;


                        if (0 == protocol.size() || 0 == port_array.size() || 0 == process.size())
                            continue;
                        if ("*".equals(process.getString(0))) {
                            if (protocol.contains("tcp") || protocol.contains("TCP") || protocol.contains("*")) {
                                boolean port_aimed = portAimed(port_array, desPort);
                                if (port_aimed) {
                                    if ((dest_list != null)&&(dest_list.size()!=0)) {
                                        boolean host_Aimed = hostAimed(dest_list, desIP);
                                        if (host_Aimed)
                                        {
                                            gotoSpeedupTcpProxy(ipHeader, tcpHeader, size, vni_id);
                                            return;
                                        }
                                    }
                                    else if ((dest_list == null)&&(destination_area_id != null && destination_isp_id != null)
                                            &&(destination_area_id.size()!=0 && destination_isp_id.size()!=0)){
                                        ArrayList<IPData> iplist = CallebexCore.app_ipList;
                                        int result_index = binSearch(iplist,desIP);
                                        if (result_index != -1){
                                            int area = iplist.get(result_index).area;
                                            int isp = iplist.get(result_index).isp;
                                            if (destination_area_id.contains(area) && destination_isp_id.contains(isp)){
                                                gotoSpeedupTcpProxy(ipHeader, tcpHeader, size, vni_id);
                                                return;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // TCP that matches no rule goes direct through the local proxy server.
                    gotoNormalTcpProxy(ipHeader, tcpHeader, size);
                }
                break;
            case 1: // ICMP

                // only the first rule is used
                for (int i = 0; i < m_array_rules.size(); i++) {
                    JSONObject vniObj = m_array_rules.getJSONObject(i);
                    int vni_id = vniObj.getIntValue("id");
                    mIcmpSpeedupProxy.onSpeedupICMPRequestReceived(ipHeader, size, vni_id);
                    break;
                }

                break;

            case 17: // UDP
                UDPHeader udpHeader = mUDPHeader;
                udpHeader.mOffset = ipHeader.getHeaderLength();
                int desPort_u = udpHeader.getDestinationPortInInt();

                // DNS queries sent from the local address
                if (ipHeader.getSourceIP() == LOCAL_IP && udpHeader.getDestinationPortInInt() == 53) {
                    // The slice is reset for this packet, and its limit is the UDP length minus
                    // its 8-byte header, so the parser sees only the DNS payload.
                    mDNSBuffer.clear();
                    mDNSBuffer.limit(udpHeader.getTotalLength() - 8);
                    DnsPacket dnsPacket = DnsPacket.fromBytes(mDNSBuffer);

                    if (null != dnsPacket && dnsPacket.Header.QuestionCount > 0) {
                        Question q = dnsPacket.Questions[0];
                        String domain = q.Domain;

                        // The first question's domain is tested against each DNS rule's patterns
                        // in order. "*" matches any domain. Otherwise "*." is stripped and the
                        // rule matches when the domain contains the rest. A match goes to the
                        // speedup DNS proxy with that rule's server. With none, the plain DNS
                        // proxy takes the query and the UDP rules below are skipped.
                        for (int i = 0; i < m_array_dnsrules.size(); i++ ) {
                            JSONObject dnsObj = m_array_dnsrules.getJSONObject(i);
                            JSONArray domainArray = dnsObj.getJSONArray("destination_domain");
                            String dns_server = dnsObj.getString("dns_server");
                            for (int j = 0; j < domainArray.size(); j++) {
                                String destnation = domainArray.getString(j);
                                if(destnation.equals("*")){
                                    addUpCount(size);
                                    mDnsSpeedupProxy.onDnsSpeedupRequestReceived(ipHeader, udpHeader, dnsPacket,domain,dns_server);
                                    return;
                                }
                                else
                                {
                                    destnation = destnation.replace("*.","");
                                    if (domain.contains(destnation)) {
                                        addUpCount(size);
                                        mDnsSpeedupProxy.onDnsSpeedupRequestReceived(ipHeader, udpHeader, dnsPacket,domain,dns_server);
                                        return;
                                    }
                                }

                            }
                        }

                        mDnsProxy.onDnsRequestReceived(ipHeader, udpHeader, dnsPacket);
                        break;

                    }
                }

                // A DNS packet that fails to parse or has no question falls through to here and is
                // routed as ordinary UDP. Blacklist matching mirrors the TCP case with "udp",
                // "UDP" or "*" as protocol, and a match goes to the plain UDP proxy with the
                // destination passed explicitly.
                for (int i = 0; i < m_array_blacklist.size(); i++ ) {
                    JSONObject blackObj = m_array_blacklist.getJSONObject(i);

                    JSONArray protocol = blackObj.getJSONArray("protocol");
                    JSONArray port_array = blackObj.getJSONArray("port");
                    JSONArray process = blackObj.getJSONArray("process");
                    JSONArray host_list = blackObj.getJSONArray("destination_ip_domain");
                    JSONArray destination_area_id = blackObj.getJSONArray("destination_area_id");
                    JSONArray destination_isp_id = blackObj.getJSONArray("destination_isp_id");
                    if (protocol == null) continue;
                    if (port_array == null) continue;
                    if (process == null) continue;


                    if (0 == protocol.size() || 0 == port_array.size() || 0 == process.size())
                        continue;
                    if ("*".equals(process.getString(0))) {
                        if (protocol.contains("udp") || protocol.contains("UDP") || protocol.contains("*")) {
                            boolean port_aimed = portAimed(port_array, desPort_u);
                            if (port_aimed) {
                                if ((host_list != null)&&(host_list.size()!=0)) {
                                    boolean host_Aimed = hostAimed(host_list, desIP);
                                    if (host_Aimed)
                                    {
                                        mUdpProxy.onUDPRequestReceivedHandler(desIP,desPort_u,ipHeader, udpHeader,udpHeader.getTotalLength() - 8);
                                        return;
                                    }
                                }
                                else if ((host_list == null)&&(destination_area_id != null && destination_isp_id != null)
                                        &&(destination_area_id.size()!=0 && destination_isp_id.size()!=0)){
                                    ArrayList<IPData> iplist = CallebexCore.app_ipList;
                                    int result_index = binSearch(iplist,desIP);
                                    if (result_index != -1){
                                        int area = iplist.get(result_index).area;
                                        int isp = iplist.get(result_index).isp;
                                        if (destination_area_id.contains(area) && destination_isp_id.contains(isp)){
                                            mUdpProxy.onUDPRequestReceivedHandler(desIP,desPort_u,ipHeader, udpHeader,udpHeader.getTotalLength() - 8);
                                            return;
                                        }
                                    }
                                }
                            }
                        }
                    }

                }

                // A speedup UDP match counts the bytes as sent, hands the packet to the speedup
                // proxy under the rule's id, and appends a log entry. That happens for every
                // matching packet, not once per flow.
                for (int i = 0; i < m_array_rules.size(); i++ ) {
                    JSONObject vniObj = m_array_rules.getJSONObject(i);
                    int vni_id = vniObj.getIntValue("id");
                    JSONArray protocol = vniObj.getJSONArray("protocol");
                    JSONArray port_array = vniObj.getJSONArray("port");
                    JSONArray process = vniObj.getJSONArray("process");
                    JSONArray dest_list = vniObj.getJSONArray("destination_ip_domain");
                    JSONArray destination_area_id = vniObj.getJSONArray("destination_area_id");
                    JSONArray destination_isp_id = vniObj.getJSONArray("destination_isp_id");
                    if (protocol == null) continue;
                    if (port_array == null) continue;
                    if (process == null) continue;


                    if (0 == protocol.size() || 0 == port_array.size() || 0 == process.size())
                        continue;
                    if ("*".equals(process.getString(0))) {
                        if (protocol.contains("udp") || protocol.contains("UDP") || protocol.contains("*")) {
                            boolean port_aimed = portAimed(port_array, desPort_u);
                            if (port_aimed) {
                                if ((dest_list != null)&&(dest_list.size()!=0)) {
                                    boolean host_Aimed = hostAimed(dest_list, desIP);
                                    if (host_Aimed)
                                    {
                                        addUpCount(size);
                                        mUdpSpeedupProxy.onSpeedupUDPRequestReceived(ipHeader,udpHeader,size, vni_id);
                                        udpSpeedupLog(ipHeader,udpHeader,size,vni_id);
                                        return;
                                    }
                                }
                                else if ((dest_list == null)&&(destination_area_id != null && destination_isp_id != null)
                                        &&(destination_area_id.size()!=0 && destination_isp_id.size()!=0)){
                                    ArrayList<IPData> iplist = CallebexCore.app_ipList;
                                    int result_index = binSearch(iplist,desIP);
                                    if (result_index != -1){
                                        int area = iplist.get(result_index).area;
                                        int isp = iplist.get(result_index).isp;
                                        if (destination_area_id.contains(area) && destination_isp_id.contains(isp)){
                                            addUpCount(size);
                                            mUdpSpeedupProxy.onSpeedupUDPRequestReceived(ipHeader,udpHeader,size, vni_id);
                                            udpSpeedupLog(ipHeader,udpHeader,size,vni_id);
                                            return;
                                        }
                                    }
                                }
                            }
                        }
                    }


                }
                // UDP that matches no rule goes to the plain UDP proxy with the payload length,
                // UDP length minus 8.
                mUdpProxy.onUDPRequestReceivedHandler(ipHeader, udpHeader,udpHeader.getTotalLength() - 8);

                break;
            default:

                break;
        }
    }

    public boolean hitBlackList(int destIP, int port, byte protocal){
        return true;

    }

    public boolean hitDNSList(){
        return true;
    }

    public boolean hitWhiteList(){
        return true;
    }


    /**
     * Appends one log entry for a speedup UDP packet. The destination's domain comes from the
     * plain DNS map first, then from the speedup map, and is an empty string when neither has it.
     * BaseInfo.uid must parse as an int, or this throws.
     */
    public void udpSpeedupLog(IPHeader ipHeader,UDPHeader udpHeader,int size, int vni_id){
        LogReport logReport;
        String doma=null;
        synchronized (DnsProxy.normal_IplongMap){
            doma = DnsProxy.normal_IplongMap.get(ipHeader.getDestinationIPLong());
        }

        if(doma==null){
            synchronized (DnsSpeedupProxy.speedup_IplongMap){
                doma = DnsSpeedupProxy.speedup_IplongMap.get(ipHeader.getDestinationIPLong());
            }
        }


        if(doma==null){
            logReport = new LogReport(
                    Integer.parseInt(BaseInfo.uid),
                    CallebexCore.app_flow_id,
                    vni_id,
                    CommonMethods.ipLongToString(ipHeader.getDestinationIPLong()),
                    "",
                    udpHeader.getDestinationPortInInt()
            );
        }
        else{
            logReport = new LogReport(
                    Integer.parseInt(BaseInfo.uid),
                    CallebexCore.app_flow_id,
                    vni_id,
                    CommonMethods.ipLongToString(ipHeader.getDestinationIPLong()),
                    doma,
                    udpHeader.getDestinationPortInInt()
            );
        }

        String jsonString = JSON.toJSONString(logReport);
        // Appends under the log lock because the timer thread drains this string concurrently. The
        // "^^" suffix is what LogTimerTask trims from the end of a batch.
        synchronized (m_logLock){
            m_ipLogStr += jsonString + "^^";
        }

    }


    /**
     * Forwards an app TCP packet to the speedup proxy under rule vni_id and logs the connection
     * once its first sizeable payload appears. The NAT session is keyed by the app's source port
     * and replaced when that port now goes to another remote address or port.
     */
    private void gotoSpeedupTcpProxy(IPHeader ipHeader, TCPHeader tcpHeader, int size, int vni_id) throws IOException {
        addUpCount(size);
        int portKey = tcpHeader.getSourcePort();
        NatSession session = NatSessionManager.getSession(portKey);
        if (session == null || session.RemoteIP != ipHeader.getDestinationIP() || session.RemotePort != tcpHeader.getDestinationPort()) {
            session = NatSessionManager.createSession(portKey, ipHeader.getDestinationIP(), tcpHeader.getDestinationPort());
        }

        session.PacketSent++;
        int tcpDataSize = ipHeader.getDataLength() - tcpHeader.getHeaderLength();
        // The second packet of a session is not forwarded when it carries no payload.
        if (session.PacketSent == 2 && tcpDataSize == 0) {
            return;
        }
        if (session.PacketSent == 1 && tcpDataSize == 0) {
        }

        // The log entry is written while the session's BytesSent is still 0 and the payload
        // exceeds 10 bytes. The payload is first passed to the HTTP header parser with the
        // session.
        if (session.BytesSent == 0 && tcpDataSize > 10) {
            int dataOffset = tcpHeader.mOffset + tcpHeader.getHeaderLength();
            HttpRequestHeaderParser.parseHttpRequestHeader(session, tcpHeader.mData, dataOffset, tcpDataSize);
            String doma=null;
            synchronized (DnsProxy.normal_IplongMap){
                doma = DnsProxy.normal_IplongMap.get(ipHeader.getDestinationIPLong());
            }

            if(doma==null){
                synchronized (DnsSpeedupProxy.speedup_IplongMap){
                    doma = DnsSpeedupProxy.speedup_IplongMap.get(ipHeader.getDestinationIPLong());
                }
            }

            LogReport logReport;
            if(doma==null){
                logReport = new LogReport(
                        Integer.parseInt(BaseInfo.uid),
                        CallebexCore.app_flow_id,
                        vni_id,
                        CommonMethods.ipLongToString(ipHeader.getDestinationIPLong()),
                        "",
                        tcpHeader.getDestinationPortInInt()
                );
            }
            else{
                logReport = new LogReport(
                        Integer.parseInt(BaseInfo.uid),
                        CallebexCore.app_flow_id,
                        vni_id,
                        CommonMethods.ipLongToString(ipHeader.getDestinationIPLong()),
                        doma,
                        tcpHeader.getDestinationPortInInt()
                );
            }

            String jsonString = JSON.toJSONString(logReport);
            synchronized (m_logLock){
                m_ipLogStr += jsonString + "^^";
            }

        }

        // The checksum is recomputed before the hand-off. The proxy gets the packet as the app
        // sent it, without the address rewrite that the direct path applies.
        CommonMethods.ComputeTCPChecksum(ipHeader, tcpHeader);
        mTcpSpeedupThroughUdpProxy.onSpeedupTCPRequestReceived(ipHeader, tcpHeader,size, vni_id);


    }


    /**
     * Sends an app TCP packet direct by turning it around in the tunnel toward the local proxy
     * server. The remote address becomes the source, LOCAL_IP the destination, and the server's
     * port the destination port. The app's source port is kept, and it is the key the reply path
     * in onIPPacketReceived uses to undo the rewrite.
     */
    private void gotoNormalTcpProxy(IPHeader ipHeader, TCPHeader tcpHeader, int size) throws IOException {
        int portKey = tcpHeader.getSourcePort();
        NatSession session = NatSessionManager.getSession(portKey);
        if (session == null || session.RemoteIP != ipHeader.getDestinationIP() || session.RemotePort != tcpHeader.getDestinationPort()) {
            session = NatSessionManager.createSession(portKey, ipHeader.getDestinationIP(), tcpHeader.getDestinationPort());
        }

        // The session is replaced under the same rule as the speedup path, so a reused source port
        // to a new remote starts a fresh session.
        session.LastNanoTime = System.nanoTime();

        session.PacketSent++;
        int tcpDataSize = ipHeader.getDataLength() - tcpHeader.getHeaderLength();
        // As on the speedup path, a payload-free second packet of a session is not forwarded.
        if (session.PacketSent == 2 && tcpDataSize == 0) {
            return;
        }
        if (session.PacketSent == 1 && tcpDataSize == 0) {
        }



        ipHeader.setSourceIP(ipHeader.getDestinationIP());
        ipHeader.setDestinationIP(LOCAL_IP);
        tcpHeader.setDestinationPort(mTcpProxyServer.Port);

        CommonMethods.ComputeTCPChecksum(ipHeader, tcpHeader);
        // The write uses the size returned by the read, not the IP total length.
        mVPNOutputStream.write(ipHeader.mData, ipHeader.mOffset, size);
        session.BytesSent += tcpDataSize;
    }


    /**
     * Receives the "StopVPN" broadcast, registered in onStartCommand. Clearing the flag ends the
     * packet loop once the current read returns, and run then disposes.
     */
    final BroadcastReceiver StopVPN = new BroadcastReceiver () {
        @Override
        public void onReceive (Context context, Intent intent) {
            ChooseAppVpnService.this.setVpnRunningStatus(false);



        }
    };


    /**
     * Log timer and its task. Both are set only by startLogTimer and cleared by stopLogTimer, and
     * a non-null timer makes startLogTimer do nothing.
     */
    Timer mLogTimer = null;
    TimerTask mLogTimerTask = null;

}
