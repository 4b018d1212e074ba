/*
 * Tests, under Robolectric, how the audio fragment finds a page's audio file and which listener
 * callback it reports. A folder source reports an error until the file exists, then reports ready
 * with the file's path. A download source reports download with the track's alias, and starting
 * the file action queues a DownloadManager request. Each look-up goes through lookFor, which loads
 * the book, asks the fragment, then idles the main looper so the background result reaches the
 * listener before the recorded events are checked.
 */
package app.reader.fragments;

import android.app.DownloadManager;
import android.content.Context;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.TestHost;
import app.audio.AudioEvent;
import app.audio.AudioRequest;
import app.bible.Bible;
import app.bible.BibleReader;
import app.bible.Book;
import app.caption.MediaSource;
import app.caption.MediaSourceList;
import app.layoutdialog.LayoutModeDialog;
import app.reader.Launch;
import app.reader.MainActivity;
import app.reader.ReaderApp;
import app.views.ReaderView;
import app.widgets.FileEventListener;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The audio file of a page is looked for where its media source says, before it is played.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioFilesTest {

    private BibleReader library;
    private Bible bible;
    private BaseAudioFragment screen;
    /**
     * Filled by the listener in call order, so an assertion checks both which callbacks ran and in
     * what order; a test clears it between look-ups.
     */
    private final List<String> events = new ArrayList<>();

    /**
     * Ready records the path found and download records the track's alias, which the assertions
     * compare; streaming and error record only a tag.
     */
    private final FileEventListener listener = new FileEventListener() {
        public void onFileReadyForPlayback(AudioEvent event) {
            events.add("ready " + event.getTrack().getFilePath());
        }

        public void onFileNeedsStreaming(AudioEvent event) {
            events.add("stream");
        }

        public void onFileNeedsDownload(AudioEvent event) {
            events.add("download " + event.getTrack().getAlias());
        }

        public void onFileError(AudioEvent event) {
            events.add("error");
        }
    };

    @Before
    public void setUp() {
        // The file look-up's background work runs at once; its result comes on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        library = ((ReaderApp) RuntimeEnvironment.getApplication()).getBibleReader();
        bible = library.findBook("C01");
        MainActivity host = Launch.start().get();
        // commitNow attaches the fragment at once, so prepareAudioFile and requireActivity can be
        // used right after setUp.
        screen = LayoutModeDialog.newInstance(library);
        host.getSupportFragmentManager().beginTransaction().add(screen, "audio").commitNow();
    }

    private void lookFor(String bookId, int page) {
        Book book = bible.findBook(bookId);
        library.loadBook(bible, book);
        screen.prepareAudioFile(book.getSectionFor(book.findPage(page)), listener);
        // Without this idle the result posted to the main looper has not reached the listener yet,
        // and events would still be empty.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void audioFromALocalFolder() throws Exception {
        File folder = Files.createTempDirectory("audio").toFile();
        library.getAppSettings().getSettingsData().findSourceById("f1").setPath(folder.getPath());
        lookFor("MRK", 2);
        // With the folder still empty, the look-up reports an error, not a download or a stream.
        assertEquals(List.of("error"), events);

        Files.write(new File(folder, "MRK-002.wav").toPath(), new byte[] {1});
        // Cleared so that the second look-up's events are compared on their own.
        events.clear();
        lookFor("MRK", 2);
        assertEquals(List.of("ready " + new File(folder, "MRK-002.wav").getPath()), events);
    }

    /**
     * A book's audio in a local folder is looked for when its page is shown with the audio off: the
     * file found is played from there.
     */
    @Test
    public void aBooksAudioInAFolderIsLookedForWhenItsPageIsShown() throws Exception {
        File folder = Files.createTempDirectory("audio").toFile();
        Files.write(new File(folder, "MRK-002.wav").toPath(), new byte[] {1});
        library.getAppSettings().getSettingsData().findSourceById("f1").setPath(folder.getPath());
        AudioPlayerFragment viewer = Launch.openBook((MainActivity) screen.requireActivity(), "MRK", 2);
        ReaderView page = TestHost.find(viewer.requireView(), ReaderView.class);
        // Calling onPageFinished by hand is what starts the look-up here; the idle then delivers
        // its result.
        shadowOf(page).getWebViewClient().onPageFinished(page, ReaderView.BASE_URL);
        shadowOf(Looper.getMainLooper()).idle();
        // The file found is stored on the page's section, which is where the path is read back
        // from.
        assertEquals(new File(folder, "MRK-002.wav").getPath(), bible.findBook("MRK").findPage(2).getSection().getFile().getFilePath());
    }

    @Test
    public void audioThroughTheDownloadManager() {
        lookFor("JUD", 1);
        // Jude's source is a download source, so the look-up asks for a download named by the
        // alias.
        assertEquals(List.of("download JUD-001.wav"), events);

        MediaSourceList sources = library.getAppSettings().getSettingsData();
        MediaSource source = sources.findSourceById("d1");
        // The request carries the source's URL joined with the file name, that name as alias, and
        // the source's index in the list.
        AudioRequest request = new AudioRequest(bible.findBook("JUD"), 1, "en", source.getUrl() + "JUD-001.wav", "JUD-001.wav", sources.indexOf(source));
        screen.startFileAction(request, false, null);
        DownloadManager manager = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
        // startFileAction keeps the queued download's id as a string in the state preferences; if
        // nothing was queued, the empty default makes parseLong throw and the test fails.
        long id = Long.parseLong(library.getAppSettings().getStatePrefs().getString("download-id", ""));
        ShadowDownloadManager.ShadowRequest queued = shadowOf(shadowOf(manager).getRequest(id));
        assertEquals("https://audio.example.org/sample/JUD-001.wav", queued.getUri().toString());
        String folder = ((ReaderApp) RuntimeEnvironment.getApplication()).getDocumentSession().getFileStore().getPathFor(source);
        // The destination is the file store's folder for this source, given as a file URI.
        assertEquals("file://" + folder + "/JUD-001.wav", queued.getDestination().toString());
    }
}
