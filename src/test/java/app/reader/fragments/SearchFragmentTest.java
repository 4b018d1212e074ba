package app.reader.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import app.TestHost;
import app.bible.SearchResult;
import app.reader.ReaderApp;
import app.reader.R;
import app.views.ReaderView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class SearchFragmentTest {

    /** A host that shows the results the search finds, as the reader's activity does. */
    public static class Host extends TestHost implements SearchTask.SearchListener,
            BaseAudioFragment.DestroyListener, BaseAudioFragment.ReloadListener {
        SearchFragment search;
        final List<String> found = new ArrayList<>();
        Integer chosen;

        public void onSearchStarted() { found.clear(); }
        public void onSearchFinished() {
            if (!((ReaderApp) getApplication()).getBibleReader().hasSections()) {
                search.showNoResults();
            }
        }
        public void onFirstResult() { }
        public void onResultFound(SearchResult result) {
            found.add(result.getReference().getRef());
            search.addResult(result);
        }
        public void onResultChosen(int index) { chosen = index; }
        public void onFragmentDestroyed(BaseAudioFragment fragment) { }
        public void onLibraryReload() { }
    }

    private Host host;
    private View root;

    @Before
    public void showSearch() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        host = Robolectric.buildActivity(Host.class).setup().get();
        host.search = new SearchFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, host.search).commitNow();
        root = host.search.getView();
    }

    private void search(String words, boolean wholeWords, boolean accents) {
        ((EditText) root.findViewById(R.id.search_text)).setText(words);
        ((CheckBox) root.findViewById(R.id.search_whole_words)).setChecked(wholeWords);
        ((CheckBox) root.findViewById(R.id.search_accents)).setChecked(accents);
        root.findViewById(R.id.search_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private TextView text(int id) {
        return root.findViewById(id);
    }

    @Test
    public void searchListsResultsHandsTheChosenOneOverAndCancels() {
        // the options shown, whole words on by default
        assertTrue(((CheckBox) root.findViewById(R.id.search_whole_words)).isChecked());
        search("hill", true, false);
        assertEquals(List.of("MRK.1.3", "GLO.1"), host.found);
        assertEquals("2 found", text(R.id.search_info_count).getText().toString());
        ReaderView results = (ReaderView) ((ViewGroup) root.findViewById(R.id.search_results_layout)).getChildAt(0);
        assertTrue(TestHost.page(results).contains("function addSearchResult"));
        String script = shadowOf(results).getLastEvaluatedJavascript();
        assertTrue(script, script.contains("<a href=\\\"R-1\\\">Word list 1</a>") && script.contains("<b><u>hill</u></b>"));
        TestHost.press(results, "file:///android_asset/R-1");
        assertEquals(Integer.valueOf(1), host.chosen);

        // back to the form: parts of words, and accents
        text(R.id.search_progress_button).performClick();
        assertEquals(0, ((ViewSwitcher) root.findViewById(R.id.search_view_switcher)).getDisplayedChild());
        search("hill", false, false);
        assertEquals(List.of("MRK.1.3", "GLO.1"), host.found);
        assertEquals("3 found", text(R.id.search_info_count).getText().toString());
        text(R.id.search_progress_button).performClick();
        search("cafe", true, false);
        assertEquals(List.of("JUD.1.2"), host.found);
        text(R.id.search_progress_button).performClick();
        search("cafe", true, true);
        assertTrue(host.found.isEmpty());
        assertEquals("Search_No_Matches_Found", text(R.id.search_progress_label).getText().toString());
        assertEquals("Search_Again_Button", text(R.id.search_progress_button).getText().toString());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletsListTheResults() {
        search("lamp", true, false);
        ListView list = root.findViewById(R.id.search_results_list);
        assertEquals(3, list.getAdapter().getCount());
        assertTrue(host.found.isEmpty());
        TextView row = (TextView) list.getAdapter().getView(1, null, list);
        assertEquals("Mark 2:1 When evening came they lit the lamp and told old stories.", row.getText().toString());
        list.performItemClick(row, 2, 2);
        assertEquals(Integer.valueOf(2), host.chosen);
    }
}
