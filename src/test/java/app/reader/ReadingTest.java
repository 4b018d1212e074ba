/*
 * Exercises the book viewer opened on Mark: text appearance, full screen, the text editor, note
 * and reference popups, the selection bar and the audio. Results are read mostly through the
 * ReaderView's shadow, namely the HTML last loaded into it and the JavaScript last evaluated in
 * it. Each action goes through a small helper that clicks the menu item, link or slider a user
 * would, then idles the main looper so the queued work and fragment changes have run. SpeedShadow
 * applies to every test in the class.
 */
package app.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.sil.app.android.scripture.ReaderJsInterfaceBuilder;

import java.time.Duration;

import app.TestHost;
import app.audio.AudioController;
import app.audio.AudioPlayer;
import app.reader.fragments.AudioPlayerFragment;
import app.reader.fragments.ChapterFragment;
import app.reader.fragments.SpeedShadow;
import app.reader.fragments.TextOnImageFragment;
import app.songs.PageAdapter;
import app.views.ReaderView;

/**
 * Reading a book page opened from the launcher's contents screen: its text appearance, full
 * screen, the text editor, the popups of its notes and references, and the audio menu items.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SpeedShadow.class)
public class ReadingTest {

    private MainActivity app;

    private void openMark() {
        app = Launch.startOnMark();
    }

    private Fragment shown() {
        return app.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    private ReaderView page() {
        // The first ReaderView in the shown fragment's tree; in the viewer this is the page of the
        // current chapter.
        return TestHost.find(shown().getView(), ReaderView.class);
    }

    private MenuItem menuItem(int id) {
        // Read from the toolbar's own menu, so visibility reflects what the toolbar shows after
        // the activity refreshes its items.
        return ((Toolbar) app.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private PopupWindow latestPopup() {
        return shadowOf(app.getApplication()).getLatestPopupWindow();
    }

    private String popupPage() {
        // The popup's content view is a ReaderView; its last HTML loaded with a base URL is the
        // popup's page.
        return shadowOf((ReaderView) latestPopup().getContentView()).getLastLoadDataWithBaseURL().data;
    }

    private static void press(ReaderView view, String link) {
        // Calls the WebViewClient's link handler directly with BASE_URL plus the link, as a tapped
        // link would reach it; the returned flag is ignored.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, ReaderView.BASE_URL + link);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Moves the slider as the user's finger does.
     */
    private static void slide(SeekBar slider, int progress) {
        // setProgress first makes getProgress agree with the value reported. The listener is then
        // called by hand with fromUser true, so the change arrives as the user's.
        slider.setProgress(progress);
        shadowOf(slider).getOnSeekBarChangeListener().onProgressChanged(slider, progress, true);
        ShadowLooper.idleMainLooper();
    }

    /**
     * The buttons of the text-selection bar.
     */
    private ViewGroup selectionBar() {
        // The button row is the second child of the first child of barContainer; this index path
        // breaks if the bar's layout nesting changes.
        return (ViewGroup) ((ViewGroup) ((ViewGroup) shown().getView().findViewById(R.id.barContainer)).getChildAt(0)).getChildAt(1);
    }

    private void menu(int id) {
        // Clicks through the activity's options-menu handling, the same path a toolbar tap takes.
        shadowOf(app).clickMenuItem(id);
        ShadowLooper.idleMainLooper();
    }

    /**
     * The text appearance popup's sliders: the font size and the line height reach the page, its
     * neighbours and the pages opened later.
     */
    @Test
    public void textAppearanceSlidersChangeThePage() {
        openMark();
        menu(R.id.menu_text_appearance);
        LinearLayout sliders = (LinearLayout) latestPopup().getContentView();
        SeekBar size = (SeekBar) sliders.getChildAt(0);
        // Four steps up the size slider must give a 21px font size in the page's script.
        slide(size, size.getProgress() + 4);
        assertTrue(shadowOf(page()).getLastEvaluatedJavascript().contains("el.style.fontSize = '21px'"));
        SeekBar height = (SeekBar) sliders.getChildAt(1);
        // Twenty steps up the height slider must give a line height of 120%.
        slide(height, height.getProgress() + 20);
        assertTrue(shadowOf(page()).getLastEvaluatedJavascript().contains("el.style.lineHeight = '120%'"));
        // The neighbouring page and a page opened afterwards follow the change.
        ViewPager pager = TestHost.find(shown().getView(), ViewPager.class);
        // instantiateItem for the next position returns the neighbouring chapter's fragment from
        // the adapter, so its page can be checked without swiping.
        ChapterFragment next = (ChapterFragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem() + 1);
        String style = "font-size: 21px; line-height: 120%;";
        assertTrue(TestHost.page(TestHost.find(next.getView(), ReaderView.class)).contains(style));
        // A book opened after the change also loads with the new size and height in its HTML.
        Launch.openBook(app, "JUD", 1);
        assertTrue(TestHost.page(page()).contains(style));
    }

    /**
     * A double tap on the page hides the bars; another brings them back.
     */
    @Test
    public void doubleTapsHideAndShowTheBars() {
        openMark();
        // Each double tap toggles both the action bar and the activity's own full-screen flag.
        app.onScreenDoubleTap();
        assertFalse(app.getSupportActionBar().isShowing());
        assertFalse(app.isNotFullscreen());
        app.onScreenDoubleTap();
        assertTrue(app.getSupportActionBar().isShowing());
        assertTrue(app.isNotFullscreen());
    }

    /**
     * The editor: a poetry marker inserted, undone and redone, a line typed; DONE saves the text
     * into the book, and the page shows it.
     */
    @Test
    public void theEditorChangesTheBooksText() {
        openMark();
        assertTrue(menuItem(R.id.menu_edit).isVisible());
        menu(R.id.menu_edit);
        EditText editor = TestHost.find(shown().getView(), EditText.class);
        String text = editor.getText().toString();
        // The editor holds the chapter's USFM-style source, starting with the chapter and section
        // markers.
        assertTrue(text.startsWith("\\c 1\n\\s1 The start of the walk\n\\p\n\\v 1 Early in the morning"));
        // With the caret at the end, the inserted marker is appended, so the expected text is the
        // old text plus "\q1 ".
        editor.setSelection(editor.length());
        menu(R.id.menu_insert_q1);
        assertEquals(text + "\\q1 ", editor.getText().toString());
        menu(R.id.menu_undo);
        assertEquals(text, editor.getText().toString());
        // Redo brings the marker back, and the typed line follows it.
        menu(R.id.menu_redo);
        editor.getText().append("They sang.");
        app.findViewById(R.id.done_button).performClick();
        ShadowLooper.idleMainLooper();
        String saved = shadowOf(page()).getLastLoadDataWithBaseURL().data;
        assertTrue(saved.contains("They sang."));
        // the chapter once, as saved
        assertEquals(1, saved.split("Early in the morning").length - 1);
        assertTrue(menuItem(R.id.menu_edit).isVisible());
    }

    /**
     * Mark has an introduction, so its first chapter's editor text holds no book title: saving
     * that chapter keeps the title the book shows.
     */
    @Test
    public void savingTheFirstChapterKeepsTheBooksTitle() {
        openMark();
        String title = "<div class=\"mt\"><span class=\"mt\">Mark";
        assertTrue(TestHost.page(page()).contains(title));
        menu(R.id.menu_edit);
        // DONE is pressed with the text unchanged, so only the save itself could lose the title.
        app.findViewById(R.id.done_button).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(page()).getLastLoadDataWithBaseURL().data.contains(title));
    }

    /**
     * A footnote and a cross reference of the page open their popups; the reference in the
     * cross reference's popup opens the verse's text.
     */
    @Test
    public void notesAndReferencesOpenTheirPopups() {
        openMark();
        // The first page shown links its glossary words too, and shows its chapter number as the
        // sample's settings say: a drop cap before verse 1, whose own number it hides.
        assertTrue(TestHost.page(page()).contains("<a href=\"G-0-1\">hill</a>"));
        assertTrue(TestHost.page(page()).contains("<div class=\"c-drop\">1</div> <div id=\"1\" class=\"txs seltxt\">Early"));
        // "F-0" is the page's first footnote link, and its popup shows the note's text.
        press(page(), "F-0");
        assertTrue(popupPage().contains("A small lamp of clay."));
        // "X-0" opens the cross reference's popup, which holds a further link "R-0" to Jude 2.
        press(page(), "X-0");
        assertTrue(popupPage().contains("<a href=\"R-0\">Jude 2</a>"));
        // The link is pressed inside the popup's own ReaderView. The popup stays open and now
        // shows the verse's text.
        press((ReaderView) latestPopup().getContentView(), "R-0");
        assertTrue(latestPopup().isShowing());
        assertTrue(popupPage().contains("Keep walking together and help one another"));
    }

    /**
     * The audio menu item turns the audio on (the viewer shows its audio bar and plays the page),
     * and then shows the item that turns it off again.
     */
    @Test
    public void theAudioMenuItemsTurnTheAudioOnAndOff() {
        openMark();
        AudioController audio = ((ReaderApp) app.getApplication()).getAudioController();
        assertTrue(menuItem(R.id.menu_audio_on).isVisible());
        menu(R.id.menu_audio_on);
        assertTrue(audio.isOn());
        // A further idle lets the viewer finish the work that turning the audio on posted before
        // its bar is checked.
        ShadowLooper.idleMainLooper();
        // The viewer shows its audio bar and plays the page.
        assertEquals(View.VISIBLE, shown().getView().findViewById(R.id.controlsContainer).getVisibility());
        assertTrue(((ReaderApp) app.getApplication()).getPlayerController().getPlayer().isPlaying());
        // With the audio on, the menu shows only the off item, and turning it off swaps the items
        // back.
        assertFalse(menuItem(R.id.menu_audio_on).isVisible());
        assertTrue(menuItem(R.id.menu_audio_off).isVisible());
        menu(R.id.menu_audio_off);
        assertFalse(audio.isOn());
        assertTrue(menuItem(R.id.menu_audio_on).isVisible());
        assertFalse(menuItem(R.id.menu_audio_off).isVisible());
    }

    /**
     * A selected verse goes to the text-on-image screen from the selection bar's picture button.
     * The screen fits the text to the picture by measuring it, which needs Robolectric's native
     * graphics.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aSelectedVerseGoesOnAPicture() {
        openMark();
        ViewPager pager = TestHost.find(shown().getView(), ViewPager.class);
        // The adapter's current fragment is the page in view, which is the one whose verse gets
        // selected.
        ChapterFragment current = ((PageAdapter) pager.getAdapter()).getCurrentFragment();
        press(TestHost.find(current.getView(), ReaderView.class), "SELECT-2");
        // Child 2 of the selection bar is the picture button, as the icon order in
        // theSelectionBarButtonsKeepTheirIcons shows.
        selectionBar().getChildAt(2).performClick();
        ShadowLooper.idleMainLooper();
        Fragment screen = shown();
        assertTrue(screen instanceof TextOnImageFragment);
        // The selected verse's text reaches the text-on-image screen through its "text" argument.
        assertTrue(screen.requireArguments().getString("text").contains("They carried bread, water and a lamp"));
    }

    /**
     * Text selected by a long press goes to the text-on-image screen from the selection's action
     * menu: the page is asked for its selected text, and its answer is put on the picture.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void selectedTextGoesOnAPicture() {
        openMark();
        // The activity's handler for menu item 5003 asks the page for its selection by evaluating
        // a script that calls back into the JsInterface bridge.
        app.onMenuItemClick(new RoboMenuItem(5003));
        assertTrue(shadowOf(page()).getLastEvaluatedJavascript().contains("JsInterface.retrievedSelectedText(text, 3);"));
        ((ReaderJsInterfaceBuilder.Bridge) shadowOf(page()).getJavascriptInterface("JsInterface")).retrievedSelectedText("water and a lamp", 3);
        ShadowLooper.idleMainLooper();
        assertEquals("water and a lamp", ((TextOnImageFragment) shown()).requireArguments().getString("text"));
    }

    /**
     * Dark chosen among the text appearance popup's theme buttons (the sample enables Normal and
     * Dark): the page takes the dark theme's text and background colours.
     */
    @Test
    public void theDarkThemeColoursThePage() {
        openMark();
        menu(R.id.menu_text_appearance);
        LinearLayout popup = (LinearLayout) latestPopup().getContentView();
        // The theme buttons sit in the popup's last child, after the sliders.
        LinearLayout themes = (LinearLayout) popup.getChildAt(popup.getChildCount() - 1);
        assertEquals(2, themes.getChildCount());
        Button dark = (Button) themes.getChildAt(1);
        assertEquals("Dark", dark.getText().toString());
        dark.performClick();
        ShadowLooper.idleMainLooper();
        String script = shadowOf(page()).getLastEvaluatedJavascript();
        assertTrue(script.contains("ss.addRule('body', 'color:#E0E0E0')"));
        assertTrue(script.contains("ss.addRule('body', 'background-color:#121212')"));
    }

    /**
     * A theme saved by an earlier run comes back at the next start: the page opens in it.
     */
    @Test
    public void theSavedThemeComesBackAtTheNextStart() {
        // commit() writes the preference at once, so it is stored before openMark() starts the
        // activity and reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("color-theme", "Dark").commit();
        openMark();
        // The dark colours appear in the style of the first HTML loaded, not only in a later
        // script.
        assertTrue(shadowOf(page()).getLastLoadDataWithBaseURL().data.contains("body { direction: LTR; color: #E0E0E0; background-color: #121212;"));
    }

    /**
     * A selected verse opens the text-selection bar; each of its buttons keeps its own icon (the
     * bar's colours are applied to it again once it shows).
     */
    @Test
    public void theSelectionBarButtonsKeepTheirIcons() {
        openMark();
        ViewPager pager = TestHost.find(shown().getView(), ViewPager.class);
        ChapterFragment current = ((PageAdapter) pager.getAdapter()).getCurrentFragment();
        press(TestHost.find(current.getView(), ReaderView.class), "SELECT-2");
        ViewGroup bar = selectionBar();
        // The expected icons in bar order; the other tests rely on this order for the play button
        // at 0 and the picture button at 2.
        int[] icons = {R.drawable.ic_play_selection, R.drawable.ic_repeat_selection, R.drawable.ic_text_on_image,
                R.drawable.ic_highlight, R.drawable.ic_note, R.drawable.ic_bookmark, R.drawable.ic_copy, R.drawable.ic_share};
        assertEquals(icons.length, bar.getChildCount());
        for (int i = 0; i < icons.length; i++) {
            // The shadow records the resource each drawable was made from, which tells the icons
            // apart even after the bar's colours are applied.
            assertEquals(icons[i], shadowOf(((ImageButton) bar.getChildAt(i)).getDrawable()).getCreatedFromResId());
        }
    }

    /**
     * A selected verse and the selection bar's play button: the page's audio plays from the
     * verse's phrase (MRK-001-timing.txt: verse 3 from 1.6 s).
     */
    @Test
    public void theSelectionBarsPlayButtonPlaysTheSelectedVerse() {
        openMark();
        ViewPager pager = TestHost.find(shown().getView(), ViewPager.class);
        ChapterFragment current = ((PageAdapter) pager.getAdapter()).getCurrentFragment();
        // "SELECT-3" selects verse 3, and child 0 of the selection bar is the play button.
        press(TestHost.find(current.getView(), ReaderView.class), "SELECT-3");
        selectionBar().getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        AudioPlayer player = ((ReaderApp) app.getApplication()).getPlayerController().getPlayer();
        assertTrue(player.isPlaying());
        // Playback starts at 1600 ms, verse 3's start in Mark 1's timing file.
        assertEquals(1600, player.getPosition());
        // The viewer's timer thread runs until playback pauses.
        ((AudioPlayerFragment) shown()).pauseAudio();
    }

    /**
     * The page's audio starts (the viewer starts reading it a second after the audio item is
     * chosen); a double tap on the page then finds the audio bar in view, not slid away.
     */
    @Test
    public void aDoubleTapWhileTheAudioPlaysShowsTheAudioBar() {
        openMark();
        // audio long enough to be still playing when the viewer starts reading it
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        menu(R.id.menu_audio_on);
        // Advancing the main looper's clock by one second runs the viewer's delayed start of
        // reading.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        app.onScreenDoubleTap();
        ShadowLooper.idleMainLooper();
        View bar = shown().getView().findViewById(R.id.controlsContainer);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // No animation is attached to the bar, so it is fully in view rather than sliding away.
        assertNull(bar.getAnimation());
        // The viewer's timer thread runs until playback pauses.
        ((AudioPlayerFragment) shown()).pauseAudio();
    }
}
