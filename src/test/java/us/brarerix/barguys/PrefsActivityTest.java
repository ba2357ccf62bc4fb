/*
 * Drives the settings screen and reads back what Save writes to the app's preferences file. It
 * also checks which service call Save makes: stopping the lock service when the lock toggle was
 * clicked off, and starting it otherwise. Each test gets fresh preferences, so the second test
 * runs with the defaults.
 */
package us.brarerix.barguys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrefsActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);

    @Test
    public void chosenSettingsAreSavedAndLockStopped() {
        PrefsActivity activity = Robolectric.setupActivity(PrefsActivity.class);
        // Clicking a wallpaper clears its colour filter, while the others, such as the seventh,
        // keep one; the third image is saved as wallpaper 2.
        ImageView third = activity.findViewById(R.id.imageView3);
        third.performClick();
        assertNull(third.getColorFilter());
        assertNotNull(((ImageView) activity.findViewById(R.id.imageView7)).getColorFilter());
        ((Spinner) activity.findViewById(R.id.w)).setSelection(5);
        ((Spinner) activity.findViewById(R.id.e)).setSelection(1);
        // Spinner selection callbacks are posted to the main looper, so idling runs them before
        // Save reads the choices.
        shadowOf(Looper.getMainLooper()).idle();
        // Clicking this toggle turns the lock off, so Save writes running as false, stops
        // MainLockService and starts nothing.
        activity.findViewById(R.id.l).performClick();
        activity.findViewById(R.id.save).performClick();

        assertEquals(2, prefs.getInt("wallpaper", -1));
        assertEquals(5, prefs.getInt("timesize", -1));
        assertEquals(1, prefs.getInt("datesize", -1));
        assertFalse(prefs.getBoolean("running", true));
        assertEquals(MainLockService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());
        // Save then returns to OpenActivity.
        assertEquals(OpenActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void savingWithLockOnStartsTheLockService() {
        PrefsActivity activity = Robolectric.setupActivity(PrefsActivity.class);
        // Without clicking the lock toggle, Save starts the lock service.
        activity.findViewById(R.id.save).performClick();
        assertEquals(MainLockService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
