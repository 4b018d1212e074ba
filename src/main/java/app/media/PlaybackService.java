/*
 * A holder class whose private constructor prevents instances; it serves only to scope the Action
 * enum.
 */
package app.media;

/**
 * The audio playback service of the media controls (notification and lock screen). The reader
 * passes the action a control asked for to the book viewer.
 */
public final class PlaybackService {
    private PlaybackService() {
    }

    /**
     * What a media control asks of the audio.
     */
    public enum Action {
        PLAY,
        PAUSE,
        STOP
    }
}
