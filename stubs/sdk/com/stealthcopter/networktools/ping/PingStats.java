// Stand-in for com.stealthcopter.networktools.ping.PingStats (not served): totals of a ping run.
package com.stealthcopter.networktools.ping;

/**
 * Lacks the library's ping count and min/max times.
 */
public class PingStats {
    private final long packetsLost;
    private final float averageTimeTaken;

    public PingStats(long packetsLost, float averageTimeTaken) {
        this.packetsLost = packetsLost;
        this.averageTimeTaken = averageTimeTaken;
    }

    public float getAverageTimeTaken() {
        return averageTimeTaken;
    }

    public long getPacketsLost() {
        return packetsLost;
    }
}
