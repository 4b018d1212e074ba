/*
 * A callback interface for opening a chapter, or a verse of a given book.
 */
package app.common;

import app.bible.Book;

/**
 * The host that opens a chapter or verse of the current book.
 */
public interface BookNavigationListener {
    void onChapterSelected(int chapterNumber, int verse);

    void onVerseSelected(Book book, int chapterNumber, int verse);
}
