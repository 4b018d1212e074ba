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
     * The id under which the audio server knows the audio of the page, when it differs from the
     * source's own; null to keep the source's.
     */
    String getSourceAlias(Bible bible, Book book, Term page);
}
