/*
 * Stand-in for the tun device, which Robolectric lacks (its VpnService.Builder gives no tunnel, and the String forms
 * of addAddress/addRoute/addDnsServer fail on the Android-only InetAddress.parseNumericAddress). Used by runs and
 * tests only, registered with @Config(shadows = {ShadowTunBuilder.class, ShadowTunVpnService.class}).
 * establish() connects two UDP sockets on 127.0.0.1 and hands the service a ParcelFileDescriptor on one of them: each
 * read()/write() on it moves one whole datagram, so the service reads and writes one IPv4 packet at a time as on a
 * real tun. The run holds the other end (ShadowTunBuilder.last): it writes IPv4 packets in and reads the answers;
 * Tun.close() sends an empty datagram, which the service's read sees as end of stream.
 * The app-list calls check the package with the app's PackageManager, as the platform does.
 */
package stubs.run;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Implements(VpnService.Builder.class)
public class ShadowTunBuilder {
    /** The run's end of the latest tunnel (null until a service establishes one). */
    public static volatile Tun last;

    @RealObject
    private VpnService.Builder real;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) throws IOException {
        return real.addAddress(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) throws IOException {
        return real.addRoute(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) throws IOException {
        return real.addDnsServer(InetAddress.getByName(address));
    }

    @Implementation
    protected void verifyApp(String packageName) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) return null; // no consent
        Object config = ReflectionHelpers.getField(real, "mConfig");
        Tun tun = new Tun(ReflectionHelpers.getField(config, "allowedApplications"),
                ReflectionHelpers.getField(config, "disallowedApplications"));
        last = tun;
        return new ParcelFileDescriptor(((sun.nio.ch.SelChImpl) tun.service).getFD()) {
            @Override
            public void close() throws IOException { // the platform close reaches java.io internals
                ((android.util.CloseGuard) ReflectionHelpers.getField(this, "mGuard")).close();
                tun.service.close();
            }
        };
    }

    /** The run's end of a tunnel, and what the service configured. */
    public static class Tun {
        final DatagramChannel service, run;
        public final List<String> allowedApps, disallowedApps;

        Tun(List<String> allowed, List<String> disallowed) throws IOException {
            allowedApps = allowed == null ? new ArrayList<>() : new ArrayList<>(allowed);
            disallowedApps = disallowed == null ? new ArrayList<>() : new ArrayList<>(disallowed);
            InetAddress lo = InetAddress.getLoopbackAddress();
            service = DatagramChannel.open().bind(new InetSocketAddress(lo, 0));
            run = DatagramChannel.open().bind(new InetSocketAddress(lo, 0));
            service.connect(run.getLocalAddress()); // run stays unconnected: a connected channel sends no empty datagram
        }

        /** Writes one IPv4 packet into the tunnel, as an app on the device sends it. */
        public void write(byte[] packet) throws IOException {
            run.socket().send(new DatagramPacket(packet, packet.length, service.getLocalAddress()));
        }

        /** The next IPv4 packet the service wrote to the tunnel, or null after timeoutMs. */
        public byte[] read(int timeoutMs) throws IOException {
            byte[] buf = new byte[65536];
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            run.socket().setSoTimeout(timeoutMs);
            try {
                run.socket().receive(p);
            } catch (SocketTimeoutException e) {
                return null;
            }
            return Arrays.copyOf(buf, p.getLength());
        }

        /** Ends the tunnel as the device does: the service's next read sees end of stream. */
        public void close() throws IOException {
            run.socket().send(new DatagramPacket(new byte[0], 0, service.getLocalAddress()));
            run.close();
        }
    }
}
