/*
 * Serves the pages of the current book to a ViewPager as ChapterFragments, with one extra page
 * when the book has front matter. The book is looked up in this collection by the library's
 * current book id on every call, so a book change shows after refresh. Because getItemPosition
 * always returns POSITION_NONE, refresh makes the pager destroy and recreate every page. The
 * locked flag is passed to each new page, and the page in view is tracked through setPrimaryItem.
 */
package app.songs;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import app.bible.Bible;
import app.bible.BibleReader;
import app.bible.Book;
import app.drawer.AppContext;
import app.reader.fragments.ChapterFragment;

/**
 * The pages of the library's current book in one collection, one ChapterFragment each (the introduction first
 * when the book has one), for one pane of the player screen. While the pane has no page to match
 * the other pane's, the adapter is locked: its pages hide their text.
 */
public class PageAdapter extends FragmentStatePagerAdapter {
    private final BibleReader library;
    private final Bible bible;
    private final int paneIndex;
    private final int pageCount;
    private ChapterFragment currentFragment;
    private boolean locked;

    /**
     * The player screen passes the book's visible page count (its pages as the library lists them,
     * without hidden empty chapters) before the pane index; the pager itself is put on the first page shown.
     */
    public PageAdapter(AppContext context, FragmentManager manager, BibleReader library, Bible bible, int pageCount, int paneIndex) {
        // With this behaviour only the page in view is resumed, and neighbouring pages stay
        // started.
        super(manager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.library = library;
        this.bible = bible;
        this.paneIndex = paneIndex;
        this.pageCount = pageCount;
    }

    /**
     * The collection's book with the id of the library's current book; null when it has none.
     */
    private Book getBook() {
        Book current = library.getCurrentBook();
        // The ids must match between the library's book and this collection. With no current book,
        // getCount gives 0 and the pager shows nothing.
        return (current != null) ? bible.findBook(current.getBookId()) : null;
    }

    @Override
    public int getCount() {
        Book book = getBook();
        if (book == null) {
            return 0;
        }
        // The front matter adds one page before the chapters. A book with 50 visible chapters and
        // an introduction gives 51.
        return pageCount + (book.hasFrontMatter() ? 1 : 0);
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // The position goes to the page unchanged, so with front matter position 0 is the
        // introduction.
        ChapterFragment page = ChapterFragment.newInstance(getBook().getBookId(), bible.getName(), position, paneIndex);
        // A page built while locked starts with its text hidden. After unlocking, refresh
        // recreates the pages so they get the new flag.
        page.setTextHidden(locked);
        return page;
    }

    @Override
    public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        super.setPrimaryItem(container, position, object);
        // The pager calls this with the page now in view. Every item comes from getItem, so the
        // cast holds.
        currentFragment = (ChapterFragment) object;
    }

    /**
     * The page in view.
     */
    public ChapterFragment getCurrentFragment() {
        return currentFragment;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
        if (locked && (currentFragment != null)) {
            // Pages built later get the flag in getItem. Only the page already in view must be
            // told directly.
            currentFragment.hideText();
        }
    }

    /**
     * Shows the pages again after the book or its pages changed.
     */
    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // Every page counts as gone, so notifyDataSetChanged rebuilds them all against the current
        // book and locked flag.
        return POSITION_NONE;
    }

    public void release() {
        // Drops the reference so the page in view is not held after the pane is torn down. It is
        // set again on the next setPrimaryItem.
        currentFragment = null;
    }
}
