package app.layoutdialog;

import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.TestHost;
import app.bible.Bible;
import app.bible.BibleReader;
import app.reader.R;
import app.reader.ReaderApp;
import app.reader.fragments.BaseAudioFragment;
import app.render.LayoutMode;
import app.settings.AppSettings;
import app.settings.BookEntry;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LayoutModeDialogTest {

    /**
     * The layout screen's host, as the reader's activity is: a pane's box opens the collection
     * chooser, and the chosen collection goes back to the layout screen.
     */
    public static class Host extends TestHost implements LayoutModeDialog.LayoutModeListener,
            BaseAudioFragment.DestroyListener, BaseAudioFragment.ReloadListener {
        LayoutModeDialog dialog;
        Boolean changed;

        public void onConfirmChanged(boolean changed) {
            this.changed = changed;
        }

        public void onItemSelected(LayoutMode mode, int itemIndex, Bible collection) {
            dialog.setItem(mode, itemIndex, collection);
        }

        public void onItemPreviewed(LayoutMode mode, int itemIndex, Bible collection) {
            BookChooserDialog chooser = BookChooserDialog.newInstance(mode, itemIndex, collection);
            chooser.setBible(((ReaderApp) getApplication()).getBibleReader());
            chooser.setListener(this);
            chooser.show(getSupportFragmentManager(), "chooser");
        }

        public void onDialogDismissed() {
        }

        public void onViewerButtonClicked() {
        }

        public void onFragmentDestroyed(BaseAudioFragment fragment) {
        }

        public void onLibraryReload() {
        }
    }

    private BibleReader library;
    private AppSettings settings;
    private Host host;

    @Before
    public void setUp() {
        library = ((ReaderApp) RuntimeEnvironment.getApplication()).getBibleReader();
        settings = library.getSettings2();
        library.addBook("C02").getRemarks().addEntry("en", "Second Stories");
        settings.getLayouts().getLayout(LayoutMode.TWO_PANE).setEnabled(true);
        settings.getLayouts().getLayout(LayoutMode.VERSE_BY_VERSE).setEnabled(true);
    }

    private View open(int tab) {
        host = Robolectric.buildActivity(Host.class).setup().get();
        host.dialog = LayoutModeDialog.newInstance(library);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, host.dialog).commitNow();
        idle();
        View view = host.dialog.getView();
        ((TabLayout) view.findViewById(R.id.tabLayout)).getTabAt(tab).select();
        idle();
        return view;
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private PaneFragment pane(Class<? extends PaneFragment> type) {
        for (Fragment fragment : host.dialog.getChildFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return (PaneFragment) fragment;
            }
        }
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    /**
     * Presses the pane's box, then the collection's entry in the chooser that opens.
     */
    private void choose(Class<? extends PaneFragment> type, int paneIndex, String collectionLink, String listed) {
        TestHost.press(pane(type).getReaderView(), "I-" + paneIndex);
        host.getSupportFragmentManager().executePendingTransactions();
        BookChooserDialog chooser = (BookChooserDialog) host.getSupportFragmentManager().findFragmentByTag("chooser");
        assertTrue(TestHost.page(chooser.getReaderView()).contains(listed));
        TestHost.press(chooser.getReaderView(), collectionLink);
        host.getSupportFragmentManager().executePendingTransactions();
    }

    private List<String> savedIds(LayoutMode mode) {
        List<String> ids = new ArrayList<>();
        for (BookEntry entry : settings.getLayouts().getLayout(mode).getEntries()) {
            ids.add(entry.getBookId());
        }
        return ids;
    }

    @Test
    public void choosingLayoutAndCollections_okSavesThem_cancelKeepsTheOldOnes() {
        View view = open(1);
        choose(TwoPaneFragment.class, 0, "I-1", "Second Stories");
        choose(TwoPaneFragment.class, 1, "I-0", "Sample Stories");
        String page = TestHost.page(pane(TwoPaneFragment.class).getReaderView());
        assertTrue(page, page.indexOf("Second Stories") < page.indexOf("Sample Stories"));

        view.findViewById(R.id.cancelButton).performClick();
        assertFalse(host.changed);
        assertEquals(LayoutMode.SINGLE_PANE, settings.getLayoutMode());
        assertTrue(savedIds(LayoutMode.TWO_PANE).isEmpty());

        view.findViewById(R.id.okButton).performClick();
        assertTrue(host.changed);
        assertEquals(LayoutMode.TWO_PANE, settings.getLayoutMode());
        assertEquals(List.of("C02", "C01"), savedIds(LayoutMode.TWO_PANE));
    }

    /**
     * Past the second pane the chooser starts with an entry that empties the pane; empty panes
     * are left out of the saved layout.
     */
    @Test
    public void thirdPane_canBeEmptied_andEmptyPanesAreNotSaved() {
        View view = open(2);
        choose(VerseByVerseFragment.class, 0, "I-1", "Second Stories");
        choose(VerseByVerseFragment.class, 2, "I-1", "&mdash;");
        view.findViewById(R.id.okButton).performClick();
        assertEquals(List.of("C02", "C01"), savedIds(LayoutMode.VERSE_BY_VERSE));

        choose(VerseByVerseFragment.class, 2, "I-0", "Sample Stories");
        view.findViewById(R.id.okButton).performClick();
        assertEquals(List.of("C02"), savedIds(LayoutMode.VERSE_BY_VERSE));
    }

    @Test
    public void oneLayout_hidesTheTabs_andOkWithoutChangeReportsNone() {
        settings.getLayouts().getLayout(LayoutMode.TWO_PANE).setEnabled(false);
        settings.getLayouts().getLayout(LayoutMode.VERSE_BY_VERSE).setEnabled(false);
        View view = open(0);
        assertEquals(View.GONE, view.findViewById(R.id.tabLayout).getVisibility());
        view.findViewById(R.id.okButton).performClick();
        assertFalse(host.changed);
        assertEquals(List.of("C01"), savedIds(LayoutMode.SINGLE_PANE));
    }
}
