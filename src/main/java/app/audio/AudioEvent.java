/*
 * Describes one file sought before playback: its media source, the track and, for a video, the
 * item it belongs to. The track type follows from whether an item is set, and success from whether
 * the track has a file path. Two optional actions can be attached: one run when the file is ready
 * and one once playback begins.
 */
package app.audio;

import app.caption.Device;
import app.caption.MediaSource;
import app.caption.TrackType;
import app.ui.Action;
import app.video.IndexGroup;

/**
 * An audio file looked for before playback, with the media source it comes from.
 */
public class AudioEvent {
    private final MediaSource source;
    private final Device track;
    private final IndexGroup item;
    /**
     * Field initialisers run before the constructor body, so each event takes the next number from
     * the shared static counter as it is made: the first gets 1, the second 2.
     */
    private final int index = ++count;
    private Action callback;
    private Action completionAction;

    /**
     * Events are numbered as they are made, so the log can follow one.
     */
    private static int count;

    public AudioEvent(MediaSource source, Device track) {
        this(source, track, null);
    }

    /**
     * The file of a video.
     */
    protected AudioEvent(MediaSource source, Device track, IndexGroup item) {
        this.source = source;
        this.track = track;
        this.item = item;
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

    /**
     * The video whose file it is; null for an audio file.
     */
    public IndexGroup getItem() {
        return item;
    }

    public TrackType getTrackType() {
        return (item != null) ? TrackType.VIDEO : TrackType.AUDIO;
    }

    /**
     * True once the file was found on the device.
     */
    public boolean isSuccessful() {
        // Read from the track on every call rather than stored, so it follows the track's current
        // state.
        return track.hasFilePath();
    }

    public int getIndex() {
        return index;
    }

    /**
     * What to do once the file is ready (or has failed), when someone waits for it.
     */
    public void setAction(Action callback) {
        this.callback = callback;
    }

    public boolean hasCallback() {
        return callback != null;
    }

    public Action getCallback() {
        return callback;
    }

    /**
     * What to do once playback of the file has begun.
     */
    public void setCompletionAction(Action completionAction) {
        this.completionAction = completionAction;
    }

    public boolean hasCompletionAction() {
        return completionAction != null;
    }

    public Action getCompletionAction() {
        return completionAction;
    }
}
