/*
 * Keeps an ordered queue of Player entries and an index into it. An index of -1, or any index past
 * the end, means nothing is current; hasCurrent checks this, and getCurrent, getPlayer and
 * getPendingPlayer are derived from it. createPlayer appends entries, attach binds an audio player
 * to the current entry (creating one first when none is current), moveNext advances the index, and
 * reset or release clears the queue and the counters. offset maps positions in the page's whole
 * audio onto the current file, and countdown counts the steps of the pause between pages.
 */
package app.playback;

import app.audio.AudioController;
import app.audio.AudioPlayer;
import app.audio.PlaybackState;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's audio playback: the queue of players for the page's audio files, the one playing,
 * where it is in the page's audio and what it is doing.
 */
public class DataSource {
    private final List<Player> players = new ArrayList<>();
    /**
     * -1 means no entry is current; moveNext can also push the index past the end, which
     * hasCurrent treats the same way.
     */
    private int currentIndex = -1;
    private PlaybackState state = PlaybackState.OFF;
    private long offset;
    private long totalDuration;
    private String currentFile;
    /**
     * Starts at COUNTDOWN_STEPS (3), and reset restores it to that value.
     */
    private int countdown = COUNTDOWN_STEPS;
    private AudioController audioController;

    /**
     * The pause before the audio of the next page is counted down in this many steps.
     */
    private static final int COUNTDOWN_STEPS = 3;

    public static boolean isPlaying(AudioPlayer player) {
        return (player != null) && player.isPlaying();
    }

    /**
     * True while the page's audio is in the queue, playing or not; the fragment shows the audio
     * bar for it (an empty queue: the page has no audio).
     */
    public boolean isActive() {
        return !players.isEmpty();
    }

    public PlaybackState getState() {
        return state;
    }

    public void setState(PlaybackState state) {
        this.state = state;
    }

    /**
     * A new player at the end of the queue.
     */
    public Player createPlayer() {
        Player player = new Player(this);
        players.add(player);
        return player;
    }

    public List<Player> getPlayers() {
        return players;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * The player playing; null while nothing plays.
     */
    public Player getCurrent() {
        // The bounds check comes first, so an index left past the end by moveNext gives null
        // rather than an exception.
        return hasCurrent() ? players.get(currentIndex) : null;
    }

    public boolean hasCurrent() {
        return (currentIndex >= 0) && (currentIndex < players.size());
    }

    /**
     * The audio player of the player playing; null while nothing plays.
     */
    public AudioPlayer getPlayer() {
        return hasCurrent() ? getCurrent().getAudioPlayer() : null;
    }

    /**
     * The player after the one playing, which is made ready while it plays; null at the end.
     */
    public Player getPendingPlayer() {
        int next = currentIndex + 1;
        // With currentIndex at -1 this is the first entry, so before playback the head of the
        // queue counts as pending. With three entries and index 2, next is 3, which is past the
        // end, so the result is null.
        return (next < players.size()) ? players.get(next) : null;
    }

    /**
     * The queue entry of the audio player; null when it has none.
     */
    public Player getPlayerFor(AudioPlayer audioPlayer) {
        for (Player player : players) {
            // Compares by identity. A null argument matches the first entry that has no audio
            // player yet.
            if (player.getAudioPlayer() == audioPlayer) {
                return player;
            }
        }
        return null;
    }

    /**
     * The audio player plays for the current entry; with an empty queue it is the first entry.
     */
    public void attach(AudioPlayer audioPlayer) {
        if (!hasCurrent()) {
            // createPlayer appends, so the new entry is the last one. If the index was past the
            // end of a non-empty queue, the new entry goes after the existing ones and becomes
            // current.
            currentIndex = players.indexOf(createPlayer());
        }
        getCurrent().setAudioPlayer(audioPlayer);
    }

    /**
     * True when the player playing is ready to go on.
     */
    public boolean isReady() {
        return hasCurrent() && getCurrent().isPrepared();
    }

    /**
     * Seeks to the position in the page's audio, in the current player's file.
     */
    public void seekTo(long position) {
        AudioPlayer player = getPlayer();
        if (player != null) {
            // Subtracting offset turns a page position into a file position: a page position of
            // 65000 ms, with the current file starting at 60000, seeks to 5000 ms in the file.
            // Nothing happens when nothing is current.
            player.seekTo(position - offset);
        }
    }

    public void setCurrentPlayer(Player player) {
        // A player that is not in the queue gives indexOf -1, so nothing is current afterwards.
        currentIndex = players.indexOf(player);
    }

    /**
     * On to the next player of the queue; past the last one, nothing plays.
     */
    public void moveNext() {
        // There is no bound check here; hasCurrent and getCurrent guard against an index past the
        // end.
        currentIndex++;
    }

    /**
     * True when the page's audio is in more than one file.
     */
    public boolean isMultiFile() {
        return players.size() > 1;
    }

    /**
     * Where the current player starts in the page's audio, in milliseconds.
     */
    public long getOffset() {
        return offset;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }

    public long getTotalDuration() {
        return totalDuration;
    }

    public void setTotalDuration(long totalDuration) {
        this.totalDuration = totalDuration;
    }

    /**
     * The name of the file playing.
     */
    public void setCurrentFile(String fileName) {
        this.currentFile = fileName;
    }

    /**
     * Stops the player playing; the queue stays.
     */
    public void stop() {
        AudioPlayer player = getPlayer();
        if (player != null) {
            player.stop();
        }
        // The state becomes OFF even when no player was current.
        state = PlaybackState.OFF;
    }

    /**
     * Releases every player and empties the queue.
     */
    public void release() {
        for (Player player : players) {
            if (player.getAudioPlayer() != null) {
                // Entries without an audio player are skipped; the queue is emptied only after
                // every player has been released.
                player.getAudioPlayer().release();
            }
        }
        reset();
    }

    /**
     * An empty queue, at the start of the page's audio.
     */
    public void reset() {
        players.clear();
        currentIndex = -1;
        offset = 0;
        totalDuration = 0;
        currentFile = null;
        countdown = COUNTDOWN_STEPS;
    }

    /**
     * The steps left of the pause before the next page's audio starts.
     */
    public int getCountdown() {
        return countdown;
    }

    public void decrementCountdown() {
        // Not clamped, so further calls go below zero until reset restores it.
        countdown--;
    }

    /**
     * The audio's on/off switch over this playback.
     */
    public void setAudioController(AudioController audioController) {
        this.audioController = audioController;
    }

    /**
     * True when the reader has turned the audio on.
     */
    public boolean isAudioMode() {
        // False when no controller has been set.
        return (audioController != null) && audioController.isOn();
    }
}
