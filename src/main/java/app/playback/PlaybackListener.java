package app.playback;

import app.bible.Book;
import app.bible.Term;

/**
 * Told where the audio of a page is found, so that it is kept.
 */
public interface PlaybackListener {

    void updateAudioSource(String languageCode, Book book, Term page, String fileName);

    /**
     * Keeps the updates made since the last call.
     */
    void flushUpdates();
}
