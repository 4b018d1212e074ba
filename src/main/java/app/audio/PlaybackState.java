/*
 * The states AudioController.getState reports; OFF means the reader switched the audio off.
 */
package app.audio;

/**
 * What the audio player is doing.
 */
public enum PlaybackState {
    OFF, PLAYING, PAUSED, PREPARING, NO_AUDIO
}
