package cn.callebex.n2ping.core.nat;

/**
 * One app TCP connection, keyed in NatSessionManager by the app's source port: where it really
 * goes and what has been sent so far.
 */
public class NatSession {
    public int RemoteIP;
    public short RemotePort;
    /** Host name from the first request (HTTP Host or TLS server name), or null. */
    public String RemoteHost;
    public long BytesSent;
    public int PacketSent;
    public long LastNanoTime;
}
