/*
 * Starts whatever activity the manifest's launcher entry names and checks that its two buttons
 * open the password screen and the settings screen, in that order.
 */
package us.brarerix.barguys;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OpenActivityTest {

    /** The README's start command: the launcher entry opens the app, which leads to both screens. */
    @Test
    public void launcherOpensAppThatLeadsToPasswordAndSettings() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Resolving the launch intent tests the manifest entry itself rather than a hard-coded
        // class.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> start = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs create, start and resume, so onCreate's listeners are in place.
        Activity open = Robolectric.buildActivity(start, launch).setup().get();

        // On Android 6 and later onCreate may already have opened the overlay-permission screen,
        // which would otherwise be read as the first started activity.
        shadowOf(app).clearNextStartedActivities();
        open.findViewById(R.id.setpass).performClick();
        assertEquals(SetPasswordActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        open.findViewById(R.id.settings).performClick();
        assertEquals(PrefsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
