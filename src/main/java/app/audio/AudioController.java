/*
 * Keeps the reader's on/off switch for audio and combines it with the playback's own state. It
 * registers itself with the playback when built. getState reports OFF while switched off, PAUSED
 * while on but the playback is not active, and the playback's own state otherwise.
 */
package app.audio;

import app.playback.DataSource;

/**
 * Whether the reader has turned the audio on, over the app's playback. The audio shows as paused
 * while it is on and nothing plays.
 */
public class AudioController {
    private final DataSource playback;
    private boolean on;

    public AudioController(DataSource playback) {
        this.playback = playback;
        playback.setAudioController(this);
    }

    /**
     * The audio player playing; null while nothing plays.
     */
    public AudioPlayer getSession() {
        return playback.getPlayer();
    }

    public void turnOn() {
        on = true;
    }

    /**
     * Stops what plays.
     */
    public void turnOff() {
        on = false;
        playback.stop();
    }

    public boolean isOn() {
        return on;
    }

    /**
     * Stops the audio of the page left and empties its queue; the audio stays on or off.
     */
    public void reset() {
        playback.stop();
        playback.reset();
    }

    public PlaybackState getState() {
        if (!on) {
            return PlaybackState.OFF;
        }
        return playback.isActive() ? playback.getState() : PlaybackState.PAUSED;
    }

    /**
     * True when the audio is on and was paused (as for a popup), so it can go on.
     */
    public boolean shouldResume() {
        // Reads the playback's own state rather than getState, so an inactive playback that
        // getState would show as PAUSED counts here only if the playback itself reports PAUSED.
        return on && playback.getState() == PlaybackState.PAUSED;
    }
}
