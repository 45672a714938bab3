/*
 * Holds the base URLs for API and H5 requests, platform labels, and a client version that starts
 * unset.
 */
package cn.callebex.n2ping.BaseClass;

public class BaseString {
    public static String PRE = "http://l3api.vendor.example/";
    public static String PRE_H5 = "http://h5.vendor.example/";

    public final static String SYSTEM = "android";
    public final static String SYSTEM_PLAT = "mobile";

    public static String CLIENT_VERSION;
}
