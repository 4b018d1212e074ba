/*
 * Tests, under Robolectric, that the book viewer plays a page's audio from its source and
 * highlights the phrase that is playing. Each test opens a book and turns audio on through play,
 * then checks the player's state or its media player's data source. Highlighting is checked by
 * driving the clock with listen and reading the last script evaluated in the current page's web
 * view. The viewer's timer thread runs in real time while the looper runs on the test clock, so
 * listen combines clock steps with short real sleeps. The @After method pauses playback and resets
 * shared state: the choreographer and the reader.audio-folder system property.
 */
package app.reader.fragments;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.sil.app.android.common.components.CustomViewPager;

import app.TestHost;
import app.audio.AudioPlayer;
import app.audio.PlaybackState;
import app.bible.BibleReader;
import app.reader.Launch;
import app.reader.MainActivity;
import app.reader.R;
import app.reader.ReaderApp;
import app.songs.PageAdapter;
import app.ui.MessageDialog;
import app.ui.PlayButton;
import app.views.ReaderView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The book viewer plays a page's audio from where its media source keeps it, and the text of the
 * page follows the audio: the phrase of the timings at the playing position is highlighted.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SpeedShadow.class)
public class AudioFollowTest {

    /**
     * The script line that marks a phrase; a highlighting call's script contains it and ends with
     * the phrase id.
     */
    private static final String HIGHLIGHT = "el.style.backgroundColor = '#FFF59D';";

    private AudioPlayerFragment viewer;
    private CustomViewPager pager;

    @Before
    public void setUp() {
        // The file look-up's background work runs at once; its result comes on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void pause() {
        // The viewer's timer thread runs until playback pauses.
        if (viewer != null) {
            viewer.pauseAudio();
        }
        // Unpaused again, and the folder property cleared, so the next test starts without either.
        ShadowChoreographer.setPaused(false);
        System.clearProperty("reader.audio-folder");
    }

    private static BibleReader library() {
        return ((ReaderApp) RuntimeEnvironment.getApplication()).getBibleReader();
    }

    /**
     * Starts the app, opens the book at the page as the book selector does and turns the audio on
     * with the toolbar's audio item, which plays the page.
     */
    private void play(String bookId, int page) {
        viewer = Launch.openBook(bookId, page);
        // The first child of the pane container is the first pane's pager.
        pager = (CustomViewPager) ((ViewGroup) viewer.requireView().findViewById(R.id.paneContainer)).getChildAt(0);
        shadowOf(viewer.requireActivity()).clickMenuItem(R.id.menu_audio_on);
        // The idle delivers the file look-up's result and starts playback.
        ShadowLooper.idleMainLooper();
    }

    private static AudioPlayer player() {
        return ((ReaderApp) RuntimeEnvironment.getApplication()).getPlayerController().getPlayer();
    }

    /**
     * The audio plays on for the time; then the viewer's timer (a thread that ticks every 200 ms)
     * looks at where it is: the looper is run until the page highlights the phrase (for at most
     * 5 s), or for 500 ms where no phrase is awaited.
     */
    private void listen(long millis, String phrase) throws InterruptedException {
        // Once the reading starts the audio controls slide out (a view animation). An unpaused
        // choreographer moves the clock on by a frame at each frame it draws, so an idle would run
        // on to the animation's end, past the time listened; paused, the frames come as the clock
        // is moved.
        ShadowChoreographer.setPaused(true);
        // Moves the test clock on by exactly the time listened; the player's position follows it.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
        // The deadline is in real time because the timer thread ticks in real time: 500 ms gives
        // it at least two ticks, and 5 s leaves room for a slow tick.
        long end = System.currentTimeMillis() + (phrase == null ? 500 : 5000);
        // The loop ends at the deadline or once the last script ends with "('" + phrase + "')",
        // such as "('2a')". String.valueOf turns a null script into "null", so the check cannot
        // throw before any script has run.
        do {
            // The sleep lets the timer thread tick and post; the idle then runs what it posted.
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        } while (System.currentTimeMillis() < end && (phrase == null || !String.valueOf(lastScript()).endsWith("('" + phrase + "')")));
    }

    private ReaderView view() {
        ChapterFragment page = ((PageAdapter) pager.getAdapter()).getCurrentFragment();
        // The page's web view is the first child of its page container.
        return (ReaderView) ((ViewGroup) page.requireView().findViewById(R.id.page_container)).getChildAt(0);
    }

    private String lastScript() {
        // Null until the view has evaluated any script; the tests where nothing is highlighted
        // assert exactly that.
        return shadowOf(view()).getLastEvaluatedJavascript();
    }

    @Test
    public void theTextFollowsTheAudioFromTheAppsAssets() throws Exception {
        play("MRK", 1);
        assertTrue(player().isPlaying());
        // MRK-001-timing.txt: "1" runs from 0.4 s to 0.8 s, 2a from 0.8 s to 1.2 s, 2b from 1.2 s
        // to 1.6 s. A phrase starts at its start time: at 0.8 s 2a is highlighted, at 1.2 s 2b.
        listen(800, "2a");
        assertTrue(lastScript().contains(HIGHLIGHT));
        assertTrue(lastScript().endsWith("('2a')"));
        // This adds 400 ms to the 800 already listened, so the clock reaches 1.2 s, where 2b
        // starts.
        listen(400, "2b");
        assertTrue(lastScript().contains(HIGHLIGHT));
        assertTrue(lastScript().endsWith("('2b')"));
    }

    @Test
    public void audioFromALocalFolderPlaysAndAPageWithoutTimingsIsNotHighlighted() throws Exception {
        File folder = Files.createTempDirectory("audio").toFile();
        File file = new File(folder, "MRK-002.wav");
        Files.write(file.toPath(), new byte[] {1});
        library().getAppSettings().getSettingsData().findSourceById("f1").setPath(folder.getPath());
        // Granted so that the app may read the file from the folder.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_EXTERNAL_STORAGE");
        play("MRK", 2);
        assertTrue(player().isPlaying());
        assertEquals(DataSource.toDataSource(file.getPath()), ((ShadowMediaPlayer) Shadow.extract(player().getMediaPlayer())).getDataSource());
        // 900 ms would be past a phrase start in a timed page; this page has none, so no script at
        // all is expected.
        listen(900, null);
        assertNull(lastScript());
    }

    /**
     * With phrase highlighting turned off (the reader's setting audio-highlight-phrase) the viewer
     * does not follow the phrases.
     */
    @Test
    public void phraseHighlightingOff() throws Exception {
        // The setting is kept as the string "false" in the reader's settings map.
        library().getAppSettings().getSettingsMap().putString("audio-highlight-phrase", "false");
        play("MRK", 1);
        assertTrue(player().isPlaying());
        // Once the page is loaded, a followed phrase would also be scrolled to.
        ReaderView view = view();
        shadowOf(view).getWebViewClient().onPageFinished(view, ReaderView.BASE_URL);
        listen(900, null);
        assertNull(lastScript());
    }

    private PlayButton playButton() {
        return TestHost.find(viewer.requireView(), PlayButton.class);
    }

    private static DataSource dataSourceOfThePlayer() {
        return ((ShadowMediaPlayer) Shadow.extract(player().getMediaPlayer())).getDataSource();
    }

    /**
     * The first song's audio comes from the remote audio-location service: offline the reader is
     * told so and the audio stays paused; once the service answers (its stand-in from the folder
     * the system property reader.audio-folder names), Play plays the file at the location given,
     * then and when the song is opened again.
     */
    @Test
    public void remoteAudioSaysOfflineAndPlaysFromTheLocationTheServiceGives() throws Exception {
        play("SNG", 1);
        // The first try happens while the service has no answer, so the reader gets the offline
        // message.
        assertEquals("The audio could not be found online", ShadowToast.getTextOfLatestToast());
        assertEquals(PlaybackState.PAUSED, playButton().getAudioState());

        File folder = Files.createTempDirectory("remote").toFile();
        File file = new File(folder, "SAMPLE/SNG-001.wav");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] {1});
        // Set only after the first try, so the service answers on the second try and not the
        // first.
        System.setProperty("reader.audio-folder", folder.getPath());
        playButton().performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(player().isPlaying());
        assertEquals(DataSource.toDataSource("file://" + file.getPath()), dataSourceOfThePlayer());

        // Back at the song later, its audio is known by the name kept from the location.
        MainActivity activity = (MainActivity) viewer.requireActivity();
        // Opening another book and then the song again gives a new viewer; playing must then find
        // the file by the name kept.
        Launch.openBook(activity, "MRK", 1);
        viewer = Launch.openBook(activity, "SNG", 1);
        playButton().performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(player().isPlaying());
        assertEquals(DataSource.toDataSource("file://" + file.getPath()), dataSourceOfThePlayer());
    }

    /**
     * Jude's audio comes from a download source, here served from this machine. The page asks
     * first; a file the server doesn't have says so and stays paused. Asked again, the file is
     * fetched once, by the viewer alone, and plays; back at the page later, it plays without
     * asking.
     */
    @Test
    public void audioToDownloadIsFetchedOnceAfterAskingAndPlaysFromThenOn() throws Exception {
        File served = Files.createTempDirectory("served").toFile();
        List<String> asked = new ArrayList<>();
        // Port 0 lets the system choose a free port, which the page's URL reads back from the
        // server.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            File file = new File(served, exchange.getRequestURI().getPath());
            // Each request is logged as its path and whether the file existed, so the assertions
            // see how many fetches were made and in what order.
            asked.add(exchange.getRequestURI().getPath() + " " + file.isFile());
            byte[] bytes = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
            // A missing file gets 404 with length -1, meaning no body; a present file gets 200
            // with its length.
            exchange.sendResponseHeaders(file.isFile() ? 200 : 404, file.isFile() ? bytes.length : -1);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        try {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.INTERNET");
            viewer = Launch.openBook("JUD", 1);
            // The URL is set after the book is loaded, so the page asks this server on its chosen
            // port.
            library().getCurrentBook().findPage(1).getSection().getFile().setUrl("http://localhost:" + server.getAddress().getPort() + "/JUD-001.wav");
            shadowOf(viewer.requireActivity()).clickMenuItem(R.id.menu_audio_on);
            ShadowLooper.idleMainLooper();
            // The viewer asks before downloading; answering yes sends the request, which gets a
            // 404 while the file is not there yet.
            answerYes();
            assertEquals("Audio file not found: JUD-001.wav", ShadowToast.getTextOfLatestToast());
            assertEquals(PlaybackState.PAUSED, playButton().getAudioState());

            // From here the server has the file, so the next request gets a 200.
            Files.write(new File(served, "JUD-001.wav").toPath(), new byte[] {1, 2, 3});
            playButton().performClick();
            ShadowLooper.idleMainLooper();
            answerYes();
            // Exactly two requests: the 404, then the fetch that succeeded.
            assertEquals(List.of("/JUD-001.wav false", "/JUD-001.wav true"), asked);
            // No DownloadManager request shows that the viewer fetched the file itself.
            assertEquals(0, shadowOf((DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
            // The fetched file lands in the file store's folder for source d1.
            String downloaded = ((ReaderApp) RuntimeEnvironment.getApplication()).getDocumentSession().getFileStore().getPathFor(library().getAppSettings().getSettingsData().findSourceById("d1")) + "/JUD-001.wav";
            assertTrue(player().isPlaying());
            assertEquals(DataSource.toDataSource(downloaded), dataSourceOfThePlayer());

            MainActivity activity = (MainActivity) viewer.requireActivity();
            Launch.openBook(activity, "MRK", 1);
            viewer = Launch.openBook(activity, "JUD", 1);
            // Back at the page, the downloaded file plays with no question asked.
            assertNull(viewer.getParentFragmentManager().findFragmentByTag("Fragment-Dialog"));
            assertTrue(player().isPlaying());
            assertEquals(DataSource.toDataSource(downloaded), dataSourceOfThePlayer());
            // Still two requests, so returning to the page fetched nothing.
            assertEquals(2, asked.size());
        } finally {
            // Stopped with no delay in finally, so the server ends even when an assertion fails.
            server.stop(0);
        }
    }

    private void answerYes() {
        // The question is shown under the tag "Fragment-Dialog"; if no question is showing, the
        // lookup returns null and the test fails.
        MessageDialog ask = (MessageDialog) viewer.getParentFragmentManager().findFragmentByTag("Fragment-Dialog");
        ((AlertDialog) ask.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }
}
