package cn.callebex.n2ping.core.nat;

import java.util.HashMap;

/**
 * NAT table of app TCP connections, keyed by the app's source port (a short widened to int, so a
 * port above 32767 is a negative key; callers and TcpProxyServer use the same form).
 */
public class NatSessionManager {

    static final HashMap<Integer, NatSession> Sessions = new HashMap<Integer, NatSession>();

    public static NatSession getSession(int portKey) {
        synchronized (Sessions) {
            return Sessions.get(portKey);
        }
    }

    public static NatSession createSession(int portKey, int remoteIP, short remotePort) {
        NatSession session = new NatSession();
        session.LastNanoTime = System.nanoTime();
        session.RemoteIP = remoteIP;
        session.RemotePort = remotePort;
        synchronized (Sessions) {
            Sessions.put(portKey, session);
        }
        return session;
    }

    public static void clearAllSessions() {
        synchronized (Sessions) {
            Sessions.clear();
        }
    }
}
