package app.reader.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.TestHost;
import app.bible.BibleReader;
import app.reader.ReaderApp;

@RunWith(RobolectricTestRunner.class)
public class SelectorFragmentTest {

    /** A host that takes the book or chapter chosen. */
    public static class Host extends TestHost implements SelectorFragment.Listener, SelectorFragment.DismissListener {
        int book = -1;
        int chapter = -1;
        SelectorFragment dismissed;

        public void onBookSelected(int index) { book = index; }
        public void onChapterNumberSelected(int chapterNumber) { chapter = chapterNumber; }
        public void onSelectorDismissed(SelectorFragment fragment) { dismissed = fragment; }
    }

    private final Host host = Robolectric.buildActivity(Host.class).setup().get();

    private GridView show(SelectorFragment selector) {
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, selector).commitNow();
        return (GridView) selector.getView();
    }

    @Test
    public void aTappedBookOrChapterGoesToTheHostAndTheSelectorCloses() {
        BibleReader reader = ((ReaderApp) host.getApplication()).getBibleReader();
        reader.setCurrentChapter(reader.getPrimaryBook().getFirstPage());
        SelectorFragment books = SelectorFragment.newInstance(SelectorFragment.BOOKS);
        GridView grid = show(books);
        assertEquals(reader.getPrimaryBook().getPages().size(), grid.getCount());
        assertEquals("Mark", grid.getAdapter().getItem(0));
        grid.performItemClick(null, 1, 1);
        assertEquals(1, host.book);
        assertSame(books, host.dismissed);

        GridView chapters = show(SelectorFragment.newInstance(SelectorFragment.CHAPTERS));
        assertEquals("1", chapters.getAdapter().getItem(0));
        chapters.performItemClick(null, 1, 1);
        assertEquals(2, host.chapter);
    }
}
