package app.common;

import android.util.Log;

import app.search.SortedNameList;
import app.util.FileUtils;
import app.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes the media file of the selected verses of a page to share: the page's audio file is
 * written, in the background, to a file in the loader's folder named after the title of the
 * selection. One load runs at a time; a load can be cancelled.
 */
public class MediaLoader {

    /**
     * Hears of the loads.
     */
    public interface Listener {
    }

    private final String folder;
    private Thread worker;

    /**
     * The folder the media files are written to.
     */
    public MediaLoader(String folder) {
        this.folder = folder;
    }

    /**
     * Writes the audio file at the source path, the audio of the page with the id, to the file named
     * after the title of the selected verses; with replace a file already there is overwritten,
     * else kept. A load still running is cancelled first.
     */
    public void load(SortedNameList selection, int pageId, String sourcePath, String title, Listener listener, boolean replace) {
        cancel();
        final String outputPath = FileUtils.joinPath(folder, title + "." + StringUtils.getExtension(sourcePath));
        worker = new Thread(() -> {
            if (replace || !FileUtils.exists(outputPath)) {
                copy(sourcePath, outputPath);
            }
        });
        worker.start();
    }

    /**
     * Stops the load under way; its file is not left half written.
     */
    public void cancel() {
        if (worker != null) {
            worker.interrupt();
            worker = null;
        }
    }

    private static void copy(String sourcePath, String outputPath) {
        FileUtils.ensureFolder(new File(outputPath).getParent());
        boolean cancelled = false;
        try (InputStream input = new FileInputStream(sourcePath);
             OutputStream output = new FileOutputStream(outputPath)) {
            byte[] buffer = new byte[8192];
            int count;
            while (!cancelled && ((count = input.read(buffer)) > 0)) {
                output.write(buffer, 0, count);
                cancelled = Thread.currentThread().isInterrupted();
            }
        } catch (IOException e) {
            Log.e("AB-Share", "Cannot write " + outputPath + ": " + e.getMessage());
            cancelled = true;
        }
        if (cancelled) {
            new File(outputPath).delete();
        }
    }
}
