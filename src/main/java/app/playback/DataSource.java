package app.playback;

import app.audio.AudioPlayer;
import app.audio.PlaybackState;

/**
 * The app's audio playback: the player in use and what it is doing.
 */
public class DataSource {
    private AudioPlayer player;
    private PlaybackState state = PlaybackState.OFF;

    public boolean isActive() {
        return state != PlaybackState.OFF;
    }

    public PlaybackState getState() {
        return state;
    }

    /**
     * Null while nothing plays.
     */
    public AudioPlayer getPlayer() {
        return player;
    }

    public void stop() {
        player = null;
        state = PlaybackState.OFF;
    }
}
