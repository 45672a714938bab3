// Stand-in for com.stealthcopter.networktools.ping.PingResult (not served): the outcome of one ping.
package com.stealthcopter.networktools.ping;

import java.net.InetAddress;

public class PingResult {
    public final InetAddress ia;
    public boolean isReachable;
    public String error;
    public float timeTaken;

    public PingResult(InetAddress ia) {
        this.ia = ia;
    }
}
