/*
 * Small static helpers: MAC and version lookups that return null or 0 instead of throwing, a
 * storage permission request, and two static references to activity screens.
 */
package cn.callebex.n2ping.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

import java.net.SocketException;

import cn.callebex.n2ping.BaseClass.BaseInfo;
import cn.callebex.n2ping.UI.Activity.ChooseAppAnimationActivity;
import cn.callebex.n2ping.UI.Activity.VPNActivity;

public class CommonUtils {

    /** The acceleration screen waiting for the VPN consent that NewsActivity asks for. */
    public static VPNActivity app_vpn_act;
    public static ChooseAppAnimationActivity app_chooseAppAnimation_act;

    private static final String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /** The wlan0 hardware address, or null when there is none. */
    public static String getMac() {
        try {
            return BaseInfo.macAddress();
        } catch (SocketException e) {
            // A SocketException from the interface lookup becomes null, so callers must handle
            // null as well as a missing address.
            return null;
        }
    }

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // 0 means the app's own package info could not be read.
            return 0;
        }
    }

    public static int getVersionCodeFromApk(Context context, String apkPath) {
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apkPath, 0);
        // getPackageArchiveInfo gives null for a missing or unparsable file, so such an archive
        // reports 0, the same value as the failure case of getVersionCode.
        return info == null ? 0 : info.versionCode;
    }

    public static void verifyStoragePermissions(Activity activity) {
        // Only the write permission is checked, but both permissions are requested together under
        // request code 1, which comes back to the activity's permission result callback.
        if (ActivityCompat.checkSelfPermission(activity, PERMISSIONS_STORAGE[1]) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE, 1);
        }
    }
}
