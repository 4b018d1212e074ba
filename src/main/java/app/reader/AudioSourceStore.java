/*
 * Remembers, by language, book and page, the audio file name a remote lookup reported, so that
 * page's audio can be found by that name on later runs. updateAudioSource only buffers the name in
 * memory; flushUpdates writes the buffer to the preferences file in one edit and empties it.
 * getSourceAlias reads only what has been flushed, never the buffer.
 */
package app.reader;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

import app.bible.Bible;
import app.bible.BibleReader;
import app.bible.Book;
import app.bible.Term;
import app.playback.PlaybackListener;

/**
 * Where the remote audio-location service found the audio of the pages: the name of the file at
 * each location received, kept between runs in the app's preferences by language, book and page,
 * so that the page's audio is known by it the next time it is played.
 */
public class AudioSourceStore implements PlaybackListener {

    private final SharedPreferences store;
    private final Map<String, String> updates = new HashMap<>();

    public AudioSourceStore(Context context, BibleReader library) {
        this.store = context.getSharedPreferences(library.getAppState().getAppId() + "-audio-sources", Context.MODE_PRIVATE);
    }

    @Override
    public void updateAudioSource(String languageCode, Book book, Term page, String fileName) {
        // A second report for the same page before a flush replaces the first.
        updates.put(key(languageCode, book, page), fileName);
    }

    @Override
    public void flushUpdates() {
        SharedPreferences.Editor editor = store.edit();
        for (Map.Entry<String, String> update : updates.entrySet()) {
            editor.putString(update.getKey(), update.getValue());
        }
        // apply writes to storage in the background, but later reads of the preferences see the
        // values at once.
        editor.apply();
        updates.clear();
    }

    /**
     * The name kept for the page's audio in the collection's language.
     */
    @Override
    public String getSourceAlias(Bible bible, Book book, Term page) {
        return store.getString(key(bible.getScope().getLanguage(), book, page), null);
    }

    private static String key(String languageCode, Book book, Term page) {
        // For example language "en", book "JHN" and page 3 give the key "en-JHN-3".
        return languageCode + "-" + book.getBookId() + "-" + page.getNumber();
    }
}
