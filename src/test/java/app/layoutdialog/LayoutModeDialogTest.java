/*
 * Drives the layout screen inside a launched app under Robolectric. Each test opens it from the
 * drawer, picks collections for panes through the chooser dialog, then presses OK or Cancel. It
 * then checks which fragment fills the content area and what AppSettings holds. Each UI action is
 * followed by idling the main looper, so that posted fragment transactions have run before the
 * next lookup.
 */
package app.layoutdialog;

import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.TestHost;
import app.reader.Launch;
import app.reader.MainActivity;
import app.reader.R;
import app.reader.ReaderApp;
import app.render.LayoutMode;
import app.settings.AppSettings;
import app.settings.BookEntry;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The layout screen's rules, in the app (two panes chosen and confirmed are LayoutsTest's): OK
 * without a change and cancel go back to the page as it was and save nothing; past the second
 * pane a pane can be emptied and empty panes are not saved; with one layout the tabs are hidden.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutModeDialogTest {

    /**
     * Left only for AudioFilesTest, which adds a layout screen to it for its audio look-up
     * (MainActivity can take its place there, then this goes).
     */

    private AppSettings settings;
    private MainActivity app;

    @Before
    public void setUp() {
        // These are the same settings object the app reads, so values written here before launch
        // reach the screens, and saved layouts can be read back after OK.
        settings = ((ReaderApp) RuntimeEnvironment.getApplication()).getBibleReader().getAppSettings();
    }

    private Fragment shown() {
        return app.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    private static void idle() {
        // Fragment commits and view clicks post work to the main looper, and nothing is shown
        // until it runs.
        ShadowLooper.idleMainLooper();
    }

    private void openLayoutScreen() {
        ((NavigationView) app.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(102, 0);
        idle();
    }

    /**
     * Opens the letter from the contents, then the layout screen from the drawer at the tab.
     */
    private void openOnTheLetter(int tab) {
        // Item 1 of the contents is the letter, so the layout screen opens over a book viewer
        // rather than over the contents.
        app = Launch.start().get();
        ((ListView) shown().getView()).performItemClick(null, 1, 1);
        idle();
        openLayoutScreen();
        ((TabLayout) shown().getView().findViewById(R.id.tabLayout)).getTabAt(tab).select();
        idle();
    }

    /**
     * Searches the layout screen's child fragments for the pane type of the selected tab and fails
     * the test with an AssertionError if that tab's fragment was not created.
     */
    private PaneFragment pane(Class<? extends PaneFragment> type) {
        for (Fragment fragment : shown().getChildFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return (PaneFragment) fragment;
            }
        }
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    /**
     * Presses the pane's box, then the collection's entry in the chooser that opens.
     */
    private void choose(PaneFragment pane, int paneIndex, String collectionLink, String listed) {
        // A pane's box is the link "I-" plus its index, so pane 2 is pressed through "I-2".
        TestHost.press(pane.getReaderView(), "I-" + paneIndex);
        idle();
        BookChooserDialog chooser = (BookChooserDialog) app.getSupportFragmentManager().findFragmentByTag("Layout_Selector");
        // Checks that the chooser lists the expected label before the link is pressed, so a wrong
        // list fails here and not at the final assertions.
        assertTrue(TestHost.page(chooser.getReaderView()).contains(listed));
        TestHost.press(chooser.getReaderView(), collectionLink);
        idle();
    }

    private void press(int button) {
        shown().getView().findViewById(button).performClick();
        idle();
    }

    private List<String> savedIds(LayoutMode mode) {
        List<String> ids = new ArrayList<>();
        // Reads what was saved to settings, not what the screen shows, so a chosen but cancelled
        // layout leaves this list empty.
        for (BookEntry entry : settings.getLayouts().getLayout(mode).getEntries()) {
            ids.add(entry.getBookId());
        }
        return ids;
    }

    @Test
    public void okWithoutAChangeAndCancelLeaveThePageAsItWas() {
        openOnTheLetter(0);
        // The same fragment instance must still be shown after OK, which proves that an unchanged
        // layout does not replace the viewer.
        Fragment viewer = shown();
        openLayoutScreen();
        press(R.id.okButton);
        assertSame(viewer, shown());

        openLayoutScreen();
        ((TabLayout) shown().getView().findViewById(R.id.tabLayout)).getTabAt(1).select();
        idle();
        PaneFragment pane = pane(TwoPaneFragment.class);
        choose(pane, 0, "I-1", "Lettre courte");
        choose(pane, 1, "I-0", "Sample Stories");
        String page = TestHost.page(pane.getReaderView());
        // The first pane's collection must come before the second's in the preview, which shows
        // the panes keep the order they were chosen in.
        assertTrue(page, page.indexOf("Lettre courte") < page.indexOf("Sample Stories"));
        press(R.id.cancelButton);
        assertSame(viewer, shown());
        assertEquals(LayoutMode.SINGLE_PANE, settings.getLayoutMode());
        // Cancel must leave both the mode and the two-pane entries untouched, even though two
        // collections were chosen.
        assertTrue(savedIds(LayoutMode.TWO_PANE).isEmpty());
    }

    /**
     * Past the second pane the chooser starts with an entry that empties the pane; empty panes
     * are left out of the saved layout.
     */
    @Test
    public void thirdPaneCanBeEmptiedAndEmptyPanesAreNotSaved() {
        openOnTheLetter(2);
        choose(pane(VerseByVerseFragment.class), 0, "I-1", "Lettre courte");
        // The third pane first gets a collection; the listed check only confirms that its chooser
        // offers the dash entry.
        choose(pane(VerseByVerseFragment.class), 2, "I-1", "&mdash;");
        // Choosing again makes the third pane empty, so only the first pane's collection is saved
        // and the unset second pane is dropped as well.
        choose(pane(VerseByVerseFragment.class), 2, "I-0", "Sample Stories");
        press(R.id.okButton);
        assertEquals(LayoutMode.VERSE_BY_VERSE, settings.getLayoutMode());
        assertEquals(List.of("C02"), savedIds(LayoutMode.VERSE_BY_VERSE));
    }

    /**
     * The first launch can open on the layout screen; with one layout it has no tabs, and OK goes
     * on to the contents.
     */
    @Test
    public void oneLayoutAtTheFirstLaunchHidesTheTabsAndOkGoesOnToTheContents() {
        // Disabling the other two layouts leaves only the single-pane one, which is the case where
        // the tabs are hidden.
        settings.getLayouts().getLayout(LayoutMode.TWO_PANE).setEnabled(false);
        settings.getLayouts().getLayout(LayoutMode.VERSE_BY_VERSE).setEnabled(false);
        // With this flag set, the launch opens on the layout screen instead of the contents.
        settings.getSettingsMap().putString("layout-config-first-launch", "true");
        app = Launch.start().get();
        assertEquals(View.GONE, shown().getView().findViewById(R.id.tabLayout).getVisibility());
        press(R.id.okButton);
        assertEquals("Contents", shown().getTag());
        // OK saves the single pane's default collection even though nothing was chosen.
        assertEquals(List.of("C01"), savedIds(LayoutMode.SINGLE_PANE));
    }
}
