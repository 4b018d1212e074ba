package app.remote;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import app.http.ApiResponse;
import app.http.RequestCall;
import app.http.ResponseCallback;
import app.net.AudioLocation;

/*
 * Stand-in for the client of the remote audio-location service, which gives the URL of a
 * chapter's audio file for a collection id and key. The service can't be had here, so this one
 * answers from the audio files of a folder on this machine, named by the system property
 * "reader.audio-folder": the files of the fileset (the title asked for) are in its sub-folder of
 * that name, one a chapter, named "<book id>-<chapter in three digits>.<extension>", such as
 * "JUD-001.mp3". A found file is answered as the service does (code 200 and
 * {"data": [{"path": "file:///..."}]}), a missing one with code 404; without the property, every
 * call fails as offline.
 */

public class AudioLoader {

    public AudioLoader(String bibleId, String apiKey, boolean secure) {
    }

    public void fetch(String title, String bookId, int chapter, ResponseCallback<AudioLocation> callback) {
        RequestCall<AudioLocation> call = new RequestCall<AudioLocation>() {};
        String root = System.getProperty("reader.audio-folder");
        if (root == null) {
            callback.onFailure(call, new IOException("offline"));
            return;
        }
        String prefix = String.format(Locale.ROOT, "%s-%03d.", bookId, chapter);
        File found = null;
        File[] files = new File(root, title).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().startsWith(prefix)) {
                    found = file;
                }
            }
        }
        JsonObject body = new JsonObject();
        if (found != null) {
            JsonObject location = new JsonObject();
            location.addProperty("path", "file://" + found.getAbsolutePath());
            JsonArray data = new JsonArray();
            data.add(location);
            body.add("data", data);
        }
        final int code = (found != null) ? 200 : 404;
        final String text = body.toString();
        callback.onResponse(call, new ApiResponse<AudioLocation>() {
            public int getCode() {
                return code;
            }

            public Body getBody() {
                return () -> text;
            }
        });
    }

    /**
     * Asks for a direct file URL rather than a streaming one.
     */
    public void fetchForced(String title, String bookId, int chapter, ResponseCallback<AudioLocation> callback) {
        fetch(title, bookId, chapter, callback);
    }
}
