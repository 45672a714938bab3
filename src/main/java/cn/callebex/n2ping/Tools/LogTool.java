package cn.callebex.n2ping.Tools;

import android.util.Log;

/**
 * Wraps android.util.Log error output behind one switch.
 */
public class LogTool {
	/**
	 * False, so every logerror call, and with it logException, writes nothing.
	 */
	private static boolean state_open = false;
	public static void logerror(String tag, String info)
	{
		if(state_open == true) Log.e(tag, info);
	}
	public static void logerror(int tag, int info)
	{
		if(state_open == true) Log.e(String.valueOf(tag), String.valueOf(info));
	}
	public static void logerror(String tag, int info)
	{
		if(state_open == true) Log.e(tag, String.valueOf(info));
	}
	public static void logerror(String tag, double info)
	{
		if(state_open == true) Log.e(tag, String.valueOf(info));
	}
	public static void logException(String s, Exception info)
	{
        // Sends the whole stack trace as a single log message.
        logerror(s, Log.getStackTraceString(info));
	}
}
