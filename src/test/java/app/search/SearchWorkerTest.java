/*
 * Runs SearchWorker over the sample data with options built the way the search screen builds them,
 * and checks the result lines it reports. The setup loads the sample and wires a callback. The
 * callback loads each book when the worker reaches it and records every non-null result as
 * "reference snippet" in a list shared with the tests. Each call to search() stores fresh options
 * on the reader and empties that list before the worker runs, so each call's assertions see only
 * its own results.
 */
package app.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import app.SampleData;
import app.bible.Bible;
import app.bible.BibleReader;
import app.bible.Book;
import app.bible.SearchResult;
import app.bible.Term;
import app.caption.RetryState;
import app.output.OutputFormat;
import app.render.HtmlRenderer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchWorkerTest {

    private BibleReader reader;
    /**
     * Filled by the callback's onResult and emptied at the start of every search() call.
     */
    private final List<String> results = new ArrayList<>();
    private SearchWorker worker;

    @Before
    public void loadSample() throws Exception {
        reader = SampleData.load();
        HtmlRenderer formatter = new HtmlRenderer(reader, OutputFormat.APP);
        // As the search task does: books are loaded when the search reaches them.
        worker = new SearchWorker(new SearchCallback() {
            public void onBookStart(Bible bible, Book book) { reader.loadBook(bible, book); }
            public void onChapterStart(Bible bible, Book book, Term chapter) { }
            public void onResult(SearchResult result) {
                // Null results are dropped, so only matches reach the list the assertions compare.
                if (result != null) {
                    results.add(result.getReference().getRef() + " " + result.getSnippet());
                }
            }
            public HtmlRenderer getFormatter() { return formatter; }
        });
        // The worker reads its options from this reader, which search() updates before each run.
        worker.setApp(reader);
    }

    /**
     * The options as the search screen builds them.
     */
    private RetryState search(String words, boolean wholeWords, boolean matchAccents) {
        RetryState options = new RetryState();
        options.setQuery(words);
        // For whole words, the query sits between groups that require a start, a space or
        // punctuation on each side; for "lamp" this gives
        // "(^|\s|\p{Punct})(lamp)($|\s|\p{Punct})". Otherwise the query is just "(lamp)", which
        // also matches inside longer words.
        options.setPattern(wholeWords ? "(^|\\s|\\p{Punct})(" + words + ")($|\\s|\\p{Punct})" : "(" + words + ")");
        options.setWholeWords(wholeWords);
        options.setMatchAccents(matchAccents);
        // 66 is Pattern.CASE_INSENSITIVE (2) plus Pattern.UNICODE_CASE (64), which is why "HILL"
        // below finds "hill".
        options.setPatternFlags(66);
        // Must be set before runSearch, because the worker takes its options from the reader.
        reader.setSearchOptions(options);
        results.clear();
        worker.runSearch();
        // The options are returned so a test can read the match count the worker stored on them.
        return options;
    }

    @Test
    public void findsWordsWithTheirPlacesAndHighlights() {
        RetryState options = search("lamp", true, false);
        assertEquals(List.of("MRK.1.2 They carried bread, water and a <b><u>lamp</u></b> for the night.",
                "MRK.2.1 When evening came they lit the <b><u>lamp</u></b> and told old stories.",
                "GLO.1 <b><u>lamp</u></b> A small light that burns oil, carried at night."), results);
        // Three matches: two verses in Mark and the glossary entry.
        assertEquals(3, options.getCount());

        search("hill", true, false);
        assertEquals(List.of("MRK.1.3 By noon they reached the hills and rested under a tree on the <b><u>hill</u></b>.",
                "GLO.1 <b><u>hill</u></b> Raised ground, lower than a mountain."), results);
        // Part of a word too, in any case; headings are not searched.
        options = search("HILL", false, false);
        assertEquals(2, results.size());
        assertTrue(results.get(0).contains("the <b><u>hill</u></b>s and rested under a tree on the <b><u>hill</u></b>."));
        // Two result lines but three matches: "hills" and "hill" in MRK.1.3 plus "hill" in GLO.1,
        // so the count is per match, not per line.
        assertEquals(3, options.getCount());
    }

    @Test
    public void accentsAndCancelling() {
        search("cafe", true, false);
        assertEquals(List.of("JUD.1.2 Keep walking together and help one another on the road to the <b><u>cafe</u></b>."), results);
        search("cafe", true, true);
        // With matchAccents on, the same query finds nothing, so the match above relied on accents
        // being ignored.
        assertTrue(results.isEmpty());

        // The flag is never reset by search(), so any run after this reports nothing.
        worker.setCancelled(true);
        search("lamp", true, false);
        assertTrue(results.isEmpty());
    }
}
