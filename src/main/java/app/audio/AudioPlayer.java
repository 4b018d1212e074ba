/*
 * Wraps one Android MediaPlayer for the pages' audio. A file goes in through load (reset, set the
 * source, prepare in the background) or through loadResource and prepare. The prepared flag is set
 * by MediaPlayer's prepared callback and cleared by stop, reset and release; it gates isPlaying,
 * position, duration, speed, resume and stop. start, pause, stop and the end of the file report
 * playing changes to the state callback, and PlayEvents sends each analytics event once per file.
 * Each listener is a single slot, so setting one replaces the previous.
 */
package app.audio;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.Log;

import java.io.IOException;

import org.sil.app.lib.common.analytics.AnalyticsEventAudioDuration;
import org.sil.app.lib.common.analytics.AnalyticsEventAudioPlay;
import org.sil.app.lib.common.analytics.AnalyticsEventBase;

import app.drawer.AppContext;
import app.drawer.DrawerCallback;

/**
 * Plays the audio of the pages: one audio file, or one of the app's raw clips, through Android's
 * MediaPlayer.
 */
public class AudioPlayer {

    /**
     * Told when the player has finished playing.
     */
    public interface Callback {
        void onCompletion(AudioPlayer player);
    }

    /**
     * Told when the file is ready to play.
     */
    public interface PreparedListener {
        void onPrepared(AudioPlayer player);
    }

    /**
     * Told when playback has begun.
     */
    public interface StartListener {
        void onStarted(AudioPlayer player);
    }

    /**
     * One MediaPlayer serves the player's whole life; once release has been called, it cannot be
     * used again.
     */
    private final MediaPlayer mediaPlayer = new MediaPlayer();
    /**
     * True only between the prepared callback and a stop, reset or release; getPosition and
     * getDuration return 0 while it is false.
     */
    private boolean prepared;
    /**
     * Set back to true by reset, so the first start of each loaded file is the one that reports
     * the play event.
     */
    private boolean firstPlay = true;
    private Callback completeListener;
    private Callback callback;
    private PreparedListener preparedListener;
    private StartListener startListener;
    private DrawerCallback stateCallback;
    private final PlayEvents analytics;

    /**
     * The analytics events of the player's audio: the play event goes out when the audio first
     * begins, the duration event, with how far it played in seconds, when it ends or is stopped.
     * Each goes out once.
     */
    public static class PlayEvents {
        private final Context context;
        private AnalyticsEventAudioPlay playEvent;
        private AnalyticsEventAudioDuration durationEvent;

        PlayEvents(Context context) {
            this.context = context;
        }

        public PlayEvents setPlayEvent(AnalyticsEventAudioPlay playEvent) {
            this.playEvent = playEvent;
            return this;
        }

        public PlayEvents setDurationEvent(AnalyticsEventAudioDuration durationEvent) {
            this.durationEvent = durationEvent;
            return this;
        }

        void onStarted() {
            if (playEvent != null) {
                send(playEvent);
                playEvent = null;
            }
        }

        void onEnded(long position) {
            if (durationEvent != null) {
                // Milliseconds are cut down to whole seconds: a position of 61500 gives 61.
                send(durationEvent.withAttribute("duration", (int) (position / 1000)));
                // Cleared after sending, so a stop after the file has already ended sends no
                // second duration.
                durationEvent = null;
            }
        }

        private void send(AnalyticsEventBase event) {
            ((AppContext) context.getApplicationContext()).getAnalytics().send(event);
        }
    }

    /**
     * The context is the app's; the analytics events are sent through it.
     */
    public AudioPlayer(Context context) {
        analytics = new PlayEvents(context);
        // The prepared flag is set before the listener is told, so the listener already sees
        // isPrepared as true.
        mediaPlayer.setOnPreparedListener(player -> {
            prepared = true;
            if (preparedListener != null) {
                preparedListener.onPrepared(this);
            }
        });
        mediaPlayer.setOnCompletionListener(player -> {
            // The whole file's duration is reported, since it played to its end. The state
            // callback is told first, then the completion listener, then the callback.
            analytics.onEnded(getDuration());
            notifyPlaying(false);
            if (completeListener != null) {
                completeListener.onCompletion(this);
            }
            if (callback != null) {
                callback.onCompletion(this);
            }
        });
    }

    /**
     * The playback speed can be set from Android 6 on (MediaPlayer.setPlaybackParams).
     */
    public static boolean isSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public PlayEvents getAnalytics() {
        return analytics;
    }

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    /**
     * Opens the audio file at the path (in place of any file before it) and prepares it in the
     * background; the prepared listener is told when it is ready.
     */
    public LoadResult load(String path) {
        try {
            // Resetting first returns MediaPlayer to its idle state, where setDataSource is
            // allowed, whatever the previous file was doing.
            reset();
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepareAsync();
            return LoadResult.LOADED;
        } catch (IOException e) {
            Log.e("AB-Audio", "Cannot open " + path + ": " + e.getMessage());
            return LoadResult.IO_ERROR;
        }
    }

    /**
     * Opens one of the app's raw clips (the silence clips); prepare() makes it ready.
     */
    public boolean loadResource(Activity activity, int rawId) {
        // Unlike load, this does not reset first, so the player must already be idle. The
        // descriptor is closed when the block ends, after MediaPlayer has been given it.
        try (AssetFileDescriptor file = activity.getResources().openRawResourceFd(rawId)) {
            mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public void prepare() throws IOException {
        mediaPlayer.prepare();
    }

    public boolean isPrepared() {
        return prepared;
    }

    /**
     * The player of the reader's audio session: the session plays itself.
     */
    public AudioPlayer getPlayer() {
        return this;
    }

    public boolean isPlayerReady() {
        return isPrepared();
    }

    public boolean isFirstPlay() {
        return firstPlay;
    }

    public boolean isPlaying() {
        // Checks the flag first, so an unprepared or released MediaPlayer is never asked.
        return prepared && mediaPlayer.isPlaying();
    }

    public void start() {
        mediaPlayer.start();
        // Only the first start after a reset sends the play event; a later resume starts again
        // without one.
        if (firstPlay) {
            analytics.onStarted();
        }
        firstPlay = false;
        if (startListener != null) {
            startListener.onStarted(this);
        }
        notifyPlaying(true);
    }

    /**
     * Goes on from where it was paused; a player that is not ready stays as it is.
     */
    public void resume() {
        if (prepared && !mediaPlayer.isPlaying()) {
            start();
        }
    }

    public void pause() {
        if (isPlaying()) {
            mediaPlayer.pause();
            notifyPlaying(false);
        }
    }

    public void stop() {
        // Does nothing before the file is prepared. The position is read before prepared is
        // cleared, because getPosition returns 0 once it is false.
        if (prepared) {
            analytics.onEnded(getPosition());
            mediaPlayer.stop();
            prepared = false;
            notifyPlaying(false);
        }
    }

    /**
     * Back to no file, ready to load another.
     */
    public void reset() {
        mediaPlayer.reset();
        prepared = false;
        // The next file's first start counts as a first play again.
        firstPlay = true;
    }

    public void release() {
        mediaPlayer.release();
        prepared = false;
    }

    /**
     * In milliseconds, as the times below.
     */
    public long getPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : 0;
    }

    public long getDuration() {
        return prepared ? mediaPlayer.getDuration() : 0;
    }

    public void seekTo(long position) {
        // The long is narrowed to int, the type MediaPlayer.seekTo takes.
        mediaPlayer.seekTo((int) position);
    }

    /**
     * 1 is the normal speed. Where it cannot be set, the audio plays at the normal speed.
     */
    public void setSpeed(float speed) {
        // The speed is not stored: when set before preparing or below Android 6, it is dropped,
        // and nothing reapplies it to a file loaded later.
        if (isSupported() && prepared) {
            boolean playing = mediaPlayer.isPlaying();
            mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(speed));
            // Setting the speed starts a paused player.
            if (!playing) {
                mediaPlayer.pause();
            }
        }
    }

    /**
     * The player's own handling of the end of the file, such as starting it again; the callback
     * is told after it.
     */
    public void setOnCompleteListener(Callback listener) {
        this.completeListener = listener;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void setOnPreparedListener(PreparedListener listener) {
        this.preparedListener = listener;
    }

    public void setStartListener(StartListener listener) {
        this.startListener = listener;
    }

    /**
     * Told when the player starts or stops playing.
     */
    public void setStateCallback(DrawerCallback callback) {
        this.stateCallback = callback;
    }

    private void notifyPlaying(boolean playing) {
        if (stateCallback != null) {
            stateCallback.onPlayingChanged(playing);
        }
    }
}
