package app.drawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.caption.LockMode;
import app.reader.fragments.PlaybackSpeedFragment;
import app.ui.PinEntryFragment;

@RunWith(RobolectricTestRunner.class)
public class PinEntryTest {

    private static Fragment shown(DrawerHost host) {
        host.getSupportFragmentManager().executePendingTransactions();
        return host.getSupportFragmentManager().findFragmentById(host.getFragmentContainerId());
    }

    private static void enter(Fragment pinEntry, String pin) {
        LinearLayout page = (LinearLayout) pinEntry.requireView();
        ((EditText) page.getChildAt(1)).setText(pin);
        ((Button) page.getChildAt(2)).performClick();
    }

    @Test
    public void theSettingsOpenOnlyAfterTheRightPin() {
        DrawerHost host = DrawerHost.start(LockMode.ANY_DEVICE);
        host.project().setPin("2468");
        host.showPinEntryForSettings();
        Fragment pinEntry = shown(host);
        assertTrue(pinEntry instanceof PinEntryFragment);
        assertEquals("tr-1", host.getTransactionPin());

        enter(pinEntry, "1357");
        assertTrue(shown(host) instanceof PinEntryFragment);

        enter(pinEntry, "2468");
        assertTrue(shown(host) instanceof PlaybackSpeedFragment);
        assertFalse(host.hasTransactionPin());
    }
}
