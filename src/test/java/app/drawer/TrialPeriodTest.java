/*
 * Configures a trial counted in days and moves the stored start date to check what the app does at
 * launch. Within the trial it opens and records a start date. Past it, the expiry message shows,
 * and OK or Back finishes the activity. Once the expiry has been shown, only a blocking trial
 * still closes. The trial policy is reached through getColorSettings.
 */
package app.drawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.caption.ExpiryType;
import app.caption.TrialPolicy;
import app.config.AppConfig;
import app.reader.Launch;
import app.reader.MainActivity;

/**
 * The trial period the app checks when it starts: within it the app opens, past it the expiry
 * message shows once and a blocking trial closes the app.
 */
@RunWith(RobolectricTestRunner.class)
public class TrialPeriodTest {

    private static AppConfig settings() {
        return ((AppContext) RuntimeEnvironment.getApplication()).getSettings();
    }

    /**
     * Sets a DAYS trial of the given length with its message. blocking sets stop on expiry, which
     * decides whether an expiry already shown still closes the app.
     */
    private static void trial(int days, boolean blocking) {
        TrialPolicy trial = settings().getColorSettings();
        trial.setType(ExpiryType.DAYS);
        trial.setDays(days);
        trial.setStopOnExpiry(blocking);
        trial.setMessage("The trial is over.");
    }

    /**
     * Stores today minus the given days as yyyy-MM-dd in the default shared preferences.
     * Locale.ROOT keeps the digits ASCII whatever the device locale.
     */
    private static void startedDaysAgo(int days) {
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_MONTH, -days);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("start-date",
                new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(start.getTime())).apply();
    }

    @Test
    public void withinTheTrialTheAppOpensAndPastItTheExpiryMessageCloses() {
        trial(30, true);
        MainActivity app = Launch.start().get();
        assertNull(app.getMessageFragment());
        assertNotNull(app.getSupportFragmentManager().findFragmentByTag("Contents"));
        // The first start stores a start date, and later starts measure from it.
        assertFalse(app.getPreferences().getString("start-date", "").isEmpty());

        // 31 days back against a 30-day trial is past the end, so the next start shows the expiry
        // message.
        startedDaysAgo(31);
        app = Launch.start().get();
        AlertDialog dialog = (AlertDialog) app.getMessageFragment().getDialog();
        // The activity keeps running until OK is pressed.
        assertFalse(app.isFinishing());
        assertEquals("The trial is over.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app.isFinishing());

        // Back on the message closes the app as OK does.
        settings().setExpiryShown(false);
        app = Launch.start().get();
        app.getMessageFragment().getDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(app.hasMessageDialog());
        assertTrue(app.isFinishing());
    }

    @Test
    public void aShownExpiryOnlyClosesABlockingTrial() {
        trial(10, false);
        settings().setExpiryShown(true);
        // Here 10 days back against a 10-day trial counts as expired, as the blocking start below
        // proves by finishing.
        startedDaysAgo(10);
        // A non-blocking trial whose expiry was already shown opens normally.
        assertFalse(Launch.start().get().isFinishing());

        settings().getColorSettings().setStopOnExpiry(true);
        assertTrue(Launch.start().get().isFinishing());
    }
}
