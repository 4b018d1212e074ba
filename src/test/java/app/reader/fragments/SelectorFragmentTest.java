/*
 * Opens a book from the launcher list, opens the book selector through the title bar, and checks
 * that the selector's grid has one entry per book of the primary collection, with "Songs" third.
 * Tapping that entry must replace the content with the song list and remove the selector. Each
 * click is followed by idling the main looper, so fragment transactions commit before they are
 * looked up.
 */
package app.reader.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.reader.Launch;
import app.reader.MainActivity;
import app.reader.R;
import app.reader.ReaderApp;

/**
 * The title bar's book selector lists every book of the collection; a tapped song book opens its
 * song list, and the selector closes.
 */
@RunWith(RobolectricTestRunner.class)
public class SelectorFragmentTest {

    @Test
    public void aTappedSongBookOpensItsSongListAndTheSelectorCloses() {
        MainActivity app = Launch.start().get();
        ((ListView) app.getSupportFragmentManager().findFragmentById(R.id.content).getView()).performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();
        ((LinearLayout) app.findViewById(R.id.toolbar_title_layout)).getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();
        // The selector is added by tag rather than into the content container, and its root view
        // is the GridView itself.
        GridView books = (GridView) app.getSupportFragmentManager().findFragmentByTag("Selector").getView();
        assertEquals(((ReaderApp) app.getApplication()).getBibleReader().getPrimaryBook().getBooks().size(), books.getCount());
        assertEquals("Songs", books.getAdapter().getItem(2));

        books.performItemClick(null, 2, 2);
        ShadowLooper.idleMainLooper();
        assertTrue(app.getSupportFragmentManager().findFragmentById(R.id.content) instanceof SongsFragment);
        // A null lookup by tag proves that the selector fragment was removed and not just hidden.
        assertNull(app.getSupportFragmentManager().findFragmentByTag("Selector"));
    }
}
