package cn.callebex.n2ping.core.util;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Debug log of the VPN services. When zz_log is set, saveLog appends a timestamped line to
 * core_debug.log in the app's files directory.
 */
public class CoreDebug {
    private static CoreDebug sInstance;

    public boolean zz_log = false;
    private final File mLogFile;

    private CoreDebug(Context context) {
        mLogFile = new File(context.getFilesDir(), "core_debug.log");
    }

    public static synchronized CoreDebug getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new CoreDebug(context);
        }
        return sInstance;
    }

    public synchronized void saveLog(String msg) {
        try {
            FileWriter writer = new FileWriter(mLogFile, true);
            writer.write(TimeUtil.getTimeStr() + " " + msg + "\n");
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
