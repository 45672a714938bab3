package cn.callebex.n2ping.util;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.util.List;

/** Tells whether an app (QQ, TIM, WeChat...) is installed on the device. */
public class CheackAppInstalled {
    public static boolean isApplicationAvilible(Context context, String packageName) {
        List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(0);
        if (packages != null) {
            for (PackageInfo info : packages) {
                if (info.packageName.equals(packageName)) {
                    return true;
                }
            }
        }
        return false;
    }
}
