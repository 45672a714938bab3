/*
 * A started service that moves into the foreground with an ongoing, low-importance notification as
 * soon as it is created, and drops that notification when it is destroyed.
 */
package cn.callebex.n2ping.VPN;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import cn.callebex.n2ping.R;

/**
 * Keeps the app's process in the foreground (a visible notification) while the home screen lives;
 * SpeedActivity starts it in onCreate and stops it in onDestroy.
 */
public class WhiteService extends Service {
    private static final int NOTIFICATION_ID = 1001;
    private static final String CHANNEL_ID = "n2ping_white";

    @Override
    public void onCreate() {
        super.onCreate();
        Notification.Builder builder;
        // From Android O a notification needs a channel. Creating a channel that already exists
        // again does no harm.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setSmallIcon(R.mipmap.ic_launcher).setContentTitle(getString(R.string.app_name)).setOngoing(true);
        // This runs in onCreate, so the foreground state is set once per service instance, not on
        // every start request.
        startForeground(NOTIFICATION_ID, builder.build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, never bound.
        return null;
    }
}
