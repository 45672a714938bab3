/*
 * Keeps a registry of activities so that finishAllActivity can finish every registered one at
 * once.
 */
package cn.callebex.n2ping.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class AppManager {

    private static final List<Activity> activities = new ArrayList<Activity>();

    public static void addActivity(Activity activity) {
        activities.add(activity);
    }

    public static void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    public static void finishAllActivity() {
        // The loop runs over a copy, so removeActivity calls made while activities finish cannot
        // break it.
        for (Activity activity : new ArrayList<Activity>(activities)) {
            activity.finish();
        }
        activities.clear();
    }
}
