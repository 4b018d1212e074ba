/*
 * A callback for recording where a page's audio file was found: each location is reported through
 * updateAudioSource, flushUpdates keeps the batch, and getSourceAlias reads a kept name back.
 */
package app.playback;

import app.bible.Bible;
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

    /**
     * The name of the page's audio file kept from a location received; null when none was.
     */
    String getSourceAlias(Bible bible, Book book, Term page);
}
