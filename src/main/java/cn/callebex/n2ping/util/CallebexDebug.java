/*
 * One lazily created instance serves all callers, and saveLog is synchronized so lines from
 * different threads are written one at a time. Each message always goes to LogTool first. The file
 * is written only once BaseInfo.app_ctx is set, so messages logged before that reach LogTool
 * alone.
 */
package cn.callebex.n2ping.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import cn.callebex.n2ping.BaseClass.BaseInfo;
import cn.callebex.n2ping.Tools.LogTool;

/** Debug trace of the sign-in flows: each line is appended with a time stamp to callebex_debug.log in the app's files. */
public class CallebexDebug {
    private static CallebexDebug instance;

    public static synchronized CallebexDebug getInstance() {
        if (instance == null) {
            instance = new CallebexDebug();
        }
        return instance;
    }

    public synchronized void saveLog(String msg) {
        LogTool.logerror("CallebexDebug", msg);
        if (BaseInfo.app_ctx == null) {
            return;
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        // Try-with-resources closes the writer even when the write fails. Append mode keeps the
        // earlier lines.
        try (FileWriter writer = new FileWriter(new File(BaseInfo.app_ctx.getFilesDir(), "callebex_debug.log"), true)) {
            writer.write(time + " " + msg + "\n");
        } catch (IOException e) {
            LogTool.logException("CallebexDebug", e);
        }
    }
}
