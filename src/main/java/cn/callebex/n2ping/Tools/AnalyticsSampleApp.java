package cn.callebex.n2ping.Tools;

/**
 * Google Analytics tracker kinds, as in the Analytics sample app.
 */
public class AnalyticsSampleApp {

    public enum TrackerName {
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER,
    }
}
