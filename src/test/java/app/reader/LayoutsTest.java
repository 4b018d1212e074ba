/*
 * Drives the layout screen from a launched app and checks the viewer it builds. Views are
 * collected by type through a depth-first walk of the view tree. Links in ReaderView pages are
 * pressed through the shadow WebViewClient, and a pager's text is the joined HTML last loaded into
 * each of its ReaderViews. Each test opens a tab, chooses collections for its boxes, presses OK
 * and reads the resulting pagers.
 */
package app.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import app.TestHost;
import app.layoutdialog.BookChooserDialog;
import app.layoutdialog.LayoutModeDialog;
import app.views.ReaderView;

/**
 * The layout screen, opened from the drawer while a book is read, turns the viewer into two panes,
 * each showing the page of its collection, or into one page of three collections verse by verse.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    private MainActivity app;

    private Fragment shown() {
        return app.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /**
     * A pre-order walk: a view is added before its children, so the list keeps the order of the
     * view tree, which the tests index into.
     */
    private static <V> void collect(View view, Class<V> type, List<V> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }

    private static void press(ReaderView view, String link) {
        // Calls the page's WebViewClient as a click on the link would, with the link prefixed by
        // the reader's base URL.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, ReaderView.BASE_URL + link);
        ShadowLooper.idleMainLooper();
    }

    private static String pageOf(ViewPager pager) {
        List<ReaderView> pages = new ArrayList<>();
        collect(pager, ReaderView.class, pages);
        StringBuilder html = new StringBuilder();
        for (ReaderView page : pages) {
            // Only the last HTML loaded into each page is read, so text an earlier load showed
            // does not count.
            html.append(shadowOf(page).getLastLoadDataWithBaseURL().data);
        }
        return html.toString();
    }

    /**
     * Opens the letter from the contents, then the layout screen from the drawer at the tab: the
     * previews of its tabs.
     */
    private List<ReaderView> openLayoutTab(int tab) {
        app = Launch.start().get();
        ((ListView) shown().getView()).performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();
        ((NavigationView) app.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(102, 0);
        ShadowLooper.idleMainLooper();
        ((TabLayout) layoutScreen().getView().findViewById(R.id.tabLayout)).getTabAt(tab).select();
        ShadowLooper.idleMainLooper();
        List<ReaderView> previews = new ArrayList<>();
        // The previews come in view-tree order, one per tab page created by the pager.
        collect(layoutScreen().getView(), ReaderView.class, previews);
        return previews;
    }

    private LayoutModeDialog layoutScreen() {
        // Found by tag rather than by the content container, because the layout screen is a
        // dialog.
        return (LayoutModeDialog) app.getSupportFragmentManager().findFragmentByTag("Layout");
    }

    /**
     * A tap on the pane's box, then on the entry of the list of collections.
     */
    private void choose(ReaderView preview, String box, String entry) {
        press(preview, box);
        // The chooser dialog is looked up again after each box press, since every press opens a
        // new one.
        press(((BookChooserDialog) app.getSupportFragmentManager().findFragmentByTag("Layout_Selector")).getReaderView(), entry);
    }

    /**
     * The screen's OK: the viewer's pagers.
     */
    private List<ViewPager> confirm() {
        layoutScreen().getView().findViewById(R.id.okButton).performClick();
        ShadowLooper.idleMainLooper();
        List<ViewPager> pagers = new ArrayList<>();
        collect(shown().getView(), ViewPager.class, pagers);
        return pagers;
    }

    /**
     * The pane boxes are labelled with their collections (a dash for none), and the one-pane tab
     * marks the collection its layout shows.
     */
    @Test
    public void twoPanesShowTheLetterOfEachCollection() {
        // previews: the single pane tab's page, then the two pane tab's page (its pane boxes I-0, I-1)
        List<ReaderView> previews = openLayoutTab(1);
        // The single-pane preview marks its collection as selected, and the two-pane preview
        // labels an unset box with a dash.
        assertTrue(TestHost.page(previews.get(0)).contains("<div class=\"item selected\"><a href=\"I-0\">Sample Stories</a></div>"));
        assertTrue(TestHost.page(previews.get(1)).contains("<div class=\"pane\"><a href=\"I-1\">&mdash;</a></div>"));
        // The first box gets the second collection and the second box the first, so the two panes
        // swap the default order.
        choose(previews.get(1), "I-0", "I-1");
        choose(previews.get(1), "I-1", "I-0");
        assertTrue(TestHost.page(previews.get(1)).contains("<div class=\"pane\"><a href=\"I-1\">Sample Stories</a></div>"));

        List<ViewPager> pagers = confirm();
        assertEquals(2, pagers.size());
        // The first pager shows the French letter and the second the English one, matching the
        // swapped choices.
        assertTrue(pageOf(pagers.get(0)).contains("Salutations à tous les amis"));
        assertTrue(pageOf(pagers.get(1)).contains("Greetings to all the friends"));
    }

    /**
     * Three collections verse by verse: each verse of the first is followed by the same verse of
     * the other two.
     */
    @Test
    public void threeCollectionsInterleaveVerseByVerse() {
        // The third preview is the verse-by-verse tab's page, which holds its pane boxes.
        ReaderView boxes = openLayoutTab(2).get(2);
        choose(boxes, "I-0", "I-0");
        choose(boxes, "I-1", "I-1");
        // the third box's list starts with the entry that empties it
        choose(boxes, "I-2", "I-3");
        List<ViewPager> pagers = confirm();
        assertEquals(1, pagers.size());
        String page = pageOf(pagers.get(0));
        // Positions of the first two verses in each collection's language, in the order the verses
        // must appear.
        int[] verses = {page.indexOf("Greetings to all"), page.indexOf("Salutations à tous"), page.indexOf("Saludos a todos"),
                page.indexOf("Keep walking together"), page.indexOf("Continuez à marcher"), page.indexOf("Sigan caminando")};
        for (int i = 1; i < verses.length; i++) {
            // Each position must be found (not -1) and come before the next, so verse one of every
            // collection precedes verse two of any collection.
            assertTrue(verses[i - 1] >= 0 && verses[i - 1] < verses[i]);
        }
    }
}
