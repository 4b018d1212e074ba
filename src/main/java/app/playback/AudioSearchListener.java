package app.playback;

import app.bible.Book;

/**
 * Told what an audio search of a book found.
 */
public interface AudioSearchListener {
    /**
     * The search is over; found is the number of the book's audio files it found on the device.
     */
    void onAudioSearchFinished(Book book, int found);
}
