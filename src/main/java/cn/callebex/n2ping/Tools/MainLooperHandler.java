/*
 * Gives one lazily created Handler bound to the main looper.
 */
package cn.callebex.n2ping.Tools;

import android.os.Handler;
import android.os.Looper;

public class MainLooperHandler extends Handler {

	/**
	 * The JVM initializes this holder once, on the first instance() call, so the handler is built
	 * only when first needed.
	 */
	private static class HandlerInstanceHolder {
		static MainLooperHandler instance = new MainLooperHandler(Looper.getMainLooper());
	}
	public static MainLooperHandler instance()
	{
		return HandlerInstanceHolder.instance;
	}
	protected MainLooperHandler(Looper looper) {
		super(looper);
	}	
}
