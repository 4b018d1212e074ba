/*
 * Checks the screens reached from the launcher's drawer and the toolbar's Edit item in a
 * Robolectric-run app. Every test starts from a fresh launch held in a field. Drawer items are
 * chosen by calling the activity's navigation handler directly, and the looper is then idled so
 * that the new fragment and title are in place. The shown fragment, the toolbar's title view,
 * popup windows and started intents are then inspected.
 */
package app.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.TestHost;
import app.bible.BibleReader;
import app.reader.fragments.ContentsFragment;
import app.reader.fragments.PlaybackSpeedFragment;
import app.ui.ReaderFragment;
import app.views.ReaderView;

/**
 * The app's own screens reached from the drawer of the launcher: the drawer's labels, About,
 * Share app, the sample's navigation link and the settings screen; and Edit in the toolbar's menu
 * on the launcher's contents screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppScreensTest {

    /**
     * JUnit makes a new instance for each test, so every test gets its own launch.
     */
    private final MainActivity app = Launch.start().get();

    private Menu drawer() {
        return ((NavigationView) app.findViewById(R.id.nav_view)).getMenu();
    }

    private void tap(int itemId) {
        // Calls the activity's handler directly, so the drawer never has to be opened or laid out.
        app.onNavigationItemSelected(drawer().findItem(itemId));
        ShadowLooper.idleMainLooper();
    }

    private Fragment screen() {
        return app.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /** The screen title: the first view of the toolbar's title layout. */
    private String title() {
        LinearLayout layout = app.findViewById(R.id.toolbar_title_layout);
        // Assumes the title TextView is the layout's first child; another view placed before it
        // would make this cast fail.
        return ((TextView) layout.getChildAt(0)).getText().toString();
    }

    @Test
    public void drawerLabelsAreTheTextsOfTheAppDefinition() {
        // Drawer items are found by their numeric ids, and each label is compared with the text
        // the app shows.
        assertEquals("Contents", drawer().findItem(100).getTitle().toString());
        assertEquals("Search", drawer().findItem(101).getTitle().toString());
        assertEquals("Bookmarks", drawer().findItem(200).getTitle().toString());
        assertEquals("Share app", drawer().findItem(300).getTitle().toString());
        assertEquals("Settings", drawer().findItem(400).getTitle().toString());
        assertEquals("About", drawer().findItem(402).getTitle().toString());
    }

    @Test
    public void aboutShowsTheAboutTextOfTheApp() {
        tap(402);
        assertEquals("About", title());
        String page = TestHost.page(((ReaderFragment) screen()).getReaderView());
        // the text's %app-name% and %version-name% are the app's name and version
        assertTrue(page, page.contains("Sample Reader shows the sample books."));
        assertTrue(page, page.contains("Version 1.0."));
        // its reference link opens the verse's popup
        TestHost.press(((ReaderFragment) screen()).getReaderView(), ReaderView.BASE_URL + "R-0");
        ShadowLooper.idleMainLooper();
        // The verse opens in a popup window, not as a new fragment, so its ReaderView is taken
        // from the latest popup.
        ReaderView verse = (ReaderView) shadowOf(app.getApplication()).getLatestPopupWindow().getContentView();
        assertTrue(TestHost.page(verse).contains("Keep walking together and help one another"));
    }

    /**
     * Share app sends the app's name and the links the definition offers: its store page
     * (share-app-link, the package's) and its download address (share-download-app-link), with
     * the installed package file (share-apk-file, on by default) under the app's package name.
     */
    @Test
    public void shareAppSendsTheAppsNameAndLinks() {
        // The package name set here is the one the store link must carry.
        BibleReader reader = ((ReaderApp) app.getApplication()).getBibleReader();
        reader.setBaseName("org.example.reader");
        reader.getAppSettings().getSettingsMap().putString("share-app-link", "true");
        reader.getAppSettings().getSettingsMap().putString("share-download-app-link", "true");
        reader.getAppSettings().getSettingsMap().putString("share-download-app-link-url", "https://reader.example.org/get");
        tap(300);
        assertEquals("Share app", title());
        // Clicking the share screen's view is what starts the chooser; opening the screen alone
        // sends nothing.
        screen().requireView().performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The app's name and each enabled link are joined by newlines, in this order: name, store
        // page, download address.
        assertEquals("Sample Reader\nhttp://play.google.com/store/apps/details?id=org.example.reader"
                + "\nhttps://reader.example.org/get", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("application/vnd.android.package-archive", send.getType());
        // The file is named from the app's name with spaces turned to underscores, followed by its
        // version.
        assertEquals("Sample_Reader-1.0.apk", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());
        // Equal lengths show the installed package file was copied whole to the app's external
        // files folder.
        assertEquals(new File(app.getApplicationInfo().sourceDir).length(),
                new File(app.getExternalFilesDir(null), "apk/Sample_Reader-1.0.apk").length());
    }

    /**
     * An account screen opened over the book viewer has its own title, and the viewer's toolbar
     * items are gone.
     */
    @Test
    public void accountScreenHasItsOwnTitle() {
        ((ReaderApp) app.getApplication()).getBibleReader().getAppSettings().getSettingsMap().putString("user-accounts", "true");
        // Mark 1, from the contents
        ListView contents = (ListView) screen().getView();
        // The first click opens the "Stories" group, and after idling the same list view holds its
        // entries, so the second click at index 0 opens the first book.
        contents.performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        contents.performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        // Item 330 exists only because user-accounts was turned on above.
        tap(330);
        assertEquals("Account", title());
        Menu toolbar = ((Toolbar) app.findViewById(R.id.toolbar)).getMenu();
        // Each of these toolbar items belongs to the book viewer and must be hidden while the
        // account screen covers it.
        for (int item : new int[] {R.id.menu_audio_on, R.id.menu_audio_off, R.id.menu_find, R.id.menu_layout}) {
            assertFalse(toolbar.findItem(item).isVisible());
        }
        ((LinearLayout) screen().requireView()).getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Sign in", title());
    }

    @Test
    public void drawerLinkOpensItsAddress() {
        assertEquals("Website", drawer().findItem(1000).getTitle().toString());
        tap(1000);
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://reader.example.org/about", view.getDataString());
    }

    @Test
    public void settingsScreenIsTitledAndLeftWithBack() {
        tap(400);
        assertTrue(screen() instanceof PlaybackSpeedFragment);
        assertEquals("Settings", title());
        // Back must pop the settings screen and show the contents screen that was under it.
        app.getOnBackPressedDispatcher().onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue(screen() instanceof ContentsFragment);
    }

    /**
     * Edit at the start, before a book is opened: there is no chapter to edit, and the contents
     * screen stays as it was.
     */
    @Test
    public void editOnTheContentsAtTheStartLeavesTheContents() {
        // Clicking through the Robolectric shadow runs the activity's menu handling without the
        // toolbar needing to be laid out.
        shadowOf(app).clickMenuItem(R.id.menu_edit);
        ShadowLooper.idleMainLooper();
        assertTrue(screen() instanceof ContentsFragment);
        assertEquals("Sample Reader", title());
    }
}
