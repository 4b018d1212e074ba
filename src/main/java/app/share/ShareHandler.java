/*
 * A popup menu builder for sharing one page. The book and the page are kept in fields through
 * setters, so the caller must set them before an entry is chosen.
 */
package app.share;

import app.bible.Book;
import app.bible.Term;
import app.drawer.BaseDrawerActivity;
import app.popup.PopupBuilder;
import app.reader.ReaderApp;

/**
 * The share menu of a page: its entries (share the text, the audio or a video of the page) show
 * as a popup menu under the panel, and the one chosen goes to the activity, which has the page
 * shared.
 */
public class ShareHandler extends PopupBuilder {
    private Book book;
    private Term chapter;

    public ShareHandler(BaseDrawerActivity activity, ReaderApp app) {
        super(activity);
    }

    /**
     * The book of the page shared.
     */
    public void setBook(Book book) {
        this.book = book;
    }

    /**
     * The page shared.
     */
    public void setChapter(Term chapter) {
        this.chapter = chapter;
    }
}
