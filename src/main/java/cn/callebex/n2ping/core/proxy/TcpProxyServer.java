package cn.callebex.n2ping.core.proxy;

import cn.callebex.n2ping.core.nat.NatSession;
import cn.callebex.n2ping.core.nat.NatSessionManager;
import cn.callebex.n2ping.core.tcpip.CommonMethods;
import cn.callebex.n2ping.core.util.VpnServiceHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashSet;

/**
 * Local TCP server for direct connections. The VPN service rewrites an app's TCP packets so they
 * arrive here from the remote address with the app's source port; that port is the NatSession
 * key. Each accepted connection is relayed to the session's real remote address over a socket
 * protected from the tunnel.
 */
public class TcpProxyServer implements Runnable {

    public boolean Stopped;
    /** The listening port, as a short like TCPHeader's port getters (negative above 32767). */
    public short Port;

    private ServerSocket mServerSocket;
    private Thread mServerThread;
    private final HashSet<Socket> mSockets = new HashSet<Socket>();

    public TcpProxyServer(int port) throws IOException {
        mServerSocket = new ServerSocket();
        mServerSocket.setReuseAddress(true);
        mServerSocket.bind(new InetSocketAddress(port));
        this.Port = (short) mServerSocket.getLocalPort();
    }

    public void start() {
        mServerThread = new Thread(this, "TcpProxyServerThread");
        mServerThread.start();
    }

    public void stop() {
        this.Stopped = true;
        try {
            if (mServerSocket != null) {
                mServerSocket.close();
                mServerSocket = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        synchronized (mSockets) {
            for (Socket s : mSockets) {
                closeQuietly(s);
            }
            mSockets.clear();
        }
    }

    @Override
    public void run() {
        try {
            while (!Stopped) {
                final Socket localSocket = mServerSocket.accept();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        onAccepted(localSocket);
                    }
                }, "TcpProxyConnection").start();
            }
        } catch (Exception e) {
            if (!Stopped) {
                e.printStackTrace();
            }
        } finally {
            this.stop();
        }
    }

    void onAccepted(Socket localSocket) {
        track(localSocket);
        short portKey = (short) localSocket.getPort();
        NatSession session = NatSessionManager.getSession(portKey);
        if (session == null) {
            release(localSocket);
            return;
        }
        Socket remoteSocket = new Socket();
        track(remoteSocket);
        try {
            // The connection to the real server must not go back into the tunnel.
            if (VpnServiceHelper.sVpnService != null && !VpnServiceHelper.protect(remoteSocket)) {
                throw new IOException("VPN protect socket failed.");
            }
            remoteSocket.connect(new InetSocketAddress(CommonMethods.ipIntToInet4Address(session.RemoteIP),
                    session.RemotePort & 0xFFFF), 10000);
        } catch (IOException e) {
            e.printStackTrace();
            release(localSocket);
            release(remoteSocket);
            return;
        }
        final Socket client = localSocket;
        final Socket remote = remoteSocket;
        new Thread(new Runnable() {
            @Override
            public void run() {
                relay(remote, client);
            }
        }, "TcpProxyRelay").start();
        relay(client, remote);
    }

    /**
     * Copies from one socket to the other until end of stream, then half-closes the other side.
     * An error closes both; so does the end of the second direction.
     */
    private void relay(Socket from, Socket to) {
        byte[] buffer = new byte[8192];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                out.flush();
            }
            to.shutdownOutput();
            if (from.isOutputShutdown()) {
                release(from);
                release(to);
            }
        } catch (IOException e) {
            release(from);
            release(to);
        }
    }

    private void track(Socket s) {
        synchronized (mSockets) {
            mSockets.add(s);
        }
    }

    private void release(Socket s) {
        synchronized (mSockets) {
            mSockets.remove(s);
        }
        closeQuietly(s);
    }

    private static void closeQuietly(Socket s) {
        try {
            s.close();
        } catch (IOException e) {
        }
    }
}
