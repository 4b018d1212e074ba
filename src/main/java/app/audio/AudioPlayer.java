package app.audio;

import android.os.Build;

/**
 * Plays the audio of the pages.
 */
public class AudioPlayer {

    /**
     * Told when the player has finished playing.
     */
    public interface Callback {
        void onCompletion(AudioPlayer player);
    }

    /**
     * The playback speed can be set from Android 6 on (MediaPlayer.setPlaybackParams).
     */
    public static boolean isSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }
}
