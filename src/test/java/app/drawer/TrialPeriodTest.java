package app.drawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

import app.caption.ExpiryType;
import app.caption.LockMode;
import app.caption.TrialPolicy;

@RunWith(RobolectricTestRunner.class)
public class TrialPeriodTest {

    private static DrawerHost startTrial(int days, boolean blocking) {
        DrawerHost host = DrawerHost.start(LockMode.ANY_DEVICE);
        TrialPolicy trial = host.getAppContext().getSettings().getColorSettings();
        trial.setType(ExpiryType.DAYS);
        trial.setDays(days);
        trial.setStopOnExpiry(blocking);
        trial.setMessage("The trial is over.");
        return host;
    }

    private static void startedDaysAgo(DrawerHost host, int days) {
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_MONTH, -days);
        host.getPreferences().edit().putString("start-date",
                new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(start.getTime())).apply();
    }

    @Test
    public void withinTheTrialTheAppGoesOnAndPastItTheExpiryMessageShows() {
        DrawerHost host = startTrial(30, true);
        host.checkTrialPeriod();
        assertNull(host.getMessageFragment());
        assertFalse(host.getPreferences().getString("start-date", "").isEmpty());

        startedDaysAgo(host, 31);
        host.checkTrialPeriod();
        host.getSupportFragmentManager().executePendingTransactions();
        AlertDialog dialog = (AlertDialog) host.getMessageFragment().getDialog();
        assertEquals("The trial is over.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(host.isFinishing());
    }

    @Test
    public void aShownExpiryOnlyStopsABlockingTrial() {
        DrawerHost host = startTrial(10, false);
        startedDaysAgo(host, 10);
        host.getAppContext().getSettings().setExpiryShown(true);
        host.checkTrialPeriod();
        assertFalse(host.isFinishing());

        host.getAppContext().getSettings().getColorSettings().setStopOnExpiry(true);
        host.checkTrialPeriod();
        assertTrue(host.isFinishing());
    }
}
