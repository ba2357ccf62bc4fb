/*
 * Keeps a foreground service running that listens for screen-on and screen-off broadcasts through
 * a ScreenReceive receiver. Each start command unregisters the previous receiver, ignoring errors,
 * before registering a new one, so only one stays registered; onDestroy unregisters it. On Android
 * O and later it posts a fixed notification once per instance, and on older versions the private
 * startForeground reads the "notifications" preference and goes foreground only when it is true.
 */
package us.brarerix.barguys;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

public class MainLockService extends Service {

    /**
     * Null before the first start command, so the first unregister throws and is caught.
     */
    private BroadcastReceiver mReceiver;
    private SharedPreferences prefs;
    /**
     * Set only on the O+ path; below O, the legacy branch runs on every create and start command.
     */
    boolean foreground=false;

    @Override
    public void onCreate() {
        super.onCreate();
        if(!foreground) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                startMyOwnForeground();
            else
                startForeground();
        }
    }

    private void startMyOwnForeground(){
        foreground=true;
        String NOTIFICATION_CHANNEL_ID = "my_channel_01";
        String channelName = "Working in background";
        NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
        Notification notification = notificationBuilder.setContentTitle(channelName)
                .setContentText("OK").setSmallIcon(R.drawable.ic_launcher).build();
        startForeground(1, notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(!foreground) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                startMyOwnForeground();
            else
                startForeground();
        }

        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        try {
            unregisterReceiver(mReceiver);
        }catch (Exception e){}
        mReceiver = new ScreenReceive();
        registerReceiver(mReceiver, filter);

        // After a sticky restart, onStartCommand runs again and registers a fresh receiver.
        return START_STICKY; }

    /**
     * Uses notification id 9999 with an ongoing notification that opens OpenActivity;
     * FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0.
     */
    private void startForeground() {
        prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        // The preference defaults to true, so the service goes foreground unless notifications
        // were turned off.
        if(prefs.getBoolean("notifications",true)) {
            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, new Intent(getApplicationContext(), OpenActivity.class), PendingIntent.FLAG_CANCEL_CURRENT);
            startForeground(9999, new NotificationCompat.Builder(this)
                    .setContentTitle(getResources().getString(R.string.app_name))
                    .setTicker(getResources().getString(R.string.app_name))
                    .setContentText("Running").setSmallIcon(R.drawable.ic_launcher)
                    .setContentIntent(pendingIntent).setOngoing(true).build());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            unregisterReceiver(mReceiver);
        }catch (Exception e){}
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Used only in case of bound services.
        return null;
    }
}
