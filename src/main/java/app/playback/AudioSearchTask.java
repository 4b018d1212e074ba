/*
 * Runs on a background thread as an AsyncTask. For each section of the book whose file has a media
 * source of type FOLDER, it joins the folder path with the file's alias; when that path exists, it
 * stores the path on the file and counts it. The count goes to the listener on the UI thread. The
 * listener, library and book must all be set before execute, because both callbacks use them
 * directly.
 */
package app.playback;

import android.os.AsyncTask;

import app.bible.Audio;
import app.bible.BibleReader;
import app.bible.Book;
import app.caption.Device;
import app.caption.MediaSource;
import app.caption.SourceType;
import app.util.FileUtils;

/**
 * Looks on the device for the audio files of a book that come from a folder of the device: a file
 * found there is played from there.
 */
public class AudioSearchTask extends AsyncTask<Void, Void, Integer> {
    private AudioSearchListener listener;
    private BibleReader library;
    private Book book;

    public void setListener(AudioSearchListener listener) {
        this.listener = listener;
    }

    public void setLibrary(BibleReader library) {
        this.library = library;
    }

    public void setBook(Book book) {
        this.book = book;
    }

    @Override
    protected Integer doInBackground(Void... args) {
        int found = 0;
        for (Audio section : book.getSections()) {
            Device file = section.getFile();
            // Sections without a file, and files without a media source, are skipped and not
            // counted.
            MediaSource source = (file != null) ? library.getMediaSourceFor(file) : null;
            if (source != null && source.getType() == SourceType.FOLDER) {
                String path = FileUtils.joinPath(source.getPath(), file.getAlias());
                if (FileUtils.exists(path)) {
                    // The path is stored on the shared file object itself, so later playback reads
                    // it from there.
                    file.setFilePath(path);
                    found++;
                }
            }
        }
        return found;
    }

    @Override
    protected void onPostExecute(Integer found) {
        // Runs on the UI thread; found is 0 when no file was found on the device.
        listener.onAudioSearchFinished(book, found);
    }
}
