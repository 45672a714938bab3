package cn.callebex.n2ping.core.util;

import android.net.VpnService;

import cn.callebex.n2ping.core.service.ChooseAppVpnService;
import cn.callebex.n2ping.core.service.HijackVpnService;
import cn.callebex.n2ping.core.tcpip.ICMPHeader;
import cn.callebex.n2ping.core.tcpip.IPHeader;
import cn.callebex.n2ping.core.tcpip.TCPHeader;
import cn.callebex.n2ping.core.tcpip.UDPHeader;

import java.net.DatagramSocket;
import java.net.Socket;

/**
 * Holds the VPN service that is running (HijackVpnService or ChooseAppVpnService) so the proxies
 * can protect their sockets and write reply packets to its tunnel.
 */
public class VpnServiceHelper {

    /** The live VPN service, or null when none is running. */
    public static VpnService sVpnService;

    /** Called from the services' constructors, before they have a Context: only stores it. */
    public static void onVpnServiceCreated(VpnService vpnService, boolean isChooseApp) {
        sVpnService = vpnService;
    }

    public static void onVpnServiceDestroy() {
        sVpnService = null;
    }

    /**
     * Keeps the socket's traffic out of the tunnel. Without a running VPN service nothing is
     * protected and false is returned.
     */
    public static boolean protect(Socket socket) {
        VpnService service = sVpnService;
        if (service == null) {
            return false;
        }
        return service.protect(socket);
    }

    public static boolean protect(DatagramSocket socket) {
        VpnService service = sVpnService;
        if (service == null) {
            return false;
        }
        return service.protect(socket);
    }

    /** Writes the packet to the live service's tunnel; dropped when no service runs. */
    public static void sendUDPPacket(IPHeader ipHeader, UDPHeader udpHeader, boolean isSpeedup) {
        VpnService service = sVpnService;
        if (service instanceof HijackVpnService) {
            ((HijackVpnService) service).sendUDPPacket(ipHeader, udpHeader, isSpeedup);
        } else if (service instanceof ChooseAppVpnService) {
            ((ChooseAppVpnService) service).sendUDPPacket(ipHeader, udpHeader, isSpeedup);
        }
    }

    public static void sendTCPPacket(IPHeader ipHeader, TCPHeader tcpHeader, boolean isSpeedup) {
        VpnService service = sVpnService;
        if (service instanceof HijackVpnService) {
            ((HijackVpnService) service).sendTCPPacket(ipHeader, tcpHeader, isSpeedup);
        } else if (service instanceof ChooseAppVpnService) {
            ((ChooseAppVpnService) service).sendTCPPacket(ipHeader, tcpHeader, isSpeedup);
        }
    }

    public static void sendICMPPacket(IPHeader ipHeader, ICMPHeader icmpHeader, boolean isSpeedup) {
        VpnService service = sVpnService;
        if (service instanceof HijackVpnService) {
            ((HijackVpnService) service).sendICMPPacket(ipHeader, icmpHeader, isSpeedup);
        } else if (service instanceof ChooseAppVpnService) {
            ((ChooseAppVpnService) service).sendICMPPacket(ipHeader, icmpHeader, isSpeedup);
        }
    }
}
