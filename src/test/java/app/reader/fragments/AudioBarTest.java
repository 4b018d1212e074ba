/*
 * Opens Mark in the book viewer, turns audio on with the toolbar item, and drives the audio bar's
 * views, checking the app's AudioPlayer and Robolectric's shadow MediaPlayer. Views are found by
 * type with a depth-first search from the bar or the viewer. Time moves only when a test idles the
 * main looper for a given span, so playing for a while is an idle with a duration. The viewer's
 * phrase timer is a real thread, so it is waited for by polling. Page 2's audio comes from a
 * one-byte file in a temporary folder set as source f1, and @After pauses playback so the timer
 * thread ends with the test.
 */
package app.reader.fragments;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.audio.AudioPlayer;
import app.audio.PlaybackState;
import app.caption.BookOptions;
import app.controls.RepeatButton;
import app.reader.Launch;
import app.reader.MainActivity;
import app.reader.R;
import app.reader.ReaderApp;
import app.settings.RepeatMode;
import app.songs.PageAdapter;
import app.ui.PlayButton;
import app.views.ReaderView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The audio bar of the book viewer: turned on by the reader, it plays the page's audio, pauses it,
 * shows where it is, moves on, repeats it and sets its speed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SpeedShadow.class)
public class AudioBarTest {

    /**
     * All four fields are set by open(), so they are only valid in tests that have called it.
     */
    private MainActivity activity;
    private ReaderApp app;
    private AudioPlayerFragment viewer;
    private View bar;

    @Before
    public void setUp() {
        // The look-up of an audio file in a folder runs at once; its result comes on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void pause() {
        // The viewer's timer thread runs until playback pauses; left running, it would go on
        // into the next tests.
        if (viewer != null) {
            // A test that fails before open() leaves the viewer null.
            viewer.pauseAudio();
        }
    }

    /**
     * Starts the app and opens Mark at the page, as the book selector does.
     */
    private void open(int page) {
        // This form of openBook starts the app itself; the form given an activity reuses a running
        // one.
        viewer = Launch.openBook("MRK", page);
        activity = (MainActivity) viewer.requireActivity();
        app = (ReaderApp) activity.getApplication();
        bar = viewer.getView().findViewById(R.id.controlsContainer);
    }

    /**
     * The reader turns the audio on with the toolbar's audio item.
     */
    private void turnAudioOn() {
        shadowOf(activity).clickMenuItem(R.id.menu_audio_on);
        // The idle lets the playback started by the menu item begin before the test goes on.
        ShadowLooper.idleMainLooper();
    }

    private AudioPlayer player() {
        return app.getPlayerController().getPlayer();
    }

    private <T extends View> T find(Class<T> type, View view) {
        // The view itself is checked before its children, so the first match in depth-first order
        // is returned, or null when there is none.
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
    public void thePlayButtonPausesAndPlaysAgain() {
        open(1);
        turnAudioOn();
        PlayButton button = find(PlayButton.class, bar);
        button.performClick();
        // Right after the click the player has stopped and the button shows the paused state.
        assertFalse(player().isPlaying());
        assertEquals(PlaybackState.PAUSED, button.getAudioState());
        // A pause in the audio's first second holds.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertFalse(player().isPlaying());
        assertEquals(PlaybackState.PAUSED, button.getAudioState());
        button.performClick();
        assertTrue(player().isPlaying());
        assertEquals(PlaybackState.PLAYING, button.getAudioState());
    }

    @Test
    public void theSeekBarAndTheTimesFollowThePlayback() {
        open(1);
        // The style is set before audio is turned on, so the row is visible from the start.
        app.getBibleReader().getAppSettings().getSettingsMap().putString("audio-seekbar-style", "show-always");
        turnAudioOn();
        SeekBar seekBar = find(SeekBar.class, bar);
        ViewGroup row = (ViewGroup) seekBar.getParent();
        assertEquals(View.VISIBLE, row.getVisibility());
        // 500 ms of looper time plays 500 ms of the shadow player, and the pause then fixes the
        // position read below.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        find(PlayButton.class, bar).performClick();
        // The bar's range is the page's length in ms (2000), so the progress is the position.
        assertEquals(player().getPosition(), seekBar.getProgress());
        assertTrue(seekBar.getProgress() >= 500);
        // Child 2 of the row holds the total length: 2000 ms shows as 0:02.
        assertEquals("0:02", ((TextView) row.getChildAt(2)).getText().toString());
        // Calling the listener with fromUser true is what makes the bar seek the player.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        ShadowLooper.idleMainLooper();
        assertEquals(1500, player().getPosition());
        // Child 0 holds the elapsed time: 1500 ms shows as 0:01, so seconds are cut, not rounded.
        assertEquals("0:01", ((TextView) row.getChildAt(0)).getText().toString());
    }

    /** The bar's buttons left to right: back, previous phrase, play, next phrase, next page. */
    private View button(int index) {
        // The buttons are the children of the play button's parent, so index 2 is the play button
        // itself.
        return ((ViewGroup) find(PlayButton.class, bar).getParent()).getChildAt(index);
    }

    /** The name of the icon the button shows. */
    private String icon(int index) {
        // The name comes from the resource id the drawable was made from, as the shadow records
        // it.
        return activity.getResources().getResourceEntryName(shadowOf(((ImageView) button(index)).getDrawable()).getCreatedFromResId());
    }

    /**
     * The viewer's timer is a thread: the looper is run until it has highlighted the phrase on the
     * shown page (for at most 5 s).
     */
    private void awaitHighlight(String phrase) throws InterruptedException {
        ChapterFragment page = ((PageAdapter) find(androidx.viewpager.widget.ViewPager.class, viewer.getView()).getAdapter()).getCurrentFragment();
        ReaderView view = find(ReaderView.class, page.requireView());
        // At most 500 rounds of 10 ms, about 5 s; String.valueOf turns a missing script into
        // "null", so the loop keeps waiting until a script ends with the phrase call.
        for (int i = 0; i < 500 && !String.valueOf(shadowOf(view).getLastEvaluatedJavascript()).endsWith("('" + phrase + "')"); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }

    private int shownPage() {
        // The pager's index equals the page number here, as the asserts on page 2 show: index 2
        // and page number 2.
        return ((androidx.viewpager.widget.ViewPager) find(androidx.viewpager.widget.ViewPager.class, viewer.getView())).getCurrentItem();
    }

    /** MRK 2's audio is in a local folder (audio source f1), which the reader lets the app read. */
    private void putPage2AudioInAFolder() throws Exception {
        // The permission lets the app read the folder; the file's single byte is never decoded,
        // since playback goes through the shadow player.
        shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE");
        File folder = Files.createTempDirectory("audio").toFile();
        Files.write(new File(folder, "MRK-002.wav").toPath(), new byte[] {1});
        app.getBibleReader().getAppSettings().getSettingsData().findSourceById("f1").setPath(folder.getPath());
    }

    @Test
    public void theNextAndPreviousButtonsStepThroughThePhrasesAndPages() throws Exception {
        open(1);
        putPage2AudioInAFolder();
        turnAudioOn();
        // The viewer's timer (a thread) finds the playing phrase, s1, and highlights it; two steps
        // on reach 2a, one back is 1.
        awaitHighlight("s1");
        button(3).performClick();
        button(3).performClick();
        ShadowLooper.idleMainLooper();
        // Each step moves to a phrase start: 800 ms after two steps on, 400 ms after one back, and
        // playback keeps running.
        assertEquals(800, player().getPosition());
        assertTrue(player().isPlaying());
        button(1).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(400, player().getPosition());
        // The next-page button moves the pager to index 2 and the reader's current page to 2.
        button(4).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2, shownPage());
        assertEquals(2, app.getBibleReader().getCurrentPage().getNumber());
        // Index 2 is left out because it is the play button.
        assertEquals(List.of("ic_previous", "ic_skip_previous", "ic_next", "ic_skip_next"), List.of(icon(0), icon(1), icon(3), icon(4)));
    }

    /**
     * A swipe to the next page stops the audio; Play then plays the new page's audio from its
     * start. A chapter opened from the selector after that plays its own.
     */
    @Test
    public void afterASwipePlayPlaysTheNewPagesAudio() throws Exception {
        open(1);
        putPage2AudioInAFolder();
        turnAudioOn();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        find(androidx.viewpager.widget.ViewPager.class, viewer.getView()).setCurrentItem(2);
        ShadowLooper.idleMainLooper();
        // The swipe leaves the player paused instead of carrying page 1's audio on.
        assertEquals(PlaybackState.PAUSED, find(PlayButton.class, bar).getAudioState());
        find(PlayButton.class, bar).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(player().isPlaying());
        // Under 500 ms, while page 1 had reached 500, shows that page 2 started from its
        // beginning.
        assertTrue(player().getPosition() < 500);
        // The player's source is f1's folder plus "/MRK-002.wav".
        assertEquals(DataSource.toDataSource(app.getBibleReader().getAppSettings().getSettingsData().findSourceById("f1").getPath() + "/MRK-002.wav"),
                ((ShadowMediaPlayer) Shadow.extract(player().getMediaPlayer())).getDataSource());

        // Opening Mark 1 from the running activity returns the same viewer, moves it back to index
        // 1 and keeps the audio playing.
        assertEquals(viewer, Launch.openBook(activity, "MRK", 1));
        assertTrue(player().isPlaying());
        assertEquals(1, shownPage());
    }

    @Test
    public void theRepeatButtonGoesThroughTheModesAndShowsAHintForAWhile() {
        BookOptions features = ((ReaderApp) RuntimeEnvironment.getApplication()).getBibleReader().getAppSettings().getSettingsMap();
        // Both flags are set before open(), so the bar is built with the repeat button and its
        // hint.
        features.putBoolean("audio-repeat-mode-button", true);
        features.putBoolean("audio-repeat-mode-hint", true);
        open(1);
        turnAudioOn();
        RepeatButton repeat = find(RepeatButton.class, bar);
        assertEquals(View.VISIBLE, repeat.getVisibility());
        RepeatMode first = repeat.getRepeatMode();
        repeat.performClick();
        RepeatMode second = repeat.getRepeatMode();
        // Modes are compared by identity; each click must give a mode different from the one
        // before.
        assertFalse(second == first);
        // The chosen mode is stored as its value string under "repeat-mode" in the state
        // preferences.
        assertEquals(second.getValue(), app.getBibleReader().getAppSettings().getStatePrefs().getString("repeat-mode", null));
        ViewGroup panes = viewer.getView().findViewById(R.id.paneContainer);
        // The hint is the pane container's last child and hides after 1500 ms of looper time.
        View hint = panes.getChildAt(panes.getChildCount() - 1);
        assertEquals(View.VISIBLE, hint.getVisibility());
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, hint.getVisibility());
        repeat.performClick();
        assertFalse(repeat.getRepeatMode() == second);
    }

    @Test
    public void theSpeedButtonAsksForTheSpeedAndTheAudioPlaysAtTheSpeedSet() {
        open(1);
        // The speed button is child 2 of the repeat button's parent.
        View speedButton = ((ViewGroup) find(RepeatButton.class, bar).getParent()).getChildAt(2);
        speedButton.performClick();
        ShadowLooper.idleMainLooper();
        // The speed popup's rows each open the list of speeds, where 1.4x is chosen.
        ((ListView) shadowOf(app).getLatestPopupWindow().getContentView()).performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        DialogFragment speeds = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Fragment-Settings-List");
        // The dialog's rows follow the order of the option values, so a value's index in that
        // array is its row.
        int row = Arrays.asList(app.getBibleReader().getSettings().findSetting("audio-speed").getOptionValues()).indexOf("1.4");
        // the speeds are listed by their texts, 1.0 as "Normal"
        assertEquals("Normal", ((AlertDialog) speeds.getDialog()).getListView().getAdapter().getItem(
                Arrays.asList(app.getBibleReader().getSettings().findSetting("audio-speed").getOptionValues()).indexOf("1.0")));
        ((AlertDialog) speeds.getDialog()).getListView().performItemClick(null, row, row);
        turnAudioOn();
        // The delta of 0f demands exactly 1.4 on the media player's playback parameters.
        assertEquals(1.4f, player().getMediaPlayer().getPlaybackParams().getSpeed(), 0f);
        assertTrue(player().isPlaying());
    }

    /** At the end of the page's audio: stop there, play the page again, or go on to the next page. */
    @Test
    public void atTheEndOfThePageTheRepeatModeSaysWhatFollows() throws Exception {
        open(1);
        putPage2AudioInAFolder();
        app.getBibleReader().getAppSettings().setRepeatMode(RepeatMode.REPEAT_OFF_STOP_AT_END_OF_PAGE);
        turnAudioOn();
        // 2100 ms passes the end of page 1's 2000 ms audio, so the repeat mode decides what
        // follows.
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
        assertEquals(1, shownPage());
        assertEquals(PlaybackState.PAUSED, find(PlayButton.class, bar).getAudioState());
        // Stopping at the end of a page leaves the bar on screen.
        assertEquals(View.VISIBLE, bar.getVisibility());

        app.getBibleReader().getAppSettings().setRepeatMode(RepeatMode.REPEAT_PAGE);
        find(PlayButton.class, bar).performClick();
        // Repeat page is set before Play; 100 ms past the end, the page is playing again from its
        // start, hence under 500 ms.
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
        assertEquals(1, shownPage());
        assertTrue(player().isPlaying());
        assertTrue(player().getPosition() < 500);

        app.getBibleReader().getAppSettings().setRepeatMode(RepeatMode.REPEAT_OFF_CONTINUE_TO_NEXT_PAGE);
        // Changed while playing, the mode takes effect at the next end of the page, moving on to
        // index 2 and its audio.
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
        assertEquals(2, shownPage());
        assertTrue(player().isPlaying());
    }

    /**
     * Back early in a page goes to the previous page, at its last phrase; later on (below), a page
     * without timings stops where it is.
     */
    @Test
    public void backEarlyInAPageGoesToThePreviousPage() throws Exception {
        open(2);
        putPage2AudioInAFolder();
        turnAudioOn();
        assertTrue(player().isPlaying());
        button(0).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, shownPage());
        // 1600 ms is where the back button puts playback on page 1, its last phrase.
        assertEquals(1600, player().getPosition());
        assertTrue(player().isPlaying());
    }

    @Test
    public void backLaterInAPageWithoutTimingsStopsThere() throws Exception {
        open(2);
        // Every source now reports a length of 10000 ms and no preparation delay, so page 2 has an
        // untimed file long enough to be 3500 ms in.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        putPage2AudioInAFolder();
        turnAudioOn();
        ShadowLooper.idleMainLooper(3500, TimeUnit.MILLISECONDS);
        button(0).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2, shownPage());
        // The player may be null once playback has stopped, hence the check before isPlaying.
        assertFalse(player() != null && player().isPlaying());
    }

    /**
     * By default the seek bar shows only for a page without timings whose audio is one file of an
     * hour or more (show-always is in the test above).
     */
    @Test
    public void theSeekBarIsHiddenByDefaultForATimedPage() {
        open(1);
        turnAudioOn();
        // Page 1 has timings, so by default the seek bar's row stays hidden.
        assertEquals(View.GONE, ((View) find(SeekBar.class, bar).getParent()).getVisibility());
    }

    @Test
    public void theSeekBarShowsByDefaultForAnHourLongUntimedFile() throws Exception {
        open(2);
        putPage2AudioInAFolder();
        turnAudioOn();
        View row = (View) find(SeekBar.class, bar).getParent();
        // Page 2's untimed file is short at first, so the row starts hidden.
        assertEquals(View.GONE, row.getVisibility());
        // The page's file is an hour long; the bar is updated when the reader pauses.
        app.getBibleReader().getCurrentBook().findPage(2).getSection().getFile().setLength(3600000);
        find(PlayButton.class, bar).performClick();
        assertEquals(View.VISIBLE, row.getVisibility());
    }
}
