/*
 * Extends AudioEvent with the book a file belongs to, the request that fetches it, and the queue
 * entry that plays it. The first constructor is for a book's audio track; the second is for a
 * video's file, and leaves book and request null. The player is not set at construction, so it
 * stays null until setPlayer is called.
 */
package app.playback;

import app.audio.AudioEvent;
import app.audio.AudioRequest;
import app.bible.Book;
import app.caption.Device;
import app.caption.MediaSource;
import app.video.IndexGroup;

/**
 * An audio file of a book to play, with the request that fetches it when there is one.
 */
public class PlayRequest extends AudioEvent {
    private final Book book;
    private final AudioRequest request;
    private Player player;

    public PlayRequest(Book book, MediaSource source, Device track, AudioRequest request) {
        super(source, track);
        this.book = book;
        this.request = request;
    }

    /**
     * The file of a video, from the media source.
     */
    public PlayRequest(MediaSource source, IndexGroup video) {
        super(source, video.getFile(), video);
        this.book = null;
        this.request = null;
    }

    /**
     * The queue entry that plays the file; null for a file not in the queue.
     */
    public Player getPlayer() {
        return player;
    }

    public void setPlayer(Player player) {
        this.player = player;
    }
}
