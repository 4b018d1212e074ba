/*
 * Describes one chapter's audio file to download, adding the book, chapter and language to the
 * url, file name and source index that the DownloadItem base takes. When built from a collection's
 * audio file, it also keeps the collection and the file and works out the chapter from the book's
 * sections.
 */
package app.audio;

import app.bible.Audio;
import app.bible.Bible;
import app.bible.Book;
import app.caption.Device;
import app.util.DownloadItem;

/**
 * The audio file of one chapter of a book, to fetch.
 */
public class AudioRequest extends DownloadItem {
    private final Book book;
    private final int chapter;
    private final String languageCode;
    private Bible bible;
    private Device audioFile;

    public AudioRequest(Book book, int chapter, String languageCode, String url, String fileName, int sourceIndex) {
        super(url, fileName, sourceIndex);
        this.book = book;
        this.chapter = chapter;
        this.languageCode = languageCode;
    }

    /**
     * The audio file of a book of the collection, from the media source at the index. The chapter
     * is the number of the book's section the file belongs to, the language the collection's.
     */
    public AudioRequest(Bible bible, Book book, int sourceIndex, Device audioFile) {
        // The file's alias becomes the download file name. A null collection leaves the language
        // null, while the book and the file must not be null because they are read here.
        this(book, getChapterOf(book, audioFile), (bible != null) ? bible.getScope().getLanguage() : null,
                audioFile.getUrl(), audioFile.getAlias(), sourceIndex);
        this.bible = bible;
        this.audioFile = audioFile;
    }

    /**
     * The number of the book's section that plays the file; 0 when none does.
     */
    private static int getChapterOf(Book book, Device audioFile) {
        // The first section listing the file wins: a file shared by sections 2 and 3 gives 2.
        for (Audio section : book.getSections()) {
            if (section.getSources().contains(audioFile)) {
                return section.getNumber();
            }
        }
        return 0;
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

    /**
     * The collection of the book; null for a request made from the chapter alone.
     */
    public Bible getBible() {
        return bible;
    }

    /**
     * The audio file fetched; null for a request made from the chapter alone.
     */
    public Device getAudioFile() {
        return audioFile;
    }
}
