/*
 * Keeps process-wide static state: update status and download URL, the current flow id, the news
 * activity, IP data, up and down limits, and lists of best entrance and exit pairs. The two add
 * methods are static synchronized, so they lock the CallebexCore class and appends from different
 * threads cannot interleave.
 */
package cn.callebex.n2ping.core.callebex;

import cn.callebex.n2ping.UI.Activity.NewsActivity;

import java.util.ArrayList;
import java.util.List;

public class CallebexCore {


    public static String app_m_new_version_download_url = "";
    public static boolean app_outdated = false;
    /**
     * Copied into every SnifferBean that EntranceExitSniffer builds for a B probe.
     */
    public static int app_flow_id = 0;
    public static NewsActivity app_news_act = null;
    public static ArrayList<IPData> app_ipList = null;

    public static OptimalEntranceExit app_optimal = null;
    public static int m_up_limit = 0;
    public static int m_down_limit = 0;

    /**
     * Both lists are filled from sniffer timer threads. Reads need the CallebexCore class lock to
     * see a consistent list.
     */
    public static List<OptimalEntranceExit> app_OptimalEntranceExit = new ArrayList<OptimalEntranceExit>();
    public static List<OptimalEntranceExit> app_dns_OptimalEntranceExit = new ArrayList<OptimalEntranceExit>();

    public static  synchronized void addOptimal(OptimalEntranceExit obj)
    {
        app_OptimalEntranceExit.add(obj);
    }

    public static  synchronized void addDnsOptimal(OptimalEntranceExit obj)
    {
        app_dns_OptimalEntranceExit.add(obj);
    }
}
