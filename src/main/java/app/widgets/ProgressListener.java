/*
 * Callback that receives the progress of a piece of work as an integer.
 */
package app.widgets;

/**
 * Hears the progress of a piece of work, from 0 up.
 */
public interface ProgressListener {

    /** The progress before any work is done. */
    int DEFAULT = 0;

    void onProgress(int progress);
}
