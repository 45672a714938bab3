package cn.callebex.n2ping.util;

import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.facebook.FacebookSdk;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import org.xutils.DbManager;
import org.xutils.x;

import java.util.Locale;

import cn.callebex.n2ping.BaseClass.BaseApplication;
import cn.callebex.n2ping.BaseClass.BaseInfo;
import cn.callebex.n2ping.BaseClass.BaseString;

public class N2pingApplication extends BaseApplication {

    /** xUtils database holding the apps chosen for acceleration. */
    public static DbManager db;
    /** Editor of the app's own preferences (the logged-in uid). */
    public static SharedPreferences.Editor editor;

    /** Must equal the appId PayActivity puts into its PayReq. */
    static final String WX_APP_ID = "YOUR_WX_APP_ID";
    static final String QQ_APP_ID = "YOUR_QQ_APP_ID";

    @Override
    public void onCreate() {
        super.onCreate();
        BaseInfo.app_ctx = getApplicationContext();
        // Runs and tests can point the API hosts at a local test server through these properties.
        BaseString.PRE = System.getProperty("n2ping.pre", BaseString.PRE);
        BaseString.PRE_H5 = System.getProperty("n2ping.pre_h5", BaseString.PRE_H5);
        BaseInfo.TARGET_ID = System.getProperty("n2ping.alipay_target_id", BaseInfo.TARGET_ID);
        BaseInfo.SystemLanguage = systemLanguage(Locale.getDefault());
        try {
            BaseString.CLIENT_VERSION = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            BaseInfo.app_channel_name = info.metaData == null ? null : info.metaData.getString("CHANNEL");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        x.Ext.init(this);
        db = x.getDb(new DbManager.DaoConfig().setDbName("n2ping.db"));
        editor = getSharedPreferences("n2ping", MODE_PRIVATE).edit();
        FacebookSdk.sdkInitialize(this);
        BaseInfo.app_wx_api = WXAPIFactory.createWXAPI(this, WX_APP_ID, true);
        BaseInfo.app_wx_api.registerApp(WX_APP_ID);
        QQUiListener.mTencent = Tencent.createInstance(QQ_APP_ID, this);
    }

    /** "zh-CN", "zh-TW" or "en", the languages the server and the region code lists know. */
    static String systemLanguage(Locale locale) {
        if (!"zh".equals(locale.getLanguage())) {
            return "en";
        }
        String country = locale.getCountry();
        return "TW".equals(country) || "HK".equals(country) || "MO".equals(country) ? "zh-TW" : "zh-CN";
    }
}
