/*
 * Saves three notes, two highlights and a bookmark before each test, then opens the drawer's notes
 * or highlights list. Most checks read the HTML given to that list's reader view. Links in that
 * page are pressed through TestHost by a letter and an item's index in the order currently shown.
 * After sorting by reference, E-1 is the second item, Mark 1:3. The tests then check the editor
 * fragment's arguments, the shared intent, the script that hides a deleted row, the store's count
 * and the exported text file.
 */
package app.reader.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import app.TestHost;
import app.annotations.Annotation;
import app.annotations.AnnotationType;
import app.annotations.SortOrder;
import app.bible.Bible;
import app.bible.BibleReader;
import app.bible.Book;
import app.bible.LinkTarget;
import app.reader.AnnotationController;
import app.reader.Launch;
import app.reader.MainActivity;
import app.reader.R;
import app.reader.ReaderApp;
import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * The drawer's notes and highlights lists: their sort orders, and what a listed note's links do
 * (open its place, edit, share, delete) and the notes' export.
 */
@RunWith(RobolectricTestRunner.class)
public class AnnotationsFragmentTest {

    private final MainActivity host = Launch.start().get();
    private BibleReader reader;
    private AnnotationController store;

    /**
     * The book's content is loaded first when it has none yet, because the annotation is saved
     * against a page found with findPage.
     */
    private void save(AnnotationType type, String book, int chapter, String verse, long day, int color) {
        Bible bible = reader.findBook("C01");
        Book found = bible.findBook(book);
        if (!found.hasContent()) {
            reader.loadBook(bible, found);
        }
        // The id joins type, verse and day, which keeps the six saved annotations distinct.
        Annotation annotation = new Annotation(type + verse + day, type, verse, new LinkTarget("C01", book, chapter, verse));
        annotation.setText(type == AnnotationType.NOTE ? "Note on " + book + " " + verse : "");
        // Days are counted in milliseconds from the epoch; the long literal avoids int overflow,
        // since day 25 would be 2,160,000,000, above Integer.MAX_VALUE.
        annotation.setDate(new Date(day * 86400000L));
        annotation.setColor(color);
        store.save(bible, found, found.findPage(chapter), annotation);
    }

    @Before
    public void saveAnnotations() {
        reader = ((ReaderApp) host.getApplication()).getBibleReader();
        store = new AnnotationController(host, reader);
        // Dates give the default order: Jude 1:2 on day 3, Mark 1:3 on day 2, Mark 1:1 on day 1;
        // the highlights are Mark 1:2 on day 5 in red and Mark 2:1 on day 4 in green.
        save(AnnotationType.NOTE, "MRK", 1, "1", 1, 0);
        save(AnnotationType.NOTE, "JUD", 1, "2", 3, 0);
        save(AnnotationType.NOTE, "MRK", 1, "3", 2, 0);
        save(AnnotationType.HIGHLIGHT, "MRK", 2, "1", 4, 0xff00ff00);
        save(AnnotationType.HIGHLIGHT, "MRK", 1, "2", 5, 0xffff0000);
        save(AnnotationType.BOOKMARK, "MRK", 1, "2", 6, 0);
    }

    /**
     * Opens the drawer's list (201 notes, 202 highlights).
     */
    private AnnotationsFragment open(int drawerItem) {
        ((NavigationView) host.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(drawerItem, 0);
        ShadowLooper.idleMainLooper();
        return (AnnotationsFragment) shown();
    }

    private Fragment shown() {
        return host.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    private void assertOrder(AnnotationsFragment list, String... references) {
        String page = TestHost.page(list.getReaderView());
        for (int i = 1; i < references.length; i++) {
            // Each reference is matched just before "</a>", so only link text counts, and each
            // must come before the next one in the page.
            assertTrue(page, page.indexOf(references[i - 1] + "</a>") < page.indexOf(references[i] + "</a>"));
        }
    }

    @Test
    public void notesAreListedSortedOpenedEditedSharedDeletedAndExported() throws Exception {
        AnnotationsFragment notes = open(201);
        // With no sort chosen the notes are listed newest first: days 3, 2, 1.
        assertOrder(notes, "Jude 1:2", "Mark 1:3", "Mark 1:1");
        notes.setSortOrder(SortOrder.REFERENCE);
        // Sorting by reference puts Mark before Jude, so the order follows the books, not the
        // alphabet.
        assertOrder(notes, "Mark 1:1", "Mark 1:3", "Jude 1:2");
        assertTrue(TestHost.page(notes.getReaderView()).contains("Note on JUD 2"));

        TestHost.press(notes.getReaderView(), "E-1");
        ShadowLooper.idleMainLooper();
        // The note editor is shown in place of the list and gets the note's text as its "text"
        // argument.
        assertEquals("Annotation_Note", shown().getTag());
        assertEquals("Note on MRK 3", shown().requireArguments().getString("text"));
        host.onBackPressed();
        ShadowLooper.idleMainLooper();
        // Back returns the same list instance, so the reference order still holds for the link
        // indices that follow.
        assertSame(notes, shown());
        TestHost.press(notes.getReaderView(), "S-0");
        // The started intent carries the share in EXTRA_INTENT, as a chooser does; its text is the
        // reference, a newline and the note.
        Intent shared = shadowOf(host).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Mark 1:1\nNote on MRK 1", shared.getStringExtra(Intent.EXTRA_TEXT));

        TestHost.press(notes.getReaderView(), "D-0");
        // Deleting hides row 0 by script rather than reloading the page, drops the store from six
        // to five, and clears verse 1's notes on Mark's page 1.
        assertEquals("hideAnnotation(0)", shadowOf(notes.getReaderView()).getLastEvaluatedJavascript());
        assertEquals(5, store.getAnnotations().size());
        assertTrue(reader.findBook("C01").findBook("MRK").findPage(1).getAnnotations().getNotes("1").isEmpty());

        notes.exportAnnotations();
        String text = new String(Files.readAllBytes(new File(host.getCacheDir(), "annotations.txt").toPath()), "UTF-8");
        // Lines end in CRLF after two header lines; only the two remaining notes are written, in
        // the reference order the list was left in, and the highlights and bookmark are left out.
        assertEquals("Sample Reader\r\nVersion 1.0\r\nMark 1:3\tNote on MRK 3\r\nJude 1:2\tNote on JUD 2\r\n", text);
    }

    @Test
    public void aNoteIsListedAsItsTextWasWritten() {
        Bible bible = reader.findBook("C01");
        Book mark = bible.findBook("MRK");
        Annotation note = new Annotation("NOTE5", AnnotationType.NOTE, "5", new LinkTarget("C01", "MRK", 1, "5"));
        note.setText("Verses 4 & 5: <the boat>");
        store.save(bible, mark, mark.findPage(1), note);
        // &, < and > come out as entities, so the note shows as written instead of being read as
        // markup.
        assertTrue(TestHost.page(open(201).getReaderView()).contains("<div class=\"annotation-text\">Verses 4 &amp; 5: &lt;the boat&gt;</div>"));
    }

    /**
     * On a narrow phone the toolbar's Filter item stays on the bar: its popup of sort orders opens
     * under it, and Colour sorts the list.
     */
    @Test
    @Config(qualifiers = "w320dp-h640dp")
    public void highlightsSortByColour() {
        AnnotationsFragment highlights = open(202);
        // Newest first, Mark 1:2 on day 5 comes before Mark 2:1 on day 4.
        assertOrder(highlights, "Mark 1:2", "Mark 2:1");
        shadowOf(host).clickMenuItem(R.id.menu_filter);
        // The sort options are the ListView inside the latest popup window the application opened.
        ListView options = TestHost.find(shadowOf(host.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
        assertEquals("By colour", ((TextView) options.getAdapter().getView(2, null, options)).getText().toString());
        options.performItemClick(null, 2, 2);
        // Picking option 2 reverses the two, putting green Mark 2:1 before red Mark 1:2.
        assertOrder(highlights, "Mark 2:1", "Mark 1:2");
        assertEquals(61, highlights.getFragmentId());
    }

    @Test
    public void aListedPlaceOpensItsPage() {
        // In the default order index 0 is Jude 1:2; this link is a full asset URL, unlike the
        // short ones pressed in the other tests.
        TestHost.press(open(201).getReaderView(), "file:///android_asset/I-0");
        ShadowLooper.idleMainLooper();
        assertTrue(shown() instanceof AudioPlayerFragment);
        // The reader's current book and page move to Jude, chapter 1.
        assertEquals("JUD 1", reader.getCurrentBook().getBookId() + " " + reader.getCurrentPage().getNumber());
    }
}
