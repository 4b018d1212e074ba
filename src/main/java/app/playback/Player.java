/*
 * Holds the state of one queue entry, owned by the DataSource that created it: the bound audio
 * player, the page audio and file it plays, flags set while the queue is built, and an optional
 * fixed length. Readiness combines an explicit markPrepared with the audio player's own prepared
 * state. Positions in the queue are derived, not stored: getStartTime walks the owner's list and
 * sums the getDuration of earlier entries, so changing an earlier entry's length or audio player
 * moves every later start.
 */
package app.playback;

import app.audio.AudioPlayer;
import app.bible.Audio;
import app.caption.Device;

/**
 * One entry of the playback queue: an audio player with the file it plays, or a stretch of
 * silence between two files.
 */
public class Player {
    private final DataSource dataSource;
    private AudioPlayer audioPlayer;
    private Audio audio;
    private Device audioFile;
    private boolean tracked;
    private boolean prepared;
    private boolean filler;
    private boolean chained;
    private boolean silent;
    private long silenceLength;
    /**
     * -1 means no fixed length; any value of 0 or more overrides the audio player's own duration.
     */
    private long duration = -1;

    Player(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    public AudioPlayer getAudioPlayer() {
        return audioPlayer;
    }

    public void setAudioPlayer(AudioPlayer audioPlayer) {
        this.audioPlayer = audioPlayer;
    }

    /**
     * The page audio the entry plays.
     */
    public void setAudio(Audio audio) {
        this.audio = audio;
    }

    public void addFile(Device file) {
        // Sets the same field as setTrack but leaves tracked untouched, so it replaces the file
        // while keeping a flag set by an earlier setTrack.
        this.audioFile = file;
    }

    /**
     * The file, when it is the one the page's timings are for.
     */
    public void setTrack(Device file) {
        this.audioFile = file;
        this.tracked = true;
    }

    public boolean isTracked() {
        return tracked;
    }

    public boolean hasAudioFile() {
        return audioFile != null;
    }

    public Device getAudioFile() {
        return audioFile;
    }

    /**
     * True once an audio player was given.
     */
    public boolean isLoaded() {
        return audioPlayer != null;
    }

    /**
     * True when the entry is not in a queue.
     */
    public boolean isStandalone() {
        // Membership is checked against the owner's list, so after reset or release every entry
        // counts as standalone.
        return !dataSource.getPlayers().contains(this);
    }

    public void markPrepared() {
        prepared = true;
    }

    public boolean isPrepared() {
        // Either source is enough. markPrepared cannot be undone, so the entry stays prepared even
        // if its audio player is replaced.
        return prepared || ((audioPlayer != null) && audioPlayer.isPrepared());
    }

    /**
     * Ready to start: prepared and not already playing.
     */
    public boolean isReady() {
        // An entry without an audio player counts as not playing, so a prepared entry with none is
        // ready.
        return isPrepared() && ((audioPlayer == null) || !audioPlayer.isPlaying());
    }

    /**
     * Makes the entry the one playing in its queue.
     */
    public void activate() {
        dataSource.setCurrentPlayer(this);
    }

    /**
     * Halts the entry's audio where it is; it stays loaded, so starting it goes on from there (the
     * fragment stops the current entry before it starts the one to play, often the same one).
     */
    public void stop() {
        if (audioPlayer != null) {
            audioPlayer.pause();
        }
    }

    public long getPosition() {
        // 0 while no audio player is bound.
        return (audioPlayer != null) ? audioPlayer.getPosition() : 0;
    }

    /**
     * A set length wins over the file's own (a filler plays part of a clip).
     */
    public long getDuration() {
        if (hasFixedLength()) {
            return duration;
        }
        // With no fixed length and no audio player the duration is 0, so the entry adds nothing to
        // later start times.
        return (audioPlayer != null) ? audioPlayer.getDuration() : 0;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    /**
     * Where the entry starts in the queue's audio: the lengths of the entries before it added up.
     */
    public long getStartTime() {
        long start = 0;
        // Example: durations of 4000, 2500 and 3000 give the third entry a start of 6500. For an
        // entry not in the queue, the loop never meets it and sums every entry.
        for (Player player : dataSource.getPlayers()) {
            if (player == this) {
                break;
            }
            start += player.getDuration();
        }
        return start;
    }

    /**
     * The length set for the entry.
     */
    public long getLength() {
        // Unlike getDuration, this returns the raw field, which is -1 when no length was set.
        return duration;
    }

    public boolean hasFixedLength() {
        return duration >= 0;
    }

    /**
     * A filler plays silence to keep the page's timings in step.
     */
    public void setFiller(boolean filler) {
        this.filler = filler;
    }


    /**
     * True when the next entry's player follows this one without a gap.
     */
    public void setChained(boolean chained) {
        this.chained = chained;
    }


    public void setSilent(boolean silent) {
        this.silent = silent;
    }


    public void setSilenceLength(long silenceLength) {
        this.silenceLength = silenceLength;
    }

    public long getSilenceLength() {
        return silenceLength;
    }
}
