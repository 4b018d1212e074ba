package app.audio;

import app.bible.Book;
import app.util.DownloadItem;

/**
 * The audio file of one chapter of a book, to fetch.
 */
public class AudioRequest extends DownloadItem {
    private final Book book;
    private final int chapter;
    private final String languageCode;

    public AudioRequest(Book book, int chapter, String languageCode, String url, String fileName, int sourceIndex) {
        super(url, fileName, sourceIndex);
        this.book = book;
        this.chapter = chapter;
        this.languageCode = languageCode;
    }

    public Book getBook() {
        return book;
    }

    public int getChapter() {
        return chapter;
    }

    public String getLanguageCode() {
        return languageCode;
    }
}
