/*
 * Sets a project PIN and opens drawer item 400. Checks that a PinEntryFragment stands in front of
 * the settings until the right PIN is typed. enter is shared with AdminTest. It types into the
 * page's second child and clicks its third, so it depends on the order of the PIN page's views.
 */
package app.drawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.reader.Launch;
import app.reader.MainActivity;
import app.reader.R;
import app.reader.fragments.PlaybackSpeedFragment;
import app.ui.PinEntryFragment;

/**
 * The PIN entry before the settings from the drawer: with a PIN in the project, the settings open
 * only after it.
 */
@RunWith(RobolectricTestRunner.class)
public class PinEntryTest {

    /**
     * Fragment commits are deferred, so pending transactions are run before the content frame is
     * read.
     */
    private static Fragment shown(MainActivity app) {
        app.getSupportFragmentManager().executePendingTransactions();
        return app.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    static void enter(Fragment pinEntry, String pin) {
        LinearLayout page = (LinearLayout) pinEntry.requireView();
        ((EditText) page.getChildAt(1)).setText(pin);
        ((Button) page.getChildAt(2)).performClick();
    }

    @Test
    public void theSettingsOpenOnlyAfterTheRightPin() {
        AccessGateTest.project().setPin("2468");
        MainActivity app = Launch.start().get();
        app.onNavigationItemSelected(((NavigationView) app.findViewById(R.id.nav_view)).getMenu().findItem(400));
        Fragment pinEntry = shown(app);
        assertTrue(pinEntry instanceof PinEntryFragment);
        // hasTransactionPin is true while the PIN page waits, and it turns false once the right
        // PIN is entered.
        assertTrue(app.hasTransactionPin());

        // An empty entry and a wrong number each keep the PIN page and set the Wrong PIN error on
        // the field.
        for (String wrong : new String[] {"", "1357"}) {
            enter(pinEntry, wrong);
            assertTrue(shown(app) instanceof PinEntryFragment);
            assertEquals("Wrong PIN", ((EditText) ((LinearLayout) pinEntry.requireView()).getChildAt(1)).getError().toString());
        }

        enter(pinEntry, "2468");
        // The right PIN replaces the page with PlaybackSpeedFragment, with current fragment id 3.
        assertTrue(shown(app) instanceof PlaybackSpeedFragment);
        assertEquals(3, app.getCurrentFragmentId());
        assertFalse(app.hasTransactionPin());
    }
}
