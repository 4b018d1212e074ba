package app.common;

/**
 * Hears of the audio prepared for a reference.
 */
public class DownloadListener {

    /**
     * Told nothing more than that the work was asked for.
     */
    public static class Callback {
    }
}
