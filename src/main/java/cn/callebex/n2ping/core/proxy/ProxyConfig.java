package cn.callebex.n2ping.core.proxy;

import android.content.Context;

import cn.callebex.n2ping.core.nat.NatSessionManager;

/**
 * Settings of the tunnel and the proxies.
 */
public class ProxyConfig {
    public static final ProxyConfig Instance = new ProxyConfig();

    /**
     * Tunnel MTU. A packet read from the tunnel is sent to the gateway with 41 bytes of Callebex
     * header plus UDP (8) and IP (20) headers, so 1400 keeps that datagram within a 1500-byte
     * link MTU.
     */
    static final int MTU = 1400;
    /** TTL, in seconds, of the A record written into rewritten DNS answers. */
    static final int DNS_TTL = 30;

    final IPAddress m_defaultLocalIP = new IPAddress("10.8.0.2", 32);

    public static class IPAddress {
        public final String Address;
        public final int PrefixLength;

        public IPAddress(String address, int prefixLength) {
            this.Address = address;
            this.PrefixLength = prefixLength;
        }

        @Override
        public String toString() {
            return String.format("%s/%d", Address, PrefixLength);
        }
    }

    public int getMTU() {
        return MTU;
    }

    /** The tunnel's own address. */
    public IPAddress getDefaultLocalIP() {
        return m_defaultLocalIP;
    }

    public int getDnsTTL() {
        return DNS_TTL;
    }

    /**
     * IP address configured for a domain, or 0 when none is: no domain has a fixed address.
     */
    public int getSettedIP(String domain) {
        return 0;
    }

    /** A new tunnel starts with an empty NAT table. */
    public void onVpnStart(Context context) {
        NatSessionManager.clearAllSessions();
    }

    public void onVpnEnd(Context context) {
        NatSessionManager.clearAllSessions();
    }
}
