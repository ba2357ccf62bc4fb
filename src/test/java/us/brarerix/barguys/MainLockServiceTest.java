/*
 * Checks that the watcher service stays in the foreground and turns each screen-off broadcast into
 * a lock start. This happens only while the lock isn't active and only until the service is
 * destroyed. A repeated start command must not register the receiver twice, or an extra start
 * would stay queued.
 */
package us.brarerix.barguys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class MainLockServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Idling the main looper delivers the broadcast to the registered receiver; the return is null
     * when nothing was started.
     */
    private Intent screenOff() {
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void screenOffStartsTheLockOnlyWhileServiceRuns() {
        // active is static and can be left set by other code, so it is reset before the service
        // starts.
        MainLockActivity.active = false;
        ServiceController<MainLockService> service = Robolectric.buildService(MainLockService.class).create().startCommand(0, 1).startCommand(0, 2);
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification().getSmallIcon());

        // Exactly one start is queued; a second receiver would leave another start for the null
        // check that follows.
        assertEquals(MainLockActivity.class.getName(), screenOff().getComponent().getClassName());
        MainLockActivity.active = true;
        assertNull(screenOff());
        MainLockActivity.active = false;

        // After destroy, screen-off starts nothing, so the receiver has to be unregistered.
        service.destroy();
        assertNull(screenOff());
    }
}
