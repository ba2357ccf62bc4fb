/*
 * Checks the password screen: recording a spoken password, entering a backup PIN, the checks Save
 * makes before it stores anything, and the rating request. After a valid save, the test checks the
 * activity's hand-off: it returns to OpenActivity, starts the lock service and finishes. The say
 * helper is shared with the lock tests, and like them it needs a record click first to create a
 * recogniser.
 */
package us.brarerix.barguys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SetPasswordActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);

    /** The latest speech recogniser ends speech and hears the words, as a real one sends them. */
    static void say(String words) {
        // Takes the newest recogniser, so it speaks to whichever one the last record click
        // created.
        ShadowSpeechRecognizer recogniser = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        // End of speech is fired before results, the order a real recogniser uses.
        recogniser.triggerOnEndOfSpeech();
        Bundle results = new Bundle();
        // One candidate is sent, and the tests expect exactly that text as the password.
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(words)));
        recogniser.triggerOnResults(results);
    }

    /**
     * Returns the message of the most recent alert dialog, where the activity reports its
     * problems.
     */
    private String latestMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void recordedPasswordAndPinAreSavedAndLockStarts() {
        SetPasswordActivity activity = Robolectric.setupActivity(SetPasswordActivity.class);
        ImageView rec = activity.findViewById(R.id.rec);
        // Recording switches the icon to the on drawable and shows a Recording dialog.
        rec.performClick();
        assertEquals(R.drawable.on, shadowOf(rec.getDrawable()).getCreatedFromResId());
        assertEquals("Recording", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        say("open sesame");
        assertEquals("Password: open sesame", ((TextView) activity.findViewById(R.id.ii)).getText().toString());

        ((EditText) activity.findViewById(R.id.backup)).setText("1234");
        // Save stores both strings, returns to OpenActivity, starts the lock service and finishes.
        activity.findViewById(R.id.save).performClick();
        assertEquals("open sesame", prefs.getString("password", null));
        assertEquals("1234", prefs.getString("backup", null));
        assertEquals(OpenActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(MainLockService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void missingPasswordOrPinAndRecogniserErrorsAreShown() {
        SetPasswordActivity activity = Robolectric.setupActivity(SetPasswordActivity.class);
        // Saving before any recording only shows a message and stores nothing.
        activity.findViewById(R.id.save).performClick();
        assertEquals("Please record your main password!", latestMessage());
        assertNull(prefs.getString("password", null));

        activity.findViewById(R.id.rec).performClick();
        // A no-match error puts Please try again in the label, not a password.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        assertEquals("Please try again", ((TextView) activity.findViewById(R.id.ii)).getText().toString());

        // The second record click makes a new recogniser, which say then targets.
        activity.findViewById(R.id.rec).performClick();
        say("open sesame");
        activity.findViewById(R.id.save).performClick();
        assertEquals("Please enter backup password!", latestMessage());
        assertNull(prefs.getString("backup", null));
        // With the PIN missing, the screen stays open.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void secondOpeningAsksForRatingUntilRated() {
        // No dialog on the first opening; the second opening asks for a rating, so openings are
        // counted across activities through the preferences.
        Robolectric.setupActivity(SetPasswordActivity.class);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        Robolectric.setupActivity(SetPasswordActivity.class);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Can you help?", shadowOf(ask).getTitle().toString());
        // Yes opens the store page for this package and sets r in the preferences.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals("market://details?id=us.brarerix.barguys", store.getDataString());
        assertTrue(prefs.getBoolean("r", false));

        // With r set, the third opening shows no dialog, leaving only the one rating dialog shown
        // in this test.
        Robolectric.setupActivity(SetPasswordActivity.class);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }
}
