package app.drawer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.reader.Launch;
import app.reader.MainActivity;
import app.reader.R;
import app.reader.fragments.PlaybackSpeedFragment;
import app.ui.PinEntryFragment;

/**
 * The PIN entry before the settings (the activity's showPinEntryForSettings, which nothing in the
 * app calls yet): the settings open only after the project's PIN.
 */
@RunWith(RobolectricTestRunner.class)
public class PinEntryTest {

    private static Fragment shown(MainActivity app) {
        app.getSupportFragmentManager().executePendingTransactions();
        return app.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    private static void enter(Fragment pinEntry, String pin) {
        LinearLayout page = (LinearLayout) pinEntry.requireView();
        ((EditText) page.getChildAt(1)).setText(pin);
        ((Button) page.getChildAt(2)).performClick();
    }

    @Test
    public void theSettingsOpenOnlyAfterTheRightPin() {
        AccessGateTest.project().setPin("2468");
        MainActivity app = Launch.start().get();
        app.showPinEntryForSettings();
        Fragment pinEntry = shown(app);
        assertTrue(pinEntry instanceof PinEntryFragment);
        assertTrue(app.hasTransactionPin());

        enter(pinEntry, "1357");
        assertTrue(shown(app) instanceof PinEntryFragment);

        enter(pinEntry, "2468");
        assertTrue(shown(app) instanceof PlaybackSpeedFragment);
        assertFalse(app.hasTransactionPin());
    }
}
