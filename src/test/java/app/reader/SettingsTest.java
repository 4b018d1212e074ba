/*
 * Opens the drawer's settings screen, changes settings in its list, and checks that they take
 * effect on the book page, on the drawer and on the window after back. Rows are clicked by their
 * position in the reader's SettingsList. Rows that offer choices open a dialog tagged
 * "Fragment-Settings-List", where an option is picked by its index. Every step that posts work is
 * followed by an idle of the main looper so the asserts see its result. The second test also ends
 * the process, starts the app again to check the choices were stored, then serves a three-byte
 * file from a local HTTP server to check the download runs without asking.
 */
package app.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.Menu;
import android.view.WindowManager;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;

import app.TestHost;
import app.bible.BibleReader;
import app.reader.fragments.AudioPlayerFragment;
import app.reader.fragments.SpeedShadow;
import app.settings.SettingsList;
import app.views.ReaderView;

/**
 * The settings screen reached from the drawer: a setting changed there is applied to the book
 * page when the screen is left with back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SpeedShadow.class)
public class SettingsTest {

    /**
     * Set by each test's launch and read by every helper below, so no helper can be called before
     * it is set.
     */
    private MainActivity app;

    @Test
    public void verseNumbersTurnedOffLeaveThePageOnBack() {
        app = Launch.startOnMark();
        // Before any change the page holds elements of class "v", which this test treats as the
        // verse numbers.
        assertTrue(html().contains("class=\"v\""));

        // The listener is called directly, so the screen change it makes is only seen after the
        // looper is idled.
        app.onNavigationItemSelected(drawer().findItem(400));
        ShadowLooper.idleMainLooper();
        // The setting's index in the SettingsList is used as its row in the ListView, so the list
        // must show the settings in that order.
        int row = settings().indexOf(settings().findSetting("show-verse-numbers"));
        ListView list = (ListView) shown().getView();
        // The row starts checked, so one click turns it off.
        assertTrue(list.isItemChecked(row));
        // performItemClick is given a row view built from the adapter, so it needs no laid-out
        // child at that position.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        assertFalse(list.isItemChecked(row));

        app.getOnBackPressedDispatcher().onBackPressed();
        ShadowLooper.idleMainLooper();
        // html() is also the assert's message, so a failure prints the whole page.
        assertFalse(html(), html().contains("class=\"v\""));
        // The page made after the change still shows its pictures.
        Launch.openBook(app, "MRK", 2);
        assertTrue(html(), html().contains("<img src=\"illustrations/lamp.png\" />"));
    }

    /**
     * Keep screen on, the interface language (French, which the sample has texts for) and the
     * audio download (Automatic) take effect on return from the settings, and are kept for the
     * next start of the app's process: Jude's audio, from a download source, is fetched unasked.
     */
    @Test
    public void keepScreenOnTheLanguageAndAudioDownloadApplyOnBackAndSurviveARestart() throws Exception {
        app = Launch.start().get();
        app.onNavigationItemSelected(drawer().findItem(400));
        ShadowLooper.idleMainLooper();
        ListView list = (ListView) shown().getView();
        // This row toggles on a single click; the next one opens a dialog instead.
        int row = settings().indexOf(settings().findSetting("keep-screen-on"));
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        row = settings().indexOf(settings().findSetting("interface-language"));
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        // The idle lets the dialog fragment be added before it is looked up by its tag.
        ShadowLooper.idleMainLooper();
        ListView options = ((AlertDialog) ((DialogFragment) app.getSupportFragmentManager()
                .findFragmentByTag("Fragment-Settings-List")).getDialog()).getListView();
        options.performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();
        row = settings().indexOf(settings().findSetting("audio-download-mode"));
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ((DialogFragment) app.getSupportFragmentManager()
                .findFragmentByTag("Fragment-Settings-List")).getDialog()).getListView().performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();
        // Back, as the device's button gives it to the activity
        app.onBackPressed();
        ShadowLooper.idleMainLooper();
        // The drawer title is read again after back, when the chosen language has been applied.
        assertEquals("Paramètres", drawer().findItem(400).getTitle().toString());
        assertTrue(screenKeptOn());

        // A fresh start after the process ends shows that all three choices were stored and not
        // only held in memory.
        Launch.endProcess();
        app = Launch.start().get();
        assertEquals("Paramètres", drawer().findItem(400).getTitle().toString());
        assertTrue(screenKeptOn());
        assertTrue(settings().findSetting("keep-screen-on").isChecked());

        // Port 0 lets the system pick a free port, which is read back when the audio file's URL is
        // built; a backlog of 0 uses the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            // The declared length of 3 matches the three bytes written, and closing the exchange
            // ends the response.
            exchange.sendResponseHeaders(200, 3);
            exchange.getResponseBody().write(new byte[] {1, 2, 3});
            exchange.close();
        });
        server.start();
        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        AudioPlayerFragment viewer = Launch.openBook(app, "JUD", 1);
        // Page 1's audio URL is pointed at the local server after the book is open but before
        // audio is turned on, so the download uses it.
        library().getCurrentBook().findPage(1).getSection().getFile().setUrl("http://localhost:" + server.getAddress().getPort() + "/JUD-001.wav");
        shadowOf(app).clickMenuItem(R.id.menu_audio_on);
        ShadowLooper.idleMainLooper();
        viewer.pauseAudio();
        server.stop(0);
        // No "Fragment-Dialog" fragment means the app did not ask before downloading.
        assertNull(app.getSupportFragmentManager().findFragmentByTag("Fragment-Dialog"));
        DocumentSession session = ((ReaderApp) app.getApplication()).getDocumentSession();
        // The file is expected under the store's folder for source d1, named as the last part of
        // the URL.
        assertTrue(new File(session.getFileStore().getPathFor(library().getAppSettings().getSettingsData().findSourceById("d1")), "JUD-001.wav").isFile());
    }

    private BibleReader library() {
        return ((ReaderApp) app.getApplication()).getBibleReader();
    }

    private SettingsList settings() {
        return library().getSettings();
    }

    private Menu drawer() {
        return ((NavigationView) app.findViewById(R.id.nav_view)).getMenu();
    }

    /**
     * Keep-screen-on lives in the window's layout flags, so it is tested with a bit mask.
     */
    private boolean screenKeptOn() {
        return (app.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    private Fragment shown() {
        return app.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /**
     * The HTML TestHost reads from the first ReaderView under the fragment shown in R.id.content.
     */
    private String html() {
        return TestHost.page(TestHost.find(shown().getView(), ReaderView.class));
    }
}
