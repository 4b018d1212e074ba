package app.audio;

import android.os.Build;

/**
 * Plays the audio of the pages.
 */
public class AudioPlayer {

    /**
     * The playback speed can be set from Android 6 on (MediaPlayer.setPlaybackParams).
     */
    public static boolean isSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }
}
