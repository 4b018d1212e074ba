package app.remote;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.ResponseBody;
import okio.Timeout;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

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

    public void fetch(String title, String bookId, int chapter, Callback<ResponseBody> callback) {
        new FolderCall(title, bookId, chapter).enqueue(callback);
    }

    /**
     * Asks for a direct file URL rather than a streaming one.
     */
    public void fetchForced(String title, String bookId, int chapter, Callback<ResponseBody> callback) {
        fetch(title, bookId, chapter, callback);
    }

    /**
     * A call answered from the folder, at once.
     */
    private static class FolderCall implements Call<ResponseBody> {
        private final String title;
        private final String bookId;
        private final int chapter;
        private boolean executed;

        FolderCall(String title, String bookId, int chapter) {
            this.title = title;
            this.bookId = bookId;
            this.chapter = chapter;
        }

        @Override
        public Response<ResponseBody> execute() throws IOException {
            // Retrofit throws IllegalStateException when a call runs twice; this stub only sets
            // the flag, so the same call can run again.
            executed = true;
            String root = System.getProperty("reader.audio-folder");
            if (root == null) {
                throw new IOException("offline");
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
            if (found == null) {
                return Response.error(404, ResponseBody.create(MediaType.get("application/json"), body.toString()));
            }
            JsonObject location = new JsonObject();
            location.addProperty("path", "file://" + found.getAbsolutePath());
            JsonArray data = new JsonArray();
            data.add(location);
            body.add("data", data);
            return Response.success(ResponseBody.create(MediaType.get("application/json"), body.toString()));
        }

        /**
         * Retrofit's own calls run enqueue in the background and, on Android, answer on the main
         * thread; this one answers on the caller's thread before returning.
         */
        @Override
        public void enqueue(Callback<ResponseBody> callback) {
            Response<ResponseBody> response;
            try {
                response = execute();
            } catch (IOException e) {
                callback.onFailure(this, e);
                return;
            }
            callback.onResponse(this, response);
        }

        @Override
        public boolean isExecuted() {
            return executed;
        }

        /**
         * Retrofit's cancel stops the request and makes isCanceled true; here nothing happens and
         * isCanceled stays false.
         */
        @Override
        public void cancel() {
        }

        @Override
        public boolean isCanceled() {
            return false;
        }

        @Override
        public Call<ResponseBody> clone() {
            return new FolderCall(title, bookId, chapter);
        }

        @Override
        public Request request() {
            throw new UnsupportedOperationException("answered from a folder, with no HTTP request");
        }

        @Override
        public Timeout timeout() {
            return Timeout.NONE;
        }
    }
}
