/*
 * Opens a sample chapter in the running activity and drives its page the way the page's web view
 * would: each link is pressed as a full address, and the main looper is idled so the work it posts
 * runs. The helpers find the page shown through the viewer's pager. Changing annotations redraws
 * the viewer, so after that the page must be found again; the fields `page` and `view` always
 * point at the page found last. Assertions check the HTML shown, the scripts sent back, the
 * activities started, and the annotations kept on Mark 1 in the library.
 */
package app.reader.fragments;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import app.TestHost;
import app.annotations.Annotation;
import app.annotations.AnnotationType;
import app.bible.BibleReader;
import app.bible.Term;
import app.reader.ImageViewer;
import app.reader.Launch;
import app.reader.MainActivity;
import app.reader.R;
import app.reader.ReaderApp;
import app.settings.AppSettings;
import app.songs.PageAdapter;
import app.views.ReaderView;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A page of the book viewer, opened in the app: its links, the selection of its verses and what
 * is done with them.
 */
@RunWith(RobolectricTestRunner.class)
public class ChapterFragmentTest {

    /**
     * The activity, started again before every test, in which each page is opened.
     */
    private MainActivity app;
    /**
     * These two are replaced by every `findPage`, because a redraw after a change of annotations
     * builds a new page.
     */
    private ChapterFragment page;
    private ReaderView view;

    @Before
    public void start() {
        // `get()` hands over the activity the controller has already started, so each test begins
        // from a fresh app.
        app = Launch.start().get();
    }

    /**
     * Opens the book at the chapter, as the book selector does, and finds the page in view.
     */
    private void show(String bookId, int chapter) {
        Launch.openBook(app, bookId, chapter);
        findPage();
    }

    private void findPage() {
        // The fragment in the content frame is taken to be the audio player viewer; the cast fails
        // if another screen is showing.
        AudioPlayerFragment viewer = (AudioPlayerFragment) app.getSupportFragmentManager().findFragmentById(R.id.content);
        ViewGroup panes = viewer.requireView().findViewById(R.id.paneContainer);
        // The pager is the first child of the pane container. Its adapter's current fragment is
        // the page in view, not a neighbouring page it has preloaded.
        page = ((PageAdapter) ((ViewPager) panes.getChildAt(0)).getAdapter()).getCurrentFragment();
        // The reader's web view is the only child looked at in the page container; tests read its
        // HTML and its scripts through it.
        view = (ReaderView) ((ViewGroup) page.getView().findViewById(R.id.page_container)).getChildAt(0);
    }

    /**
     * A change of the annotations makes the viewer draw its pages again (the reader's
     * onAnnotationsChanged): the page in view is a new one.
     */
    private void reload() {
        // The redraw is posted, not run at once, so the looper must be idled before the new page
        // can be found. Without `findPage` the fields would still point at the old page, which no
        // longer updates.
        ShadowLooper.idleMainLooper();
        findPage();
    }

    private void press(String link) {
        // Links in the page are relative, so the view's base address is put in front, as the web
        // view would have done.
        TestHost.press(view, ReaderView.BASE_URL + link);
        ShadowLooper.idleMainLooper();
    }

    private String lastScript() {
        // Robolectric keeps only the script sent last, so this can check one script only; several
        // scripts need `ScriptShadow`.
        return shadowOf(view).getLastEvaluatedJavascript();
    }

    private static BibleReader library() {
        return ((ReaderApp) RuntimeEnvironment.getApplication()).getBibleReader();
    }

    private static Term chapter() {
        // The same Mark 1 term whose annotations the page adds to and removes from.
        return library().findBook("C01").findBook("MRK").findPage(1);
    }

    private String popupPage() {
        // The popup's content is a reader view, and its HTML is what the glossary and verse popups
        // are checked against.
        return TestHost.page((ReaderView) shadowOf(app.getApplication()).getLatestPopupWindow().getContentView());
    }

    /**
     * A glossary word opens its entry's popup, a verse number goes to the verse (footnotes and
     * cross references: ReadingTest); other addresses open their apps.
     */
    @Test
    public void inPageLinksOpenTheirPopupsOrTheirApps() {
        // The first page shown links its glossary words; the entry's popup shows it once, after
        // the glossary too has been shown.
        show("MRK", 1);
        // `G-0-1` is the link the first glossary word of the page carries.
        assertTrue(TestHost.page(view).contains("<a href=\"G-0-1\">hill</a>"));
        show("GLO", 0);
        show("MRK", 1);
        press("G-0-1");
        String entry = popupPage();
        assertTrue(entry.contains("<span class=\"k\">hill</span> Raised ground, lower than a mountain."));
        // Equal first and last positions of the definition show it appears exactly once in the
        // popup.
        assertEquals(entry.indexOf("Raised ground"), entry.lastIndexOf("Raised ground"));
        // A verse number goes to its verse in the chapter.
        press("V-2");
        // A verse link sets the highlight to the verse number and keeps the reader on chapter 1,
        // with no new page opened.
        assertEquals("2", library().getHighlight());
        assertEquals(1, library().getCurrentPage().getNumber());

        // Addresses outside the page's base are passed to `TestHost.press` without the prefix, and
        // each is handed to the system as an intent.
        TestHost.press(view, "https://example.org/walk");
        Intent web = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://example.org/walk", web.getDataString());
        TestHost.press(view, "mailto:walk@example.org");
        assertEquals("mailto:walk@example.org", shadowOf(app).getNextStartedActivity().getDataString());
        TestHost.press(view, "tel:123");
        Intent dial = shadowOf(app).getNextStartedActivity();
        // A phone link opens the dialler rather than calling, so its action is `ACTION_DIAL`, not
        // `ACTION_VIEW`.
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:123", dial.getDataString());
    }

    /**
     * The chapter's figures show their picture, inside a verse and on a line of their own; a tap
     * on one opens the picture viewer on its file.
     */
    @Test
    public void picturesShowInThePageAndATapOpensThem() {
        show("MRK", 2);
        String picture = "<a href=\"I-0\"><img src=\"illustrations/lamp.png\" /></a>";
        String page = TestHost.page(view);
        // The same picture link follows text ending a verse line and text ending its own line.
        // Both times it sits in an image block after the line's closing div.
        assertTrue(page.contains("The stars came out one by one,</div><div class=\"image-block\"><span class=\"image\">" + picture));
        assertTrue(page.contains("and the wind was quiet.</div><div class=\"image-block\"><span class=\"image\">" + picture));
        // No text "fig" remains anywhere in the page once its figures are turned into pictures.
        assertFalse(page.contains("fig"));
        press("I-0");
        Intent viewer = shadowOf(app).getNextStartedActivity();
        // The picture viewer finds its file only under the extra "image-filename", as a path
        // relative to the book.
        assertEquals("illustrations/lamp.png", viewer.getStringExtra("image-filename"));
        // The started intent is fed to a real `ImageViewer` to show that the path can be loaded
        // into a drawable.
        ImageViewer shown = Robolectric.buildActivity(ImageViewer.class, viewer).setup().get();
        ImageView image = (ImageView) ((ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0);
        assertNotNull(image.getDrawable());
    }

    /**
     * Highlighted verses are kept in the page's annotations and the viewer draws its pages again
     * with them; a bookmark goes on and off again.
     */
    @Test
    public void selectedVersesAreHighlightedAndBookmarked() {
        show("MRK", 1);
        press("SELECT-1");
        press("SELECT-2");
        press("SELECT-3");
        press("DESELECT-3");
        // Deselecting sends the script that removes the "selected" class from that verse alone,
        // leaving verses 1 and 2 selected.
        assertEquals("modifyClassOfElements('3', 'selected', false);", lastScript());
        assertEquals(2, page.getSelectedElements().size());

        // Highlighting with pen 2 clears the selection and stores one annotation per verse, two in
        // all here.
        page.highlightSelection(2);
        assertEquals("highlightElements('2', 2);", lastScript());
        assertTrue(page.getSelectedElements().isEmpty());
        assertEquals(2, chapter().getAnnotations().size());
        reload();
        // After the redraw, verse 1's div carries the pen's class `hlp2` alongside its text
        // classes.
        assertTrue(TestHost.page(view).contains("<div id=\"1\" class=\"txs seltxt hlp2\">"));

        press("SELECT-3");
        page.toggleBookmark();
        // The bookmark is the third annotation, after the two highlights. Its target is the
        // reference of the single selected verse 3.
        Annotation bookmark = chapter().getAnnotations().get(2);
        assertEquals(AnnotationType.BOOKMARK, bookmark.getType());
        assertEquals("C01|MRK.1.3", bookmark.getTarget().getRef());
        // The bookmark redraws the page, so verse 3 is selected again on the new page before
        // toggling.
        reload();
        press("SELECT-3");
        page.toggleBookmark();
        // A second toggle on a verse that is already bookmarked removes the bookmark, leaving only
        // the two highlights.
        assertEquals(2, chapter().getAnnotations().size());
    }

    @Test
    public void selectedTextIsCopiedAndShared() {
        show("MRK", 1);
        press("SELECT-2");
        press("SELECT-3");
        page.copyText();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The verses' texts are joined by a space, and the reference follows on its own line as a
        // range, 2-3 for verses 2 and 3.
        assertEquals("They carried bread, water and a lamp for the night. By noon they reached the hills and rested under a tree on the hill.\nMark 1:2-3",
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Text copied", ShadowToast.getTextOfLatestToast());
        // Copying ends the selection, as highlighting does.
        assertTrue(page.getSelectedElements().isEmpty());

        press("SELECT-1");
        page.shareText();
        // Sharing starts a chooser, and the text sent is in the chooser's inner intent, with the
        // single verse's reference "Mark 1:1".
        Intent shared = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Early in the morning the travellers left the village by the river.\nMark 1:1", shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void selectionKeepsToItsLimits() {
        show("MRK", 1);
        AppSettings settings = library().getAppSettings();
        // With at most one verse selectable, the second select is ignored and verse 1 stays the
        // only selection.
        settings.getSettingsMap().putString("annotation-max-select", "1");
        press("SELECT-1");
        press("SELECT-2");
        assertEquals(1, page.getSelectedElements().size());
        press("DESELECT-1");
        assertTrue(page.getSelectedElements().isEmpty());
        // The reader turned verse selection off.
        settings.getStatePrefs().putBoolean("verse-selection", false);
        press("SELECT-3");
        assertTrue(page.getSelectedElements().isEmpty());
    }

    /**
     * Robolectric's web view keeps only the last script the page was sent; a quiz answer sends
     * several.
     */
    @Implements(WebView.class)
    public static class ScriptShadow extends ShadowWebView {
        /**
         * One list per shadowed web view, so each page keeps its own scripts in the order they
         * were sent.
         */
        private final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            // Passing the script on keeps the parent's record of the last script, which
            // `lastScript` still reads.
            super.evaluateJavascript(script, callback);
        }
    }

    private List<String> scripts() {
        // The cast holds only in tests run with `ScriptShadow` as a shadow, as the quiz test is.
        return ((ScriptShadow) Shadow.extract(view)).scripts;
    }

    /**
     * The sample's quiz (no quiz audio files): a wrong answer shows red, then the right one green,
     * the explanation and the next button; the next question is answered right.
     */
    @Test
    @Config(shadows = ScriptShadow.class)
    public void aQuizIsAnsweredWrongThenRight() {
        show("QUZ", 1);
        assertTrue(TestHost.page(view).contains("<div class=\"quiz-question\">When did the travellers leave the village?</div>"
                + "<a href=\"Q-ANSWER-0\"><div class=\"quiz-answer\" id=\"answer-0\">At noon</div></a>"));
        press("Q-ANSWER-0");
        // Answer 0 is wrong, so it turns red and answer 1, the right one, turns green. The
        // explanation and next button are then shown, three scripts in that order.
        assertEquals(List.of("changeAnswerColor('answer-0', 'white', 'red')", "changeAnswerColor('answer-1', 'white', 'green')",
                "showExplanationAndNextButton('They left early in the morning, by the river.')"), scripts());
        press("Q-NEXT");
        // The next question is a new page, so the fields must be found again before reading it.
        findPage();
        assertTrue(TestHost.page(view).contains("Where did they rest at noon?"));
        // The new view's shadow is read here; it is cleared so that only the scripts of this
        // answer are checked.
        scripts().clear();
        press("Q-ANSWER-0");
        // A right answer only turns itself green, and the explanation script is still the last one
        // sent.
        assertEquals("changeAnswerColor('answer-0', 'white', 'green')", scripts().get(0));
        assertEquals("showExplanationAndNextButton('By noon they had walked far, and they rested under a tree.')", lastScript());
    }

    /**
     * A link to a glossary entry that is not there opens nothing; a bookmark link selects its
     * verse.
     */
    @Test
    public void linksToWhatIsNotThereAreLeftAndABookmarkLinkSelectsItsVerse() {
        show("MRK", 1);
        press("G-5-1");
        // No popup has opened earlier in this test, so null shows that the missing entry opened
        // none.
        assertNull(shadowOf(app.getApplication()).getLatestPopupWindow());
        press("SELECT-3");
        page.toggleBookmark();
        reload();
        // The page redrawn after the bookmark lists it as `B-0`. Pressing it selects verse 3 and
        // marks it with `selectElements`.
        press("B-0");
        assertEquals("3", page.getSelectedElements().get(0).getName());
        assertEquals("selectElements('3');", lastScript());
    }
}
