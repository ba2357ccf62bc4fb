/*
 * Runs the overlay lock service under Robolectric. Each test starts from saved settings and a
 * started lock, then checks the overlay's clock, date and wallpaper, unlocking by voice or backup
 * PIN, the kill extra, and ringing calls. The tests share the static active flag, the preferences
 * file and the app shadow's queues of started services and activities; each getNext call consumes
 * one queue entry.
 */
package us.brarerix.barguys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MainLockActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<MainLockActivity> lock;

    @Before
    public void lockWithSettings() {
        // commit rather than apply writes the settings before the service's onCreate reads them.
        // Sizes 5 and 1 are expected to give 55 and 10 pixel text, and wallpaper 3 the drawable
        // five.
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit()
                .putInt("wallpaper", 3).putInt("timesize", 5).putInt("datesize", 1)
                .putString("password", "open sesame").putString("backup", "1234").putBoolean("calls", true).commit();
        // Aligns the simulated clock with real time so the hour and date the service formats match
        // those formatted in the assertions.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // Arguments are start flags 0 and start id 1.
        lock = Robolectric.buildService(MainLockActivity.class).create().startCommand(0, 1);
    }

    /**
     * Views the service has added to the window manager; an empty list means the overlay was
     * removed.
     */
    private List<View> overlays() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    /**
     * Views are looked up inside the service's overlay root, since there is no activity window.
     */
    private <T extends View> T view(int id) {
        return lock.get().mRootLayout.findViewById(id);
    }

    /**
     * Unlocking must remove the overlay, clear the flag, restart MainLockService so screen-off
     * keeps locking, open the home screen and stop the lock service itself.
     */
    private void assertUnlocked() {
        assertTrue(overlays().isEmpty());
        assertFalse(MainLockActivity.active);
        assertEquals(MainLockService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(shadowOf(lock.get()).isStoppedBySelf());
    }

    /**
     * The record click creates the speech recogniser that say then feeds, so the click must come
     * first.
     */
    private void say(String words) {
        view(R.id.reccc).performClick();
        SetPasswordActivityTest.say(words);
    }

    @Test
    public void overlayShowsTimeDateAndWallpaperWithKeyguardOff() {
        assertEquals(Arrays.asList(lock.get().mRootLayout), overlays());
        assertTrue(MainLockActivity.active);
        assertEquals(new SimpleDateFormat("HH:mm").format(new Date()), ((TextView) view(R.id.hour)).getText().toString());
        assertEquals(55f, ((TextView) view(R.id.hour)).getTextSize(), 0.01);
        assertEquals(new SimpleDateFormat("d MMMM yyyy", Locale.ENGLISH).format(new Date()), ((TextView) view(R.id.day)).getText().toString());
        assertEquals(10f, ((TextView) view(R.id.day)).getTextSize(), 0.01);
        assertEquals(R.drawable.five, shadowOf(view(R.id.back).getBackground()).getCreatedFromResId());
        assertNotNull(shadowOf(lock.get()).getLastForegroundNotification().getSmallIcon());
        // A repeated start command must not add a second overlay.
        lock.get().onStartCommand(null, 0, 2);
        assertEquals(Arrays.asList(lock.get().mRootLayout), overlays());

        KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        // The system keyguard stays disabled while the overlay is up and comes back after the kill
        // extra.
        assertFalse(shadowOf(keyguard.newKeyguardLock("IN")).isEnabled());
        // The kill extra ends the lock without any password.
        lock.get().onStartCommand(new Intent().putExtra("kill", 1), 0, 3);
        assertTrue(shadowOf(keyguard.newKeyguardLock("IN")).isEnabled());
        assertTrue(overlays().isEmpty());
        assertFalse(MainLockActivity.active);
        assertTrue(shadowOf(lock.get()).isStoppedBySelf());
    }

    @Test
    public void spokenPasswordUnlocksAndOtherWordsDoNot() {
        // The phrase contains the password but isn't equal to it, so only an exact match unlocks.
        say("open sesame please");
        assertEquals("Wrong password!", ShadowToast.getTextOfLatestToast());
        assertEquals(1, overlays().size());
        say("open sesame");
        assertUnlocked();
    }

    @Test
    public void backupPinUnlocksAndWrongPinClears() {
        // The backup-password button toggles the PIN pad between visible and invisible.
        View pad = view(R.id.layback);
        view(R.id.backuppasss).performClick();
        assertEquals(View.VISIBLE, pad.getVisibility());
        view(R.id.backuppasss).performClick();
        assertEquals(View.INVISIBLE, pad.getVisibility());

        // A wrong PIN (just "9") shows Wrong!, empties the typed digits and leaves the overlay in
        // place.
        view(R.id.nine).performClick();
        view(R.id.ok).performClick();
        assertEquals("Wrong!", ShadowToast.getTextOfLatestToast());
        assertEquals("", ((TextView) view(R.id.shown)).getText().toString());
        assertEquals(1, overlays().size());

        for (int key : new int[]{R.id.t1, R.id.t2, R.id.t3, R.id.t4}) view(key).performClick();
        assertEquals("1234", ((TextView) view(R.id.shown)).getText().toString());
        view(R.id.ok).performClick();
        assertEquals("Correct!", ShadowToast.getTextOfLatestToast());
        assertUnlocked();
    }

    @Test
    public void ringingCallLiftsTheLockUntilTheLockIsDestroyed() {
        // The extra start before the call checks that only one call listener is registered: a
        // second one would launch home again, and the null check below would fail.
        lock.get().onStartCommand(null, 0, 2);
        ShadowTelephonyManager telephony = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertUnlocked();
        assertNull(shadowOf(app).getNextStartedActivity());

        // After destroy, ringing starts nothing, so the listener must be removed in onDestroy.
        lock.destroy();
        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE);
        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
