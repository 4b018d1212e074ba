package app.audio;

import app.caption.Device;
import app.caption.MediaSource;

/**
 * An audio file looked for before playback, with the media source it comes from.
 */
public class AudioEvent {
    private final MediaSource source;
    private final Device track;

    public AudioEvent(MediaSource source, Device track) {
        this.source = source;
        this.track = track;
    }

    public MediaSource getSource() {
        return source;
    }

    /**
     * The audio file.
     */
    public Device getTrack() {
        return track;
    }
}
