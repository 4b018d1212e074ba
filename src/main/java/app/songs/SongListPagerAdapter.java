/*
 * Pager with two fixed song-list pages, by number at position 0 and by title at every other
 * position. Each page fragment is cached in a field until destroyItem clears it, and the next
 * getItem for that position builds a new one. getItemPosition returns POSITION_NONE, so
 * notifyDataSetChanged rebuilds both pages. Titles are localized keys chosen the same way as the
 * pages.
 */
package app.songs;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import app.bible.Book;
import app.bible.BibleReader;
import app.bible.SortOrder;
import app.reader.fragments.BaseAudioFragment;
import app.reader.fragments.SongListFragment;

import app.util.LocalizationHelper;

/**
 * Two fixed pages, by number and by title. setSource and setBook must be called before pages are
 * requested, because getItem reads book.getBookId().
 */
public class SongListPagerAdapter extends FragmentStatePagerAdapter {
    private BibleReader source;
    private Book book;
    private SongListFragment songsByNumber = null;
    private SongListFragment songsByTitle = null;
    /**
     * -1 means not yet set; getCount fixes it to 2 on its first call.
     */
    private int pageCount = -1;

    // Constructors/initialization

    public SongListPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    private String localize(String text) {
        return (LocalizationHelper.INSTANCE.translate(text));
    }

    public void setBook(Book book) {
        this.book = book;
    }

    public void setSource(BibleReader source) {
        this.source = source;
    }

    // Inherited methods

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        // Compared by identity, so only the cached fragment clears its own field.
        if (object == songsByNumber) {
            songsByNumber = null;
        } else if (object == songsByTitle) {
            songsByTitle = null;
        }
    }

    @Override
    public int getCount() {
        if (pageCount < 0) {
            pageCount = 2;
        }
        return (pageCount);
    }

    @Override
    public Fragment getItem(int position) {
        BaseAudioFragment fragment;
        // Any position other than 0 is treated as the title page.
        if (position == 0) {
            // Each fragment is created once and returned again on later calls for the same
            // position until it is destroyed.
            if (songsByNumber == null) {
                songsByNumber = SongListFragment.newInstance(source, book.getBookId(), SortOrder.BY_SONG_NUMBER);
            }
            fragment = songsByNumber;
        } else {
            if (songsByTitle == null) {
                songsByTitle = SongListFragment.newInstance(source, book.getBookId(), SortOrder.BY_SONG_TITLE);
            }
            fragment = songsByTitle;
        }
        // Runs on every call, so a source set after a fragment was cached still reaches that
        // fragment.
        if (fragment != null) {
            fragment.setLibrary(source);
        }
        return fragment;
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE; // force recreate / reload on a notifyDataSetChanged() call
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return (localize((position == 0 ? "Song_List_By_Number" : "Song_List_By_Title")));
    }

}
