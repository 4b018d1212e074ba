package app.audio;

import app.bible.Book;

/**
 * The host of the pages, that plays the audio they ask for.
 */
public interface AudioListener {
    /**
     * Plays the named audio file of the book; the callback, when there is one, is told when it has
     * finished.
     */
    void playAudio(String name, AudioPlayer.Callback callback);

    /**
     * The book shown has changed: its title goes in the title bar.
     */
    void onBookTitleChanged(Book book);
}
