package cn.callebex.n2ping.BaseClass;

import android.graphics.drawable.Drawable;

/**
 * One installed app in the choose-app list.
 */
public class AppInfo {
    public String appName;
    public String packageName;
    public String versionName;
    public int versionCode;
    public Drawable appIcon;
    public boolean inBlackList;
}
