/*
 * Opens the songs screen from the launcher's third row and checks its two tab labels. It reads the
 * rows of each tab's list straight from the adapters, and the sections of the number list. Then it
 * taps the first title row to open its song. tab() gets a page's list through the pager adapter's
 * instantiateItem. The second tab is selected and the looper idled before its list is read.
 */
package app.reader.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import app.reader.Launch;
import app.reader.MainActivity;
import app.reader.R;
import app.reader.ReaderApp;
import app.songs.SongListAdapter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The songs screen from the launcher's contents: its two tabs, the list by number with its
 * sections, and the list by title, whose rows open their song.
 */
@RunWith(RobolectricTestRunner.class)
public class SongListTest {

    /**
     * Builds a row with getView and joins its number and title with a space, so the first number
     * row reads "1 Morning Light".
     */
    private String row(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.song_number)).getText() + " " + ((TextView) row.findViewById(R.id.song_title)).getText();
    }

    /**
     * instantiateItem returns the Fragment for that page of the pager, and that fragment's root
     * view is the ListView.
     */
    private ListView tab(SongsFragment songs, int position) {
        ViewPager pager = songs.requireView().findViewById(R.id.songs_pager);
        return (ListView) ((Fragment) pager.getAdapter().instantiateItem(pager, position)).getView();
    }

    @Test
    public void songsListedByNumberWithSectionsAndByTitle() {
        MainActivity app = Launch.start().get();
        ((ListView) app.getSupportFragmentManager().findFragmentById(R.id.content).getView()).performItemClick(null, 2, 2);
        ShadowLooper.idleMainLooper();
        SongsFragment songs = (SongsFragment) app.getSupportFragmentManager().findFragmentById(R.id.content);
        TabLayout tabs = songs.requireView().findViewById(R.id.songs_tabs);
        assertEquals("By number", tabs.getTabAt(0).getText());
        assertEquals("By title", tabs.getTabAt(1).getText());

        ListView byNumber = tab(songs, 0);
        assertEquals("1 Morning Light", row(byNumber, 0));
        assertEquals("12 Last Song of the Day", row(byNumber, 11));
        SongListAdapter numbers = (SongListAdapter) byNumber.getAdapter();
        // Only "10" is a section, and it starts at position 9, the tenth row; rows 0 and 11 hold
        // songs 1 and 12, so rows before it carry no section.
        assertArrayEquals(new Object[] {"10"}, numbers.getSections());
        assertEquals(9, numbers.getPositionForSection(0));

        tabs.getTabAt(1).select();
        ShadowLooper.idleMainLooper();
        ListView byTitle = tab(songs, 1);
        // In title order "All Together" is first and belongs to song 10, while song 9 falls at row
        // 7.
        assertEquals("10 All Together", row(byTitle, 0));
        assertEquals("9 Quiet Wind", row(byTitle, 7));
        // The title list gives an empty section array, so its fast scroll has no sections.
        assertEquals(0, ((SongListAdapter) byTitle.getAdapter()).getSections().length);
        byTitle.performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        // The first title row opens song 10, and the reader's current page number equals that song
        // number.
        assertEquals(10, ((ReaderApp) app.getApplication()).getBibleReader().getCurrentPage().getNumber());
    }
}
