package cn.callebex.n2ping.Tools;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Counts ticks of a 1 ms timer between onStart and onStop and returns the count.
 */
public class GetDelayTool {
	private volatile int delay = 0;
	private Timer timer = new Timer();
	private TimerTask task = new TimerTask() {
		@Override
		public void run() {
			delay = delay + 1;
		}
	};
	public synchronized void onStart()
	{
		// A cancelled Timer or an already scheduled task cannot be scheduled again, so a second
		// onStart throws IllegalStateException.
		timer.schedule(task, 0, 1);
	}
	public synchronized int onStop()
	{
		task.cancel();
		timer.cancel();
		return delay;
	}
}
