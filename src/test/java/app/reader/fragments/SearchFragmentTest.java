/*
 * Each test starts the app with background tasks run in place, opens the search screen from the
 * Find menu item and keeps that screen's root view. The search helper fills in the words, sets
 * both option boxes, presses search and drains the main looper. Results are read from the count
 * label, from the reader view's last evaluated script or, on tablets, from the result list's
 * adapter. The again helper returns to the input page between searches.
 */
package app.reader.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import app.bible.BibleReader;
import app.reader.Launch;
import app.reader.MainActivity;
import app.reader.R;
import app.reader.ReaderApp;
import app.views.ReaderView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The search screen's options (whole words, accents), its no-match message and the tablet's result
 * list, from the launcher's Find menu item.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchFragmentTest {

    private ActivityController<MainActivity> controller;
    private MainActivity app;
    private View root;

    @Before
    public void showSearch() {
        // Background work runs on the calling thread, so loading has finished before the activity
        // comes back and a search has data to find.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        controller = Launch.start();
        app = controller.get();
        shadowOf(app).clickMenuItem(R.id.menu_find);
        // The menu click only queues the fragment change; idling lets it run before the content
        // fragment is looked up.
        ShadowLooper.idleMainLooper();
        root = ((SearchFragment) app.getSupportFragmentManager().findFragmentById(R.id.content)).getView();
    }

    /**
     * Both boxes are set on every search so that no option carries over from the previous search
     * in the same test.
     */
    private void search(String words, boolean wholeWords, boolean accents) {
        ((EditText) root.findViewById(R.id.search_text)).setText(words);
        ((CheckBox) root.findViewById(R.id.search_whole_words)).setChecked(wholeWords);
        ((CheckBox) root.findViewById(R.id.search_accents)).setChecked(accents);
        root.findViewById(R.id.search_button).performClick();
        // Results reach the views through posted main-thread work, so the looper is drained before
        // anything is read.
        ShadowLooper.idleMainLooper();
    }

    private String text(int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Needs a finished search; pressing its button must bring the switcher back to child 0, the
     * input page.
     */
    private void again() {
        root.findViewById(R.id.search_progress_button).performClick();
        assertEquals(0, ((ViewSwitcher) root.findViewById(R.id.search_view_switcher)).getDisplayedChild());
    }

    @Test
    public void wholeWordsAndAccentsNarrowTheSearch() {
        // whole words on by default
        assertTrue(((CheckBox) root.findViewById(R.id.search_whole_words)).isChecked());
        search("hill", true, false);
        assertEquals("2 found", text(R.id.search_info_count));
        ReaderView results = (ReaderView) ((ViewGroup) root.findViewById(R.id.search_results_layout)).getChildAt(0);
        String script = shadowOf(results).getLastEvaluatedJavascript();
        // The script holds quotes escaped as \", hence the triple backslash in the Java literal;
        // the match itself is wrapped in bold and underline.
        assertTrue(script, script.contains("<a href=\\\"R-1\\\">Word list 1</a>") && script.contains("<b><u>hill</u></b>"));

        again();
        // With whole words off, "hill" also matches inside a longer word, which raises the count
        // from 2 to 3.
        search("hill", false, false);
        assertEquals("3 found", text(R.id.search_info_count));
        again();
        search("cafe", true, false);
        assertEquals("1 found", text(R.id.search_info_count));
        again();
        // With the accents box checked, the same words find nothing, so the single earlier match
        // depended on accents being ignored.
        search("cafe", true, true);
        assertEquals("No matches found", text(R.id.search_progress_label));
        assertEquals("Search again", text(R.id.search_progress_button));
    }

    /**
     * A full stop in the words is matched as it is, not as any character: "hill." finds Mark 1:3's
     * "on the hill.", not its "the hills".
     */
    @Test
    public void punctuationInTheWordsIsMatchedAsItIs() {
        search("hill.", true, false);
        assertEquals("1 found", text(R.id.search_info_count));
    }

    /**
     * The search input buttons (here "á é") type their letter into the words, also once the app
     * has gone to the background and come back more than once.
     */
    @Test
    public void anInputButtonTypesItsLetterAfterTheAppComesBack() {
        ((ReaderApp) app.getApplication()).getBibleReader().getAppSettings().setInputButtons("á é");
        // Two full trips to the background and back.
        controller.pause().stop().restart().resume();
        controller.pause().stop().restart().resume();
        // The test expects the view with id 2 to type "é", the second letter in the setting.
        root.findViewById(2).performClick();
        assertEquals("é", text(R.id.search_text));
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletsListTheResultsAndARowOpensItsPage() {
        // The sw600dp qualifier selects the tablet layout, which has the result list.
        search("lamp", true, false);
        // the search's progress (spinner, "Searching...", Cancel) ends with the first result
        assertEquals(View.GONE, root.findViewById(R.id.search_progress_panel).getVisibility());
        ListView list = root.findViewById(R.id.search_results_list);
        assertEquals(3, list.getAdapter().getCount());
        TextView row = (TextView) list.getAdapter().getView(1, null, list);
        assertEquals("Mark 2:1 When evening came they lit the lamp and told old stories.", row.getText().toString());
        // Row 1 is the Mark 2:1 result; after idling, the content should be the player fragment
        // and the reader should be on that page.
        list.performItemClick(row, 1, 1);
        ShadowLooper.idleMainLooper();
        assertTrue(app.getSupportFragmentManager().findFragmentById(R.id.content) instanceof AudioPlayerFragment);
        BibleReader reader = ((ReaderApp) app.getApplication()).getBibleReader();
        // Book id and page number are joined so that one assertion checks both.
        assertEquals("MRK 2", reader.getCurrentBook().getBookId() + " " + reader.getCurrentPage().getNumber());
    }
}
