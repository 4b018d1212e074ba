package app.reader.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import app.TestHost;
import app.bible.BibleReader;
import app.bible.SearchEntry;
import app.reader.R;
import app.reader.ReaderApp;
import app.songs.SongListAdapter;
import app.songs.SongListPagerAdapter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SongListTest {

    /** A host that opens the song chosen. */
    public static class Host extends TestHost implements SongListFragment.Listener,
            BaseAudioFragment.DestroyListener, BaseAudioFragment.ReloadListener {
        SearchEntry chosen;

        public void onChapterItemSelected(SearchEntry item) { chosen = item; }
        public void onFragmentDestroyed(BaseAudioFragment fragment) { }
        public void onLibraryReload() { }
    }

    private final Host host = Robolectric.buildActivity(Host.class).setup().get();

    private ListView show(Fragment fragment) {
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return (ListView) fragment.getView();
    }

    private String row(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.song_number)).getText() + " " + ((TextView) row.findViewById(R.id.song_title)).getText();
    }

    @Test
    public void songsListedByNumberAndByTitleWithSections() {
        BibleReader reader = ((ReaderApp) host.getApplication()).getBibleReader();
        SongListPagerAdapter pages = new SongListPagerAdapter(host.getSupportFragmentManager());
        pages.setSource(reader);
        pages.setConfig(reader.findBook("C01").findPage("SNG"));
        assertEquals("By number", pages.getPageTitle(0));
        assertEquals("By title", pages.getPageTitle(1));

        ListView byNumber = show(pages.getItem(0));
        assertEquals(12, byNumber.getCount());
        assertEquals("1 Morning Light", row(byNumber, 0));
        assertEquals("12 Last Song of the Day", row(byNumber, 11));
        SongListAdapter numbers = (SongListAdapter) byNumber.getAdapter();
        assertArrayEquals(new Object[] {"10"}, numbers.getSections());
        assertEquals(9, numbers.getPositionForSection(0));
        byNumber.performItemClick(null, 2, 2);
        assertEquals(3, host.chosen.getPage());

        ListView byTitle = show(pages.getItem(1));
        assertEquals("10 All Together", row(byTitle, 0));
        assertEquals("9 Quiet Wind", row(byTitle, 7));
        assertEquals(0, ((SongListAdapter) byTitle.getAdapter()).getSections().length);
        byTitle.performItemClick(null, 0, 0);
        assertEquals(10, host.chosen.getPage());
    }

    @Test
    public void theSongsScreenShowsTheBookInTwoTabs() {
        SongsFragment songs = SongsFragment.newInstance("SNG");
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, songs).commitNow();
        ShadowLooper.idleMainLooper();

        TabLayout tabs = songs.requireView().findViewById(R.id.songs_tabs);
        assertEquals("By title", tabs.getTabAt(1).getText());
        assertEquals(12, ((ListView) songs.getChildFragmentManager().getFragments().get(0).getView()).getCount());
    }
}
