package app.reader.fragments;

import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.concurrent.TimeUnit;

import app.audio.AudioPlayer;
import app.audio.PlaybackState;
import app.bible.Bible;
import app.bible.Book;
import app.reader.R;
import app.reader.ReaderApp;
import app.ui.PlayButton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The audio bar of the book viewer: turned on by the reader, it plays the page's audio, pauses it,
 * shows where it is, moves on, repeats it and sets its speed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioBarTest.ShadowSpeedPlayer.class)
public class AudioBarTest {

    /**
     * Robolectric's media player has no playback parameters (the speed); this one keeps them.
     */
    @Implements(MediaPlayer.class)
    public static class ShadowSpeedPlayer extends ShadowMediaPlayer {
        private PlaybackParams params = new PlaybackParams();

        @Implementation
        protected PlaybackParams getPlaybackParams() {
            return params;
        }

        @Implementation
        protected void setPlaybackParams(PlaybackParams params) {
            this.params = params;
        }
    }

    private ReaderApp app;
    private AudioPlayerFragment viewer;
    private View bar;

    /**
     * Opens the viewer on the page of Mark, as the reader activity does once it has gone there.
     */
    private void open(int page) {
        ChapterHost.hearSampleAudio();
        ChapterHost host = Robolectric.buildActivity(ChapterHost.class).setup().get();
        app = (ReaderApp) host.getApplication();
        app.getBibleReader().reloadBooks();
        Bible bible = app.getBibleReader().findBook("C01");
        Book book = bible.findPage("MRK");
        app.getDocumentSession().selectBook(bible, book);
        app.getDocumentSession().navigateTo(bible, book, book.findPage(page), false);
        viewer = AudioPlayerFragment.newInstance("MRK");
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, viewer).commitNow();
        bar = viewer.getView().findViewById(R.id.controlsContainer);
    }

    /**
     * The reader turns the audio on (the reader activity's audio button).
     */
    private void turnAudioOn() {
        app.getAudioController().turnOn();
        viewer.showAndInitializePlayer(false);
        ShadowLooper.idleMainLooper();
    }

    private AudioPlayer player() {
        return app.getPlayerController().getPlayer();
    }

    private <T extends View> T find(Class<T> type, View view) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(type, ((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void theBarShowsWhenTheAudioIsTurnedOnAndPlaysThePage() {
        open(1);
        assertEquals(View.GONE, bar.getVisibility());
        turnAudioOn();
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertTrue(player().isPlaying());
        assertEquals(PlaybackState.PLAYING, find(PlayButton.class, bar).getAudioState());
    }

    @Test
    public void thePlayButtonPausesAndPlaysAgain() {
        open(1);
        turnAudioOn();
        PlayButton button = find(PlayButton.class, bar);
        button.performClick();
        assertFalse(player().isPlaying());
        assertEquals(PlaybackState.PAUSED, button.getAudioState());
        button.performClick();
        assertTrue(player().isPlaying());
        assertEquals(PlaybackState.PLAYING, button.getAudioState());
    }

    @Test
    public void theSeekBarAndTheTimesFollowThePlayback() {
        open(1);
        app.getBibleReader().getSettings2().getSettingsMap().putString("audio-seekbar-style", "show-always");
        turnAudioOn();
        SeekBar seekBar = find(SeekBar.class, bar);
        ViewGroup row = (ViewGroup) seekBar.getParent();
        assertEquals(View.VISIBLE, row.getVisibility());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        find(PlayButton.class, bar).performClick();
        // The bar's range is the page's length in ms (2000), so the progress is the position.
        assertEquals(player().getPosition(), seekBar.getProgress());
        assertTrue(seekBar.getProgress() >= 500);
        assertEquals("0:02", ((TextView) row.getChildAt(2)).getText().toString());
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        ShadowLooper.idleMainLooper();
        assertEquals(1500, player().getPosition());
        assertEquals("0:01", ((TextView) row.getChildAt(0)).getText().toString());
    }
}
