/*
 * Copies a file from a URL to local storage on a background thread after checking that the target
 * folder has room, then reports the outcome on the main thread. Subclasses give the sizes, texts
 * and completion handling; execute takes the URL first and the target path second.
 */
package app.tasks;

import android.os.AsyncTask;

import app.util.DownloadItem;
import app.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Downloads of media files in the background.
 */
public class DownloadTask {

    /**
     * Downloads the item from the URL to the path (into the folder when the path is one) given to
     * execute, when the folder has room for it and the minimum free space; onDownloadComplete runs
     * after a download that succeeded, onDownloadFailed after one that failed.
     */
    public abstract static class Base extends AsyncTask<String, Integer, Boolean> {
        private final DownloadItem item;
        /**
         * The absolute target path, set only once doInBackground has run; null before that.
         */
        private String name;

        protected Base(DownloadItem item) {
            this.item = item;
        }

        /**
         * In kilobytes.
         */
        protected abstract long getMinimumFreeSpace();

        /**
         * In bytes.
         */
        protected abstract long getDownloadSize();

        protected abstract boolean isCancelable();

        protected abstract String getTitle();

        protected abstract String getMessage();

        protected abstract void onDownloadComplete();

        public DownloadItem getFileName() {
            return item;
        }

        /**
         * The path the file is downloaded to.
         */
        public String getName() {
            return name;
        }

        @Override
        protected Boolean doInBackground(String... args) {
            // args[0] is the URL and args[1] the path; a path naming an existing folder gets the
            // item's own file name added.
            File target = new File(args[1]);
            if (target.isDirectory()) {
                target = new File(target, item.getFileName());
            }
            name = target.getAbsolutePath();
            // The folder is made first so that its free space can be read.
            FileUtils.ensureFolder(target.getParent());
            // Minimum free space is in kilobytes and download size in bytes: 512 KB and 2,000,000
            // bytes need 524,288 + 2,000,000 = 2,524,288 usable bytes.
            if (target.getParentFile().getUsableSpace() < getMinimumFreeSpace() * 1024 + getDownloadSize()) {
                return false;
            }
            // Try-with-resources closes both streams whether the copy ends normally or throws.
            try (InputStream in = new URL(args[0]).openStream(); OutputStream out = new FileOutputStream(target)) {
                FileUtils.copy(in, out);
                return true;
            } catch (IOException e) {
                return false;
            }
        }

        /**
         * After a download that failed: the file not at the URL, no connection or no room.
         */
        protected void onDownloadFailed() {
        }

        @Override
        protected void onPostExecute(Boolean done) {
            if (done) {
                onDownloadComplete();
            } else {
                onDownloadFailed();
            }
        }
    }
}
