// Stand-in for com.stealthcopter.networktools.Ping (AndroidNetworkTools, older release whose onAddress
// throws UnknownHostException and whose listener has no onError), which Maven Central does not serve.
// Only the members SpeedTest calls. Each ping is a real reachability check (InetAddress.isReachable),
// run on a background thread.
package com.stealthcopter.networktools;

import com.stealthcopter.networktools.ping.PingResult;
import com.stealthcopter.networktools.ping.PingStats;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Unlike the library, which tries the system ping command before falling back to a Java
 * reachability check and treats times 0 as pinging until cancelled, this stub never runs a ping
 * command, and times 0 gives no pings and a lone onFinished.
 */
public class Ping {

    public interface PingListener {
        void onResult(PingResult pingResult);

        void onFinished(PingStats pingStats);
    }

    private final InetAddress address;
    private int timeOutMillis = 1000;
    private int times = 1;

    private Ping(InetAddress address) {
        this.address = address;
    }

    public static Ping onAddress(String address) throws UnknownHostException {
        return new Ping(InetAddress.getByName(address));
    }

    public Ping setTimeOutMillis(int timeOutMillis) {
        this.timeOutMillis = timeOutMillis;
        return this;
    }

    public Ping setTimes(int times) {
        this.times = times;
        return this;
    }

    public Ping doPing(final PingListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                long lost = 0;
                float totalMs = 0;
                for (int i = 0; i < times; i++) {
                    PingResult result = new PingResult(address);
                    long start = System.nanoTime();
                    try {
                        result.isReachable = address.isReachable(timeOutMillis);
                    } catch (java.io.IOException e) {
                        result.error = e.toString();
                    }
                    result.timeTaken = (System.nanoTime() - start) / 1e6f;
                    if (result.isReachable) {
                        totalMs += result.timeTaken;
                    } else {
                        lost++;
                    }
                    listener.onResult(result);
                }
                long received = times - lost;
                listener.onFinished(new PingStats(lost, received > 0 ? totalMs / received : 0));
            }
        }).start();
        return this;
    }
}
