/*
 * An empty subclass that adds nothing to android.os.Handler.
 */
package cn.callebex.n2ping.Thread;

import android.os.Handler;

public class MHandler extends Handler {
}
