/*
 * Plain mutable bean that SegmentPlayer reads. Its library loads timings, its timings object is
 * the one filled, and the phrase-end characters and word-level flag steer how text is split. Only
 * setPhraseEndChars does any work, and since the field starts as "" and the setter turns null into
 * "", getPhraseEndChars never returns null.
 */
package app.segments;

import app.bible.AudioTrack;
import app.bible.BibleReader;
import app.bible.Book;

/**
 * What the segments of a page's audio are made from: the library that reads the timing files,
 * the book, the timings to fill, the characters that end a phrase and whether the segments are
 * single words.
 */
public class SegmentSpec {
    private String phraseEndChars = "";
    private Book book;
    private BibleReader library;
    private boolean wordLevel;
    private AudioTrack timings;

    public String getPhraseEndChars() {
        return phraseEndChars;
    }

    /**
     * The characters after which a phrase ends, such as ". ? ! : ; ,"; the spaces between them
     * are not counted.
     */
    public void setPhraseEndChars(String phraseEndChars) {
        // For example, ". ? !" becomes ".?!", so a space never counts as a phrase end in
        // SegmentPlayer's indexOf test.
        this.phraseEndChars = (phraseEndChars != null) ? phraseEndChars.replaceAll("\\s", "") : "";
    }

    public Book getBook() {
        return book;
    }

    public void setBook(Book book) {
        this.book = book;
    }

    public BibleReader getLibrary() {
        return library;
    }

    public void setLibrary(BibleReader library) {
        this.library = library;
    }

    public boolean isWordLevel() {
        return wordLevel;
    }

    public void setWordLevel(boolean wordLevel) {
        this.wordLevel = wordLevel;
    }

    public AudioTrack getTimings() {
        return timings;
    }

    public void setTimings(AudioTrack timings) {
        this.timings = timings;
    }
}
