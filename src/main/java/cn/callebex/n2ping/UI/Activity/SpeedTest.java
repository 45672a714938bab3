/*
 * Measures round-trip delay and loss to the current entrance node by sending one UDP probe per run
 * and timing the matching reply. runnable_udp runs on a single-thread scheduler, writes the delay
 * (or -1 for a loss) into the shared field aPartDealy, and posts what=1 to handle1. On the main
 * thread, handle1 updates the live delay, a quality image, a loss percentage per 5 probes and the
 * running totals. The button toggles m_isTest: starting schedules the probes, and stopping shuts
 * the schedulers down, builds a fresh one for the next start, and shows min, max, average and
 * overall loss before resetting the totals. A second path measures with the Ping library against
 * the ip extra and reports through pingListener and handle.
 */
package cn.callebex.n2ping.UI.Activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.callebex.n2ping.BaseClass.BaseActivity;
import cn.callebex.n2ping.BaseClass.BaseInfo;
import cn.callebex.n2ping.R;
import cn.callebex.n2ping.core.callebex.CallebexCore;
import cn.callebex.n2ping.core.callebex.CallebexPacket;
import cn.callebex.n2ping.core.tcpip.CommonMethods;
import cn.callebex.n2ping.core.tcpip.IPHeader;
import cn.callebex.n2ping.core.tcpip.UDPHeader;
import cn.callebex.n2ping.core.util.VpnServiceHelper;

import com.alibaba.fastjson.JSONObject;
import com.stealthcopter.networktools.Ping;
import com.stealthcopter.networktools.ping.PingResult;
import com.stealthcopter.networktools.ping.PingStats;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class SpeedTest extends BaseActivity {

    /**
     * Built once by runnable and then reused for every later run, including runs of later
     * SpeedTest instances, since the field is static.
     */
    static Ping ping = null;

    ImageView iv_quality;
    TextView tv_delay;
    TextView tv_packet_lose_probability;
    Button bt_start_test;
    ImageView iv_delay_question;
    LinearLayout ll_finally_data;
    TextView tv_total_packet, tv_min_delay, tv_max_delay, tv_average_delay, tv_total_lost_probability;

    /**
     * Comes from the ip intent extra and is read only by the Ping path in runnable.
     */
    String m_ipAddress = "";

    /**
     * True while probes are running; handle1 ignores results while it is false.
     */
    Boolean m_isTest = false;

    /**
     * Written in pingListener and read in handle for the Ping path.
     */
    int m_delay = 0;
    long m_packets_lost = 0;

    /**
     * Executor for the Ping path; stopTest and onDestroy shut it down.
     */
    ScheduledExecutorService scheduledExecutorService = Executors.newScheduledThreadPool(1);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_speed_test);
        m_ipAddress = getIntent().getStringExtra("ip");
        initView();

        //开始测试按钮监听器
        bt_start_test.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!m_isTest) {
                    start_UDP_test();
                    // This is set after scheduling, yet the first result never sees it unset.
                    // handle1 runs on this same main thread, so it handles the message only after
                    // this click handler returns.
                    m_isTest = true;
                    ll_finally_data.setVisibility(View.GONE);
                    bt_start_test.setText("停止检测");
                } else {
                    stopTest();
                    // A shut-down executor rejects new tasks, so the next start needs a fresh one.
                    scheduledExecutorService1 = Executors.newScheduledThreadPool(1);
                    m_isTest = false;
                    bt_start_test.setText("开始检测");
                    //最后显示的信息
                    if (total_packet != 0) {
                        tv_total_packet.setText(String.valueOf(total_packet));
                        // Example: 10 probes, 2 lost and total_delay 800 give 8 received, an
                        // average of 100 ms and a loss of 2*100/10 = 20%. Integer division
                        // truncates, so 1 lost of 3 shows 33%.
                        int received_packets = total_packet - total_lost_num;
                        average_delay = received_packets > 0 ? total_delay / received_packets : 0;
                        tv_min_delay.setText(String.valueOf(min_delay) + "ms");
                        tv_max_delay.setText(String.valueOf(max_delay) + "ms");
                        tv_average_delay.setText(String.valueOf(average_delay) + "ms");
                        tv_total_lost_probability.setText(String.valueOf(total_lost_num * 100 / total_packet) + "%");

                        // Resetting min_delay to the 9999 sentinel lets the first received delay
                        // of the next run become the minimum.
                        min_delay = 9999;
                        max_delay = 0;
                        average_delay = 0;
                        total_packet = 0;
                        total_delay = 0;
                        total_lost_num = 0;
                    }
                    ll_finally_data.setVisibility(View.VISIBLE);
                }
            }
        });

        //延时问号监听器
        iv_delay_question.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent_question = new Intent(SpeedTest.this, BrowserActivity.class);
                intent_question.putExtra("url", BaseInfo.speed_test_link);
                startActivity(intent_question);
            }
        });
    }

    //停止检测
    void stopTest() {
        // shutdown() stops further scheduled runs, but a probe already waiting (up to 2 s) still
        // finishes. Its result reaches handle1 after m_isTest is cleared, and handle1 drops it.
        if (scheduledExecutorService != null) {
            scheduledExecutorService.shutdown();
        }
        if (scheduledExecutorService1 != null) {
            scheduledExecutorService1.shutdown();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Shutting down both schedulers stops new probes once the activity is gone; a probe
        // already in progress still finishes.
        if (scheduledExecutorService != null) {
            scheduledExecutorService.shutdown();
        }
        if (scheduledExecutorService1 != null) {
            scheduledExecutorService1.shutdown();
        }
    }

    void initView() {
        iv_quality = (ImageView) findViewById(R.id.iv_quality);
        tv_delay = (TextView) findViewById(R.id.tv_delay);
        tv_packet_lose_probability = (TextView) findViewById(R.id.tv_packet_lose_probability);
        bt_start_test = (Button) findViewById(R.id.bt_start_test);
        iv_delay_question = (ImageView) findViewById(R.id.iv_delay_question);
        ll_finally_data = (LinearLayout) findViewById(R.id.ll_finally_data);
        ll_finally_data.setVisibility(View.GONE);

        //最后显示的信息
        tv_total_packet = (TextView) findViewById(R.id.tv_total_packet);
        tv_min_delay = (TextView) findViewById(R.id.tv_min_delay);
        tv_max_delay = (TextView) findViewById(R.id.tv_max_delay);
        tv_average_delay = (TextView) findViewById(R.id.tv_average_delay);
        tv_total_lost_probability = (TextView) findViewById(R.id.tv_total_lost_probability);

    }


    private Handler handle = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 1://1是成功返回的结果
                    // A zero average is shown as 9999, the same high value used for a lost UDP
                    // probe.
                    if (m_delay == 0) {
                        m_delay = 9999;
                    }
                    tv_delay.setText(String.valueOf(m_delay));
                    Drawable drawable;
                    // Below speed_test_range_part1 shows quality_03, above speed_test_range_part2
                    // shows quality_01, and anything else shows quality_02. handle1 uses the same
                    // mapping.
                    if (m_delay < BaseInfo.speed_test_range_part1) {
                        drawable = getResources().getDrawable(R.mipmap.quality_03);
                    } else if (m_delay > BaseInfo.speed_test_range_part2) {
                        drawable = getResources().getDrawable(R.mipmap.quality_01);
                    } else {
                        drawable = getResources().getDrawable(R.mipmap.quality_02);
                    }
                    iv_quality.setImageDrawable(drawable);
                    //每次结束后进行一次丢包率的统计
                    long res = 4;
                    long packet_lose_probability = m_packets_lost * 100 / res;
                    tv_packet_lose_probability.setText(String.valueOf(packet_lose_probability));
                    break;
            }
        }
    };

    Ping.PingListener pingListener = new Ping.PingListener() {
        @Override
        public void onResult(PingResult pingResult) {
        }

        @Override
        public void onFinished(PingStats pingStats) {
            // The average is divided by 100 and truncated to an int, so an average of 250 becomes
            // 2.
            float l = pingStats.getAverageTimeTaken() / 100;
            m_delay = (int) l;
            long packets_fail = pingStats.getPacketsLost();
            m_packets_lost = packets_fail;
            // The result goes through the main-thread handler because view updates must run there.
            Message message = new Message();
            message.what = 1;
            handle.sendMessage(message);
        }
    };

    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            System.gc();
            if (ping == null) {
                try {
                    ping = Ping.onAddress(m_ipAddress).setTimeOutMillis(1000).setTimes(4);
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                }
            }
            // doPing gets pingListener, whose onFinished posts the summary to handle; the per-ping
            // onResult does nothing.
            ping.doPing(pingListener);
        }
    };

    long average_delay = 0;
    long lost_packets_num = 0;     // 5次ping中丢失几个
    /**
     * Delay of the latest UDP probe in ms, or -1 for a loss. runnable_udp writes it on the
     * scheduler thread and handle1 reads it.
     */
    long aPartDealy = 0;
    /**
     * Counts results within the current window of 5 probes.
     */
    long ping_times = 0;
    long total_delay = 0;
    /**
     * Sentinel start values, 9999 for min and 0 for max, so the first received delay replaces
     * both.
     */
    long min_delay = 9999;
    long max_delay = 0;
    /**
     * Counts every handled result, lost ones included; total_lost_num counts only losses.
     */
    int total_packet = 0;
    int total_lost_num = 0;


    /**
     * Runs runnable_udp. It is replaced after each stop because shutdown is final.
     */
    ScheduledExecutorService scheduledExecutorService1 = Executors.newScheduledThreadPool(1);

    //UDP send maxtime 2 seconds
    private Handler handle1 = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 1://1是一次探测的结果（-1表示丢包）
                    if (!m_isTest) {
                        break;
                    }
                    total_packet += 1;//总包数
                    ping_times += 1;//5次测试的标示
                    // A loss counts toward both loss totals and is shown as 9999, but adds nothing
                    // to total_delay, max_delay or min_delay. The average shown at stop therefore
                    // covers received probes only.
                    if (aPartDealy == -1) {
                        total_lost_num += 1;     //总丢包数
                        lost_packets_num += 1; //一个周期的丢包数
                        aPartDealy = 9999;  //丢包取大值
                    } else {
                        total_delay += aPartDealy;
                        if (aPartDealy > max_delay) {
                            max_delay = aPartDealy;
                        }
                        if (aPartDealy < min_delay) {
                            min_delay = aPartDealy;
                        }
                    }
                    tv_delay.setText(String.valueOf(aPartDealy));
                    Drawable drawable;
                    if (aPartDealy < BaseInfo.speed_test_range_part1) {
                        drawable = getResources().getDrawable(R.mipmap.quality_03);
                    } else if (aPartDealy > BaseInfo.speed_test_range_part2) {
                        drawable = getResources().getDrawable(R.mipmap.quality_01);
                    } else {
                        drawable = getResources().getDrawable(R.mipmap.quality_02);
                    }
                    iv_quality.setImageDrawable(drawable);
                    //每次结束后进行一次丢包率的统计
                    if (ping_times == 5) {
                        tv_packet_lose_probability.setText(String.valueOf(lost_packets_num * 20));
                        lost_packets_num = 0;
                        ping_times = 0;
                    }
                    break;
            }
        }
    };

    //开始测试 每隔1秒给ip发起一次探测----采用UDP包
    void start_UDP_test() {
        // With a fixed delay, each run starts 1 s after the previous one ends, so a probe that
        // waits out the 2 s read timeout spaces runs about 3 s apart. The first run starts at
        // once.
        scheduledExecutorService1.scheduleWithFixedDelay(runnable_udp, 0, 1, TimeUnit.SECONDS);
    }

    Runnable runnable_udp = new Runnable() {
        @Override
        public void run() {
            // The entrance address is read again on every run, so a node change takes effect from
            // the next probe.
            String ip = CallebexCore.app_optimal.getEntranceIP();
            int port = CallebexCore.app_optimal.getEntrancePort();
            DatagramSocket tempClientSocket = null;
            try {
                // Port 0 takes any free local port. A new socket is made for each probe and closed
                // in finally.
                tempClientSocket = new DatagramSocket(0);
            } catch (SocketException e) {
                e.printStackTrace();
                // No socket, no probe: this run ends here and the next starts 1 s later.
                return;
            }
            // 2000 -- Read timeout
            try {
                tempClientSocket.setSoTimeout(2000);
            } catch (SocketException e) {
                e.printStackTrace();
            }
            InetSocketAddress inetSocketAddress = new InetSocketAddress(CommonMethods.ipIntToInet4Address(CommonMethods.ipStringToInt(ip)), port);
            //发送节点切换验证
            CallebexPacket lonpacket = new CallebexPacket();
            // Type 100 is the request; only a type 101 reply with code 0 counts as an answer.
            // tLength is the data length plus 8, and it is also how many bytes of the 1000-byte
            // buffer are sent.
            lonpacket.Header.type = 100;
            lonpacket.data = "{\"token\":\"wwwyyy\"}";
            lonpacket.Header.tLength = 8 + lonpacket.data.length();
            ByteBuffer bufSend = ByteBuffer.allocate(1000);
            lonpacket.toBytes(bufSend);
            bufSend.limit(lonpacket.Header.tLength);
            DatagramPacket datagramPacket = new DatagramPacket(bufSend.array(), 0, lonpacket.Header.tLength);
            datagramPacket.setSocketAddress(inetSocketAddress);
            // Timing starts before the send, so the delay includes the send call and the parsing
            // of the reply.
            long send_time = System.currentTimeMillis();
            try {
                // The socket is passed to protect before sending only when the VPN service exists.
                if (VpnServiceHelper.sVpnService != null && !VpnServiceHelper.protect(tempClientSocket)) {
                }
                tempClientSocket.send(datagramPacket);
            } catch (IOException ex) {
                // A failed send is only printed. The receive below still waits, and its timeout
                // reports the probe as lost.
                ex.printStackTrace(System.err);
            }
            try {
                // The reply is received at offset 28 of the buffer, after the spaces laid out for
                // the IP header at 0 and the UDP header at 20. ip_buffer is a slice starting at
                // that offset, so its position 0 is the first reply byte.
                byte[] RECEIVE_BUFFER = new byte[2000];
                IPHeader ip_header = new IPHeader(RECEIVE_BUFFER, 0);
                ip_header.Default();
                UDPHeader udp_header = new UDPHeader(RECEIVE_BUFFER, 20);
                ByteBuffer ip_buffer = ByteBuffer.wrap(RECEIVE_BUFFER);
                ip_buffer.position(28);
                ip_buffer = ip_buffer.slice();
                DatagramPacket dp = new DatagramPacket(RECEIVE_BUFFER, 28, RECEIVE_BUFFER.length - 28);
                dp.setLength(RECEIVE_BUFFER.length - 28);
                // Blocks until a reply arrives or the read timeout expires. A timeout, like any
                // other failure here, falls to the outer catch and counts as a loss.
                tempClientSocket.receive(dp);
                int udp_lenth = dp.getLength();
                ip_buffer.clear();
                // Bounding the slice to the received length keeps fromBytes to this reply only.
                ip_buffer.limit(dp.getLength());
                //当返回的数据不正常时，会出现异常，在这里捕获异常，并跳过处理
                try {
                    CallebexPacket packet = CallebexPacket.fromBytes(ip_buffer);
                    // A null packet, another type or a non-zero code sends no message, so that run
                    // counts neither as received nor as lost.
                    if (packet != null) {
                        int type = packet.Header.type;
                        if (type == 101) {
                            JSONObject jObj = JSONObject.parseObject(packet.data);
                            int result = jObj.getIntValue("code");
                            if (result == 0) {
                                //切换节点的控制信令交换完成
                                long recieve_time = System.currentTimeMillis();
                                // Example: sent at 1000 ms and answered at 1120 ms gives 120. The
                                // value travels in the shared field, not in the Message, so
                                // handle1 reads whatever the field holds when it runs.
                                aPartDealy = recieve_time - send_time;
                                Log.d("SpeedTest","****"+String.valueOf(aPartDealy));
                                Message message = new Message();
                                message.what=1;
                                handle1.sendMessage(message);
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace(System.err);
                    // A reply that fails to parse is reported as a loss.
                    aPartDealy = -1;
                    Log.d("SpeedTest","****"+String.valueOf(aPartDealy));
                    Message message = new Message();
                    message.what=1;
                    handle1.sendMessage(message);
                }
            } catch (Exception e) {
                aPartDealy = -1;
                Log.d("SpeedTest","****"+String.valueOf(aPartDealy));
                Message message = new Message();
                message.what=1;
                handle1.sendMessage(message);
            } finally {
                // Runs for every outcome once the socket exists, releasing the local port before
                // the next run.
                tempClientSocket.close();
            }
        }
    };
}
