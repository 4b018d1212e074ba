/*
 * Starts the app on Mark 1 and reaches the reader's other screens: the drawer's history, notes and
 * highlights lists and settings; the note editor from the selection bar; the link popup screen;
 * and the share menu. The drawer and menu helpers idle the main looper after each choice so the
 * replaced screen is ready. Buttons in the selection bar and the share menu are found by child
 * position, so a change in their layout breaks these tests. Several tests check saved annotations
 * by reading them back into the same Mark 1 page object.
 */
package app.reader.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;

import app.TestHost;
import app.bible.Bible;
import app.bible.BibleReader;
import app.bible.Book;
import app.bible.LinkTarget;
import app.bible.Term;
import app.reader.AnnotationController;
import app.reader.Launch;
import app.reader.MainActivity;
import app.reader.R;
import app.reader.ReaderApp;
import app.settings.SettingItem;
import app.songs.PageAdapter;
import app.views.ReaderView;
import java.io.File;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * The reader's screens reached while Mark 1 is read: history, the note editor, the settings list
 * and the link popup.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderScreensTest {

    /**
     * Before every test these are filled with the app on Mark 1 and its library, the C01 bible,
     * the book of Mark, and its first page.
     */
    private MainActivity app;
    private BibleReader reader;
    private Bible bible;
    private Book mark;
    private Term page;

    @Before
    public void openMark() {
        app = Launch.startOnMark();
        reader = ((ReaderApp) app.getApplication()).getBibleReader();
        bible = reader.findBook("C01");
        mark = bible.findBook("MRK");
        page = mark.findPage(1);
    }

    private Fragment shown() {
        return app.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    private void drawer(int itemId) {
        // A drawer item is chosen by its menu id, as a tap in the navigation view would choose it.
        app.onNavigationItemSelected(((NavigationView) app.findViewById(R.id.nav_view)).getMenu().findItem(itemId));
        ShadowLooper.idleMainLooper();
    }

    private void menu(int itemId) {
        shadowOf(app).clickMenuItem(itemId);
        ShadowLooper.idleMainLooper();
    }

    private static void press(ReaderView view, String link) {
        TestHost.press(view, ReaderView.BASE_URL + link);
        ShadowLooper.idleMainLooper();
    }

    /**
     * The page the viewer shows.
     */
    private ChapterFragment shownPage() {
        // The pager is the first child of the viewer's pane container, and its current fragment is
        // the page in view.
        ViewPager pager = (ViewPager) ((ViewGroup) shown().requireView().findViewById(R.id.paneContainer)).getChildAt(0);
        return ((PageAdapter) pager.getAdapter()).getCurrentFragment();
    }

    private static ReaderView view(ChapterFragment page) {
        return (ReaderView) ((ViewGroup) page.requireView().findViewById(R.id.page_container)).getChildAt(0);
    }

    @Test
    public void historyListsThePlacesReadAndOpensTheChosenOne() {
        // The places are added to the history before it is opened, and the XYZ book is not in the
        // library.
        reader.getHistory().add(new LinkTarget("C01", "MRK", 2, "3"));
        reader.getHistory().add(new LinkTarget("C01", "XYZ", 2));
        drawer(103);
        HistoryFragment history = (HistoryFragment) shown();
        // a place whose book is not in the library is dropped; the latest place comes first; Mark 1
        // (with its notes tab) is listed once for its one visit
        assertTrue(TestHost.page(history.getReaderView()).contains("<body class=\"history\"><div class=\"history-item\"><a href=\"I-1\">Mark 2:3</a>"
                + "</div><div class=\"history-item\"><a href=\"I-0\">Mark 1</a></div></body>"));
        // There is no item 7, so pressing it leaves the history screen in place.
        press(history.getReaderView(), "I-7");
        assertTrue(shown() == history);
        press(history.getReaderView(), "I-1");
        // Choosing Mark 2:3 moves the reader to chapter 2 with verse 3 highlighted, and the viewer
        // shows that chapter.
        assertEquals(2, reader.getCurrentPage().getNumber());
        assertEquals("3", reader.getHighlight());
        assertTrue(TestHost.page(view(shownPage())).contains("When evening came they lit the lamp"));
    }

    /**
     * The link popup screen (shown in the content frame: the app itself shows notes in the
     * toolbar's popup, see ReadingTest) shows the note tapped; its reference opens the verse's popup.
     */
    @Test
    public void linkPopupShowsTheNoteAndOpensItsReference() {
        ((ReaderApp) app.getApplication()).getDocumentSession().setAnnotationId("X-0");
        // The popup reads the session's annotation id when it loads, so the id is set before the
        // fragment is made.
        LinkPopupFragment popup = LinkPopupFragment.newInstance();
        app.getSupportFragmentManager().beginTransaction().replace(R.id.content, popup).commitNow();
        assertTrue(TestHost.page(popup.getReaderView()).contains("<a href=\"R-0\">Jude 2</a>"));
        press(popup.getReaderView(), "R-0");
        ReaderView verse = (ReaderView) shadowOf(app.getApplication()).getLatestPopupWindow().getContentView();
        assertTrue(TestHost.page(verse).contains("Keep walking together and help one another"));
        ((ReaderApp) app.getApplication()).getDocumentSession().setAnnotationId("F-0");
        // Changing the id alone does not reload the popup; `loadContent` reads the new one.
        popup.loadContent();
        assertTrue(TestHost.page(popup.getReaderView()).contains("A small lamp of clay."));
    }

    /**
     * A note on the selected verse (the selection bar's note button) is written in the note editor
     * and saved with the toolbar's done item; the page then links it. From the notes list it is edited, then discarded.
     */
    @Test
    public void noteEditorMakesEditsAndDeletesANote() {
        ChapterFragment chapter = shownPage();
        press(view(chapter), "SELECT-3");
        // the text-selection bar's note button
        ViewGroup bar = (ViewGroup) ((ViewGroup) ((ViewGroup) shown().requireView().findViewById(R.id.barContainer)).getChildAt(0)).getChildAt(1);
        bar.getChildAt(4).performClick();
        ShadowLooper.idleMainLooper();
        ((EditText) shown().getView()).setText("Rest under the tree");
        menu(R.id.menu_done);
        assertEquals("Rest under the tree", page.getAnnotations().getNotes("3").get(0).getText());
        // The saved note redraws the page with a link to note 0.
        assertTrue(TestHost.page(view(shownPage())).contains("href=\"N-0\""));

        drawer(201);
        // In the notes list, `E-0` opens the first note in the editor.
        press(((AnnotationsFragment) shown()).getReaderView(), "E-0");
        EditText editor = (EditText) shown().getView();
        assertEquals("Rest under the tree", editor.getText().toString());
        editor.setText("Rest at noon");
        menu(R.id.menu_done);
        // A new controller reloads the page's annotations from where they are stored, so the
        // assertion sees what was saved rather than what is in memory.
        AnnotationController store = new AnnotationController(app, reader);
        store.load(bible, mark, page);
        assertEquals("Rest at noon", page.getAnnotations().getNotes("3").get(0).getText());

        press(((AnnotationsFragment) shown()).getReaderView(), "E-0");
        // Discard deletes the note itself, leaving the page with no annotations.
        menu(R.id.menu_discard);
        store.load(bible, mark, page);
        assertTrue(page.getAnnotations().isEmpty());
    }

    /**
     * The selection bar's highlight button shows a pen a div.hlp style of the sample, in its colour,
     * and a white one that clears; pen 2 highlights the selected verse, which the page then marks
     * and the drawer's highlights list shows.
     */
    @Test
    public void aVerseHighlightedWithPenTwoIsListedUnderHighlights() {
        press(view(shownPage()), "SELECT-2");
        ViewGroup bars = (ViewGroup) shown().requireView().findViewById(R.id.barContainer);
        ((ViewGroup) ((ViewGroup) bars.getChildAt(0)).getChildAt(1)).getChildAt(3).performClick();
        ViewGroup pens = (ViewGroup) ((ViewGroup) bars.getChildAt(1)).getChildAt(1);
        assertEquals(5, pens.getChildCount());
        assertEquals(0xFFA5D6A7, ((GradientDrawable) pens.getChildAt(1).getBackground()).getColor().getDefaultColor());
        // The pen at index 1 is pen 2, which the redrawn page shows as the class `hlp2`.
        pens.getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(TestHost.page(view(shownPage())).contains("hlp2\">"));
        drawer(202);
        assertTrue(TestHost.page(((AnnotationsFragment) shown()).getReaderView()).contains("<a href=\"I-0\">Mark 1:2</a>"));
    }

    /**
     * The share menu of a tapped verse (the selection bar's share button).
     */
    private ViewGroup shareMenu(String verse) {
        press(view(shownPage()), "SELECT-" + verse);
        ViewGroup bar = (ViewGroup) ((ViewGroup) ((ViewGroup) shown().requireView().findViewById(R.id.barContainer)).getChildAt(0)).getChildAt(1);
        // The share button is the eighth child of the selection bar; its menu opens as a popup
        // window.
        bar.getChildAt(7).performClick();
        return (ViewGroup) shadowOf(app.getApplication()).getLatestPopupWindow().getContentView();
    }

    /**
     * In Mark 1, which has audio, the selection bar's share button opens the share menu: its text
     * item shares the tapped verse with its reference; its audio item, once the storage permission
     * is granted, the verse's part of the page's audio (verse 2 is 0.8 s to 1.6 s of the sample's
     * 8000 bytes a second wave file).
     */
    @Test
    public void aTappedVerseInAChapterWithAudioIsSharedWithItsReferenceAndItsAudio() throws Exception {
        ViewGroup menu = shareMenu("2");
        assertEquals("Share text", ((TextView) menu.getChildAt(0)).getText().toString());
        menu.getChildAt(0).performClick();
        Intent shared = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("They carried bread, water and a lamp for the night.\nMark 1:2", shared.getStringExtra(Intent.EXTRA_TEXT));

        menu = shareMenu("2");
        assertEquals("Share audio", ((TextView) menu.getChildAt(1)).getText().toString());
        menu.getChildAt(1).performClick();
        // Sharing audio first asks for storage permission, which Robolectric records as a started
        // activity.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(app).getNextStartedActivity().getAction());
        ShadowActivity.PermissionsRequest request = shadowOf(app).getLastRequestedPermission();
        shadowOf(app).grantPermissions(request.requestedPermissions);
        // Granting in the shadow does not call back the activity, so the result is delivered by
        // hand.
        app.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        // the file is written in the background
        for (int i = 0; i < 100 && shadowOf(app).peekNextStartedActivity() == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        shared = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("audio/*", shared.getType());
        assertEquals("Mark 1:2", shared.getStringExtra(Intent.EXTRA_TEXT));
        List<String> path = ((Uri) shared.getParcelableExtra(Intent.EXTRA_STREAM)).getPathSegments();
        // Verse 2 runs 0.8 s, and at 8000 bytes a second that is 6400 bytes of sound; the 44 are
        // the wave file's header. The share address's path after its first segment is the file's
        // place under the external files folder.
        assertEquals(44 + 6400, new File(app.getExternalFilesDir(null), String.join("/", path.subList(1, path.size()))).length());
    }

    /**
     * Where the system can't set the audio's speed, the settings screen from the drawer leaves
     * the speed out.
     */
    @Test
    public void settingsListHidesTheAudioSpeedWhereItCannotBeSet() {
        int sdk = Build.VERSION.SDK_INT;
        // The SDK level is lowered only while the drawer opens the settings. It is restored in
        // `finally` so that later tests see the real level even if the drawer throws.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);
        try {
            drawer(400);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertTrue(shown() instanceof PlaybackSpeedFragment);
        // The list is checked after the level is restored, so the speed was already left out when
        // the screen was built.
        for (SettingItem item : reader.getSettings()) {
            assertFalse(item.getKey().equals("audio-speed"));
        }
    }
}
