/*
 * Reports whether the active network in ConnectivityManager is connected.
 */
package cn.callebex.n2ping.Tools;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetWorkTool {

    /** True when the device has a connected network. */
    public static boolean isNetworkConnected(Context context) {
        // A null context, a missing service or no active network all give false instead of an
        // exception.
        if (context != null) {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
            if (info != null) {
                return info.isConnected();
            }
        }
        return false;
    }
}
