package app.remote;

import java.io.IOException;

import app.http.RequestCall;
import app.http.ResponseCallback;
import app.net.AudioLocation;

/*
 * Stand-in for the client of the remote audio-location service, which gives the URL of a
 * chapter's audio file for a collection id and key. There is no service here: every call fails
 * as offline.
 */

public class AudioLoader {

    public AudioLoader(String bibleId, String apiKey, boolean secure) {
    }

    public void fetch(String title, String bookId, int chapter, ResponseCallback<AudioLocation> callback) {
        callback.onFailure(new RequestCall<AudioLocation>() {}, new IOException("offline"));
    }

    /**
     * Asks for a direct file URL rather than a streaming one.
     */
    public void fetchForced(String title, String bookId, int chapter, ResponseCallback<AudioLocation> callback) {
        fetch(title, bookId, chapter, callback);
    }
}
