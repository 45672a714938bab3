/*
 * Part of the tun stand-in (see ShadowTunBuilder): VpnService.protect(DatagramSocket) and protect(int) reach
 * Android-only socket internals under Robolectric. With no tunnel routing on this machine there is nothing to keep a
 * socket out of, so they answer true, as protect(Socket) already does in Robolectric's ShadowVpnService.
 */
package stubs.run;

import android.net.VpnService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

import java.net.DatagramSocket;

@Implements(VpnService.class)
public class ShadowTunVpnService extends ShadowVpnService {
    @Implementation
    protected boolean protect(DatagramSocket socket) {
        return true;
    }

    @Implementation
    protected boolean protect(int socket) {
        return true;
    }
}
