/*
 * Starts the lock on every broadcast it gets unless the lock's static active flag says it is
 * already up. From Android 8 it uses the foreground-service form, and before that a plain service
 * start.
 */
package us.brarerix.barguys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class ScreenReceive extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!MainLockActivity.active) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                context.startForegroundService(new Intent(context, MainLockActivity.class));
            else
                context.startService(new Intent(context, MainLockActivity.class));
        }
    }
}
