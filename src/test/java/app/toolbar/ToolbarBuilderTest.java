/*
 * Checks that the app, as listener of the toolbar's popups, routes a popup's action and then
 * closes the popup. Each test changes a setting on the application's BibleReader before launching
 * MainActivity on Mark. It then drives the screen through Robolectric shadows and takes the most
 * recent popup window that the application showed. The main looper is idled after each action
 * whose effect the next step depends on.
 */
package app.toolbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.PopupWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import app.TestHost;
import app.bible.BibleReader;
import app.bible.LinkTarget;
import app.reader.Launch;
import app.reader.MainActivity;
import app.reader.R;
import app.reader.ReaderApp;
import app.views.ReaderView;

/**
 * The toolbar's popups answered by the app, its listener: an item of a popup menu goes to the
 * screen that offered it, and a reference in a popup opens its page when references from popups
 * are set to open in the viewer; either closes the popup. (The text appearance sliders and a
 * reference shown in a popup are ReadingTest's.)
 */
@RunWith(RobolectricTestRunner.class)
public class ToolbarBuilderTest {

    /**
     * The application's reader; its settings map is changed before each launch, so the launched
     * screens see the new value.
     */
    private final BibleReader reader = ((ReaderApp) RuntimeEnvironment.getApplication()).getBibleReader();

    private static PopupWindow popup(MainActivity app) {
        // Robolectric records popups per application, so this is whichever popup was shown last,
        // whatever screen opened it.
        return shadowOf(app.getApplication()).getLatestPopupWindow();
    }

    /**
     * With video allowed, the picture screen's save item offers image or video in a popup menu;
     * the image saves after the storage permission is asked for with the image's request code.
     * (The screen measures its text: native graphics.)
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void anItemOfAPopupMenuGoesToTheScreenThatOfferedIt() {
        // Set before launch so that the save item offers the image/video popup menu instead of
        // saving directly.
        reader.getAppSettings().getSettingsMap().putString("text-on-image-video", "true");
        MainActivity app = Launch.startOnMark();
        app.onOpenTextOnImage(new LinkTarget("C01", "MRK", 1, "2"), "Mark 1:2", "They carried bread.");
        // Runs pending main-thread work so that the picture screen is in place before its save
        // menu item is clicked.
        ShadowLooper.idleMainLooper();
        shadowOf(app).clickMenuItem(R.id.menu_save);
        PopupWindow menu = popup(app);
        ((ViewGroup) menu.getContentView()).getChildAt(0).performClick();
        // Choosing an entry closes the menu before the permission is asked for.
        assertFalse(menu.isShowing());
        assertEquals(204, shadowOf(app).getLastRequestedPermission().requestCode);
    }

    @Test
    public void aReferenceInAPopupOpensItsPageWhenSetToTheViewer() {
        // "viewer" makes a reference pressed in a popup open its page, not show it in place.
        reader.getAppSettings().getSettingsMap().putString("scripture-refs-display-from-popup", "viewer");
        MainActivity app = Launch.startOnMark();
        // Pressing this link on the reading page shows the references popup that the next lines
        // pick up.
        TestHost.press(TestHost.find(app.findViewById(R.id.content), ReaderView.class), ReaderView.BASE_URL + "X-0");
        ShadowLooper.idleMainLooper();
        PopupWindow references = popup(app);
        // The popup's content view is itself a ReaderView, so its links are pressed the same way
        // as the page's.
        TestHost.press((ReaderView) references.getContentView(), ReaderView.BASE_URL + "R-0");
        ShadowLooper.idleMainLooper();
        assertFalse(references.isShowing());
        // The reader's current book and page must have moved to Jude 1, and the reading view must
        // show its text.
        assertEquals("JUD 1", reader.getCurrentBook().getBookId() + " " + reader.getCurrentPage().getNumber());
        assertTrue(TestHost.page(TestHost.find(app.findViewById(R.id.content), ReaderView.class)).contains("Keep walking together"));
    }
}
