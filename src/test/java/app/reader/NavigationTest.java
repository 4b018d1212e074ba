/*
 * Drives the main activity as a reader moves about it, and checks where each move lands by three
 * signs: the fragment in the content container, the joined toolbar title, and whether the
 * toolbar's navigation button shows the drawer icon. Each test starts from a freshly launched
 * activity. Every helper that taps, clicks or goes back then idles the main looper, so the
 * fragment changes and posted work it causes have run before the assertions read the screen. Views
 * are reached as a user reaches them: list rows by position, drawer items by menu id, and the
 * viewer's page through its ViewPager's adapter.
 */
package app.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import app.TestHost;
import app.bible.LinkTarget;
import app.reader.fragments.AnnotationsFragment;
import app.reader.fragments.AudioPlayerFragment;
import app.reader.fragments.ChapterFragment;
import app.reader.fragments.HistoryFragment;
import app.reader.fragments.SearchFragment;
import app.reader.fragments.SongsFragment;
import app.songs.PageAdapter;
import app.views.ReaderView;

/**
 * The ways about the app from its launcher, as a reader goes: the contents screen, the book and
 * chapter selectors of the title bar, the songs, search, the bookmarks list and history.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    /**
     * The activity under test, replaced by launch() before every test, so no test sees another's
     * screens.
     */
    private MainActivity app;

    @Before
    public void launch() {
        // AsyncTasks now run at once on the calling thread, so background work the app starts has
        // finished by the time start() returns or the looper is idled; without this, the
        // assertions could read pages that are not loaded yet.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = Launch.start().get();
    }

    /**
     * Runs everything queued on Robolectric's paused main looper; posted messages and fragment
     * transactions do not run until this is called.
     */
    private static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /**
     * The fragment in the R.id.content container is the screen the user sees; the tests tell
     * screens apart by its type.
     */
    private Fragment screen() {
        return app.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /**
     * Only valid while the contents screen is shown, because its root view is itself the ListView;
     * on any other screen the cast throws ClassCastException.
     */
    private ListView contents() {
        return (ListView) screen().getView();
    }

    /**
     * The row view is passed as null and the row id as the position, so the list's item-click
     * listener is reached without building a row view.
     */
    private void tap(ListView list, int position) {
        list.performItemClick(null, position, position);
        idle();
    }

    /**
     * Runs the drawer item's action by its menu id without opening the drawer. The assertions
     * after each call show what screen that id leads to.
     */
    private void drawer(int itemId) {
        NavigationView navigation = app.findViewById(R.id.nav_view);
        navigation.getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    /**
     * Goes through the activity's own back handling, so it decides whether a selector closes, a
     * contents level pops or the viewer gives way.
     */
    private void back() {
        app.onBackPressed();
        idle();
    }

    /**
     * Depth-first search of the view tree that returns the ViewPagers in child order. It does not
     * descend into a ViewPager it has found, and for a view that is neither a ViewPager nor a
     * ViewGroup it returns an empty list.
     */
    private static List<ViewPager> pagers(View view) {
        List<ViewPager> found = new ArrayList<>();
        if (view instanceof ViewPager) {
            found.add((ViewPager) view);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                found.addAll(pagers(group.getChildAt(i)));
            }
        }
        return found;
    }

    /**
     * The page in view in the book viewer's first pane.
     */
    private ChapterFragment shownPage() {
        // The first pager in tree order is taken as the first pane. This throws if the screen is
        // not the AudioPlayerFragment viewer or if it holds no pager.
        ViewPager pager = pagers(((AudioPlayerFragment) screen()).getView()).get(0);
        return ((PageAdapter) pager.getAdapter()).getCurrentFragment();
    }

    private ReaderView page() {
        // The ReaderView inside the chapter page now in view; from the viewer this is the page
        // whose HTML the tests read.
        return TestHost.find(shownPage().getView(), ReaderView.class);
    }

    private String title() {
        LinearLayout bar = app.findViewById(R.id.toolbar_title_layout);
        StringBuilder title = new StringBuilder();
        // Joins the visible children with single spaces, so a book view and a chapter view read
        // "Mark 2", and a lone visible title reads "Sample Reader". Hidden children leave no extra
        // space. Every child must be a TextView or the cast fails.
        for (int i = 0; i < bar.getChildCount(); i++) {
            TextView view = (TextView) bar.getChildAt(i);
            if (view.getVisibility() == View.VISIBLE) {
                title.append(title.length() > 0 ? " " : "").append(view.getText());
            }
        }
        return title.toString();
    }

    /**
     * The toolbar's navigation button shows the drawer's icon, or else the up arrow.
     */
    private boolean showsDrawerIcon() {
        return ((Toolbar) app.findViewById(R.id.toolbar)).getNavigationIcon() instanceof DrawerArrowDrawable;
    }

    @Test
    public void contentsGoIntoStoriesAndBackAndAnEntryOpensItsPage() {
        ListView list = contents();
        // The top level of contents has three rows, the first being "Stories".
        assertEquals(3, list.getCount());
        assertEquals("Stories", list.getAdapter().getItem(0));
        assertEquals("Sample Reader", title());
        // Row 0 goes down a level in the same ListView: two rows, the title names the level, and
        // the up arrow replaces the drawer icon.
        tap(list, 0);
        assertEquals(2, list.getCount());
        assertEquals("The walk goes on", list.getAdapter().getItem(1));
        assertEquals("Stories", title());
        assertFalse(showsDrawerIcon());
        // Back from the nested level restores the top level's rows, title and drawer icon.
        back();
        assertEquals(3, list.getCount());
        assertEquals("A short letter", list.getAdapter().getItem(1));
        assertEquals("Sample Reader", title());
        assertTrue(showsDrawerIcon());

        // Down into Stories again, and its row 1 opens a page in the book viewer rather than a
        // further level.
        tap(list, 0);
        tap(list, 1);
        assertTrue(screen() instanceof AudioPlayerFragment);
        assertTrue(TestHost.page(page()).contains("When evening came they lit the lamp and told old stories."));
        assertEquals("Mark 2", title());

        // Back returns to the level the page was opened from; the drawer's Contents to the top
        back();
        assertEquals("The walk goes on", contents().getAdapter().getItem(1));
        assertEquals("Stories", title());
        assertFalse(showsDrawerIcon());
        // The drawer item 100 jumps straight to the top level from the nested one, unlike back,
        // which pops a single level.
        drawer(100);
        assertEquals("A short letter", contents().getAdapter().getItem(1));
        assertEquals("Sample Reader", title());
        // A page opened from the top level returns there on back, with the drawer icon back.
        tap(contents(), 1);
        back();
        assertEquals("Sample Reader", title());
        assertTrue(showsDrawerIcon());
    }

    @Test
    public void theTitleBarOpensTheBookAndChapterSelectors() {
        // Top-level row 1 opens Jude 1 straight in the viewer.
        tap(contents(), 1);
        assertEquals("Jude 1", title());
        LinearLayout bar = app.findViewById(R.id.toolbar_title_layout);
        // Back closes the open selector, not the book behind it
        bar.getChildAt(1).performClick();
        idle();
        back();
        // After back, no fragment is left under the "Selector" tag, while the viewer and its title
        // stay.
        assertNull(app.getSupportFragmentManager().findFragmentByTag("Selector"));
        assertTrue(screen() instanceof AudioPlayerFragment);
        assertEquals("Jude 1", title());
        // Title child 1 opens the selector again; this time it holds a grid of books, with Mark
        // first.
        bar.getChildAt(1).performClick();
        idle();
        GridView books = (GridView) app.getSupportFragmentManager().findFragmentByTag("Selector").getView();
        assertEquals("Mark", books.getAdapter().getItem(0));
        // Choosing Mark opens its first chapter in the viewer in place of Jude 1.
        books.performItemClick(null, 0, 0);
        idle();
        assertTrue(TestHost.page(page()).contains("Early in the morning the travellers left the village by the river."));
        assertEquals("Mark 1", title());

        // Title child 2 opens the selector as a chapter grid; position 1 is the second chapter, so
        // Mark 2 is shown.
        bar.getChildAt(2).performClick();
        idle();
        GridView chapters = (GridView) app.getSupportFragmentManager().findFragmentByTag("Selector").getView();
        chapters.performItemClick(null, 1, 1);
        idle();
        assertTrue(TestHost.page(page()).contains("When evening came they lit the lamp and told old stories."));
        assertEquals("Mark 2", title());

        // Back returns to Jude's viewer at the chapter it showed
        back();
        // Back lands on the viewer as it stood before Mark was chosen, with Jude 1's text on the
        // page.
        assertEquals("Jude 1", title());
        assertTrue(TestHost.page(page()).contains("Greetings to all the friends who read this letter."));
    }

    @Test
    public void theSongsListOpensASong() {
        // Top-level row 2 opens the songs screen, whose list is the view of its first child
        // fragment.
        tap(contents(), 2);
        SongsFragment songs = (SongsFragment) screen();
        ListView list = (ListView) songs.getChildFragmentManager().getFragments().get(0).getView();
        assertEquals(12, list.getCount());
        // Position 2 is the third of the twelve songs; the test shows it opens in a page holding
        // its words.
        tap(list, 2);
        assertTrue(TestHost.page(page()).contains("We sing of river crossing,"));
    }

    /**
     * A reference followed from a popup, where the app opens references in the viewer, opens its
     * chapter as its own collection has it, though another collection is read.
     */
    @Test
    public void aReferenceOpensItsChapterInItsCollection() {
        // Into Stories and its first entry, so a Mark page is being read when the reference is
        // followed.
        tap(contents(), 0);
        tap(contents(), 0);
        ReaderApp reader = (ReaderApp) app.getApplication();
        // Settings map entry that makes references followed from a popup open in the viewer rather
        // than in a popup.
        reader.getBibleReader().getAppSettings().getSettingsMap().putString("scripture-refs-display-from-popup", "viewer");
        // The target names collection C02 and Jude 1:2, while the primary book is passed as the
        // book the reference came from. The title that follows comes from C02's naming of Jude.
        app.onScriptureReferenceSelected(reader.getBibleReader().getPrimaryBook(), new LinkTarget("C02|JUD.1.2"), 1);
        idle();
        assertEquals("Épître de Jude 1", title());
        assertTrue(TestHost.page(page()).contains("Continuez à marcher ensemble"));
    }

    @Test
    public void searchFindsAWordAndAResultOpensItsPage() {
        // Clicks the find item through the activity's options menu, which opens the search form as
        // the content screen.
        shadowOf(app).clickMenuItem(R.id.menu_find);
        idle();
        View form = ((SearchFragment) screen()).getView();
        ((EditText) form.findViewById(R.id.search_text)).setText("lamp");
        form.findViewById(R.id.search_button).performClick();
        idle();
        // Three matches for "lamp", read from the count label.
        assertEquals("3 found", ((TextView) form.findViewById(R.id.search_info_count)).getText().toString());
        // The results are drawn in a ReaderView, the first child of the results layout.
        ReaderView results = (ReaderView) ((ViewGroup) form.findViewById(R.id.search_results_layout)).getChildAt(0);
        // Presses the result link "R-1" as a tap on the results page would; the assertions show it
        // opens Mark 2 in the viewer.
        TestHost.press(results, ReaderView.BASE_URL + "R-1");
        idle();
        assertTrue(TestHost.page(page()).contains("When evening came they lit the lamp and told old stories."));
        assertEquals("Mark 2", title());
        // Once loaded, the page highlights the verse gone to (the sample's verse-highlighting) and
        // fades it to the page's background.
        ReaderView shown = page();
        // Robolectric's WebView never finishes a page by itself, so onPageFinished is called by
        // hand; the client then evaluates the highlighting script checked below.
        shadowOf(shown).getWebViewClient().onPageFinished(shown, ReaderView.BASE_URL);
        String fade = shadowOf(shown).getLastEvaluatedJavascript();
        // The script is passed as the failure message so a mismatch shows what was evaluated. Its
        // end shows the highlighting runs as a function called at once with the element id '1'.
        assertTrue(fade, fade.contains("fade(el, [255, 245, 157], [255, 255, 255], '', 3000);") && fade.endsWith("})('1')"));
    }

    @Test
    public void aBookmarkedVerseIsInTheBookmarksList() {
        tap(contents(), 1);
        // "SELECT-2" selects verse 2 of Jude 1 on the shown page, so the bookmark below applies to
        // that verse.
        TestHost.press(page(), ReaderView.BASE_URL + "SELECT-2");
        idle();
        // what the selection bar's bookmark button does (the button has no id or icon of its own
        // to be found by)
        shownPage().toggleBookmark();
        idle();
        // The drawer item 200 brings up the annotations screen, whose page should list the
        // bookmarked Jude 1:2.
        drawer(200);
        AnnotationsFragment bookmarks = (AnnotationsFragment) screen();
        assertTrue(TestHost.page(bookmarks.getReaderView()).contains("Jude 1:2"));
    }

    @Test
    public void historyListsThePagesReadAndClearingEmptiesIt() {
        // Jude 1 is read first, then, after going back, the first entry under Stories, so Mark 1
        // is the latest page read.
        tap(contents(), 1);
        back();
        tap(contents(), 0);
        tap(contents(), 0);
        // The drawer item 103 brings up the history screen.
        drawer(103);
        HistoryFragment history = (HistoryFragment) screen();
        String page = TestHost.page(history.getReaderView());
        // the latest first
        assertTrue(page, page.indexOf(">Mark 1") > 0 && page.indexOf(">Mark 1") < page.indexOf(">Jude 1"));
        // After clearing through the menu item, the history page holds no "history-item" entries.
        shadowOf(app).clickMenuItem(R.id.menu_clear_history);
        idle();
        assertFalse(TestHost.page(history.getReaderView()).contains("history-item"));
    }

    /**
     * A book opened from the contents, without a verse, is listed in the history by its chapter
     * alone (the contents pass verse 0 for "no verse").
     */
    @Test
    public void aBookOpenedFromTheContentsIsListedByItsChapter() {
        // Jude 1 opened from the contents carries no verse, so its entry is checked as ">Jude
        // 1</a>", with nothing between the chapter and the link's end.
        tap(contents(), 1);
        drawer(103);
        String page = TestHost.page(((HistoryFragment) screen()).getReaderView());
        assertTrue(page, page.contains(">Jude 1</a>"));
    }
}
