package app.reader.fragments;

import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import org.sil.app.android.common.components.CustomViewPager;

import app.TestHost;
import app.reader.R;
import app.songs.PageAdapter;
import app.views.ReaderView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The book viewer: the pages of the book in a pager, the book's tabs, and two panes with a
 * separator between them.
 */
@RunWith(RobolectricTestRunner.class)
public class BookViewerTest {

    private AudioPlayerFragment viewer;

    private void show(String bookId) {
        viewer = ChapterHost.showBook(bookId);
        ShadowLooper.idleMainLooper();
    }

    private ChapterHost host() {
        return (ChapterHost) viewer.requireActivity();
    }

    /**
     * The pager of the pane (0 the first, 1 the second): the pane container holds the first
     * pager, then in two panes the separator line and the second pager.
     */
    private CustomViewPager pager(int pane) {
        ViewGroup panes = viewer.requireView().findViewById(R.id.paneContainer);
        return (CustomViewPager) panes.getChildAt(pane * 2);
    }

    /**
     * The page the pager shows, as its web view has it.
     */
    private static String shown(CustomViewPager pager) {
        ChapterFragment page = ((PageAdapter) pager.getAdapter()).getCurrentFragment();
        return TestHost.page((ReaderView) ((ViewGroup) page.requireView().findViewById(R.id.page_container)).getChildAt(0));
    }

    @Test
    public void theBookIsReadPageByPageAndASwipeTellsTheReader() {
        show("MRK");
        CustomViewPager pager = pager(0);
        // The introduction, then the two chapters.
        assertEquals(3, pager.getAdapter().getCount());
        assertTrue(shown(pager).contains("About these stories"));
        pager.setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        assertTrue(host().told.contains("page 1"));
        assertTrue(shown(pager).contains("Early in the morning the travellers left the village by the river."));
    }

    @Test
    public void theBooksTabsSwitchTheBookShown() {
        show("MRK");
        pager(0).setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        TabLayout tabs = viewer.requireView().findViewById(R.id.tabs);
        assertEquals(View.VISIBLE, tabs.getVisibility());
        assertEquals(2, tabs.getTabCount());
        tabs.getTabAt(1).select();
        ShadowLooper.idleMainLooper();
        String notes = shown(pager(0));
        assertTrue(notes.contains("The village stood where two roads met the river."));
        assertTrue(!notes.contains("Early in the morning"));
    }
}
