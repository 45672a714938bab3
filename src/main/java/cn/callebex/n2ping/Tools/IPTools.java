/*
 * Scans the name of every installed package and reports true on the first one equal to
 * com.tencent.mm, or false if none matches.
 */
package cn.callebex.n2ping.Tools;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.util.List;

public class IPTools {

    public static class AppTool {

        /**
         * 是否安装了微信
         */
        public static boolean isWeixinAvilible(Context context) {
            // Flag 0 asks only for basic package info, which is enough because only the package
            // name is compared.
            List<PackageInfo> infos = context.getPackageManager().getInstalledPackages(0);
            for (PackageInfo info : infos) {
                if ("com.tencent.mm".equals(info.packageName)) {
                    return true;
                }
            }
            return false;
        }
    }
}
