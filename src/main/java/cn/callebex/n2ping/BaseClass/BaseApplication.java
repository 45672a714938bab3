/*
 * Keeps the application context and resources in static fields so any code can reach them without
 * an instance, and caches one Google Analytics tracker per tracker name. onCreate fills the static
 * fields, so the two static getters return null until it has run. getTracker creates a tracker on
 * the first request for a name and returns the cached one after that.
 */
package cn.callebex.n2ping.BaseClass;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;

import cn.callebex.n2ping.R;
import cn.callebex.n2ping.Tools.AnalyticsSampleApp;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class BaseApplication extends Application {

    private static final String PROPERTY_ID = "UA-00000000-0";

    /**
     * getTracker and mTrackers are keyed by AnalyticsSampleApp.TrackerName, not by this enum.
     */
    public enum TrackerName {
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER,
    }

    HashMap<AnalyticsSampleApp.TrackerName, Tracker> mTrackers = new HashMap<AnalyticsSampleApp.TrackerName, Tracker>();
    static Context context_app;
    static Resources resources_app;
    @Override
    public void onCreate() {
        super.onCreate();
        context_app = this.getApplicationContext();
        resources_app = context_app.getResources();
    }

    public static synchronized BaseApplication getAppContext() {
        return (BaseApplication) context_app;
    }

    public static Resources getAppResources(){
        return resources_app;
    }

    synchronized Tracker getTracker(AnalyticsSampleApp.TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {

            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            // APP_TRACKER is built from PROPERTY_ID; GLOBAL_TRACKER and every other name use the
            // global_tracker XML configuration, so those last two branches build the same kind of
            // tracker.
            Tracker t = (trackerId == AnalyticsSampleApp.TrackerName.APP_TRACKER) ? analytics
                    .newTracker(PROPERTY_ID) : (trackerId == AnalyticsSampleApp.TrackerName.GLOBAL_TRACKER) ? analytics
                    .newTracker(R.xml.global_tracker) : analytics
                    .newTracker(R.xml.global_tracker);

            mTrackers.put(trackerId, t);
        }
        return mTrackers.get(trackerId);
    }
}
