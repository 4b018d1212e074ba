package app.reader.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import app.TestHost;
import app.annotations.Annotation;
import app.bible.Bible;
import app.bible.BibleReader;
import app.bible.Book;
import app.bible.LinkTarget;
import app.bible.Term;
import app.output.OutputFormat;
import app.reader.AnnotationController;
import app.reader.ReaderApp;
import app.render.HtmlRenderer;
import app.search.NamedValue;
import app.settings.SettingItem;
import app.views.ReaderView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ReaderScreensTest {

    /** A host that opens the references the screens hand over. */
    public static class Host extends ChapterHost implements HistoryFragment.OnHistoryListener {
        LinkTarget opened;

        @Override
        public void onHistoryItemSelected(LinkTarget target) {
            opened = target;
        }

        @Override
        public void onReferenceLink(Bible bible, LinkTarget target, int position) {
            opened = target;
        }
    }

    private final Host host = Robolectric.buildActivity(Host.class).setup().get();
    private final ReaderApp app = (ReaderApp) RuntimeEnvironment.getApplication();
    private BibleReader reader;
    private Bible bible;
    private Book mark;
    private Term page;

    private <F extends Fragment> F show(F fragment) {
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    @Before
    public void openMark() {
        reader = app.getBibleReader();
        bible = reader.findBook("C01");
        mark = bible.findPage("MRK");
        reader.loadBook(bible, mark);
        page = mark.findPage(1);
    }

    @Test
    public void historyListsThePlacesReadAndHandsOverTheChosenOne() {
        reader.getMediaCacheOrCreate().add(new LinkTarget("C01", "MRK", 1, "3"));
        reader.getMediaCacheOrCreate().add(new LinkTarget("C01", "XYZ", 2));
        reader.getMediaCacheOrCreate().add(new LinkTarget("C01", "JUD", 1));
        HistoryFragment history = show(HistoryFragment.newInstance());
        // a place whose book is not in the library is dropped; the latest place comes first
        assertTrue(TestHost.page(history.getReaderView()).contains("<a href=\"I-1\">Jude 1</a></div><div class=\"history-item\"><a href=\"I-0\">Mark 1:3</a>"));
        TestHost.press(history.getReaderView(), ReaderView.BASE_URL + "I-0");
        assertEquals("C01|MRK.1.3", host.opened.getRef());
        host.opened = null;
        TestHost.press(history.getReaderView(), ReaderView.BASE_URL + "I-7");
        assertNull(host.opened);
    }

    @Test
    public void linkPopupShowsTheNoteAndHandsOverItsReference() {
        new HtmlRenderer(reader, OutputFormat.APP).renderChapter(bible, mark, page);
        app.getDocumentSession().selectBook(bible, mark);
        reader.setCurrentVerse(page);
        app.getDocumentSession().setAnnotationId("X-0");
        LinkPopupFragment popup = show(LinkPopupFragment.newInstance());
        assertTrue(TestHost.page(popup.getReaderView()).contains("<a href=\"R-0\">Jude 2</a>"));
        TestHost.press(popup.getReaderView(), ReaderView.BASE_URL + "R-0");
        assertEquals("JUD.1.2", host.opened.getRef());
        app.getDocumentSession().setAnnotationId("F-0");
        popup.loadContent();
        assertTrue(TestHost.page(popup.getReaderView()).contains("A small lamp of clay."));
    }

    @Test
    public void noteEditorMakesEditsAndDeletesANote() {
        NoteFragment created = show(NoteFragment.newNote(bible, mark, page, new NamedValue("3")));
        ((EditText) created.getView()).setText("Rest under the tree");
        created.saveNote();
        Annotation note = page.getAnnotations().getEndNotes("3").get(0);
        assertEquals("Rest under the tree", note.getText());

        NoteFragment edited = show(NoteFragment.newEditNote(note));
        EditText editor = (EditText) edited.getView();
        assertEquals("Rest under the tree", editor.getText().toString());
        editor.setText("Rest at noon");
        edited.saveNote();
        AnnotationController store = new AnnotationController(host, reader);
        store.load(bible, mark, page);
        assertEquals("Rest at noon", page.getAnnotations().getEndNotes("3").get(0).getText());

        show(NoteFragment.newEditNote(page.getAnnotations().get(0))).deleteNote();
        store.load(bible, mark, page);
        assertTrue(page.getAnnotations().isEmpty());
    }

    @Test
    public void aSavedNoteShowsWhenThePageIsDrawnAgain() {
        HtmlRenderer renderer = new HtmlRenderer(reader, OutputFormat.APP);
        assertFalse(renderer.renderChapter(bible, mark, page).contains("href=\"N-0\""));
        NoteFragment note = show(NoteFragment.newNote(bible, mark, page, new NamedValue("3")));
        ((EditText) note.getView()).setText("Rest");
        note.saveNote();
        assertTrue(renderer.renderChapter(bible, mark, page).contains("href=\"N-0\""));
    }

    @Test
    public void settingsListHidesTheAudioSpeedWhereItCannotBeSet() {
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);
        try {
            show(new PlaybackSpeedFragment());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        for (SettingItem item : reader.getSettings()) {
            assertFalse(item.getKey().equals("audio-speed"));
        }
    }
}
