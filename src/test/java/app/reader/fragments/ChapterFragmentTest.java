package app.reader.fragments;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.sil.app.android.scripture.components.UsfmEditor;

import app.TestHost;
import app.annotations.Annotation;
import app.annotations.AnnotationType;
import app.bible.Bible;
import app.bible.BibleReader;
import app.bible.LinkIndex;
import app.bible.Term;
import app.reader.R;
import app.reader.ReaderApp;
import app.settings.AppSettings;
import app.views.ReaderView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChapterFragmentTest {

    private ChapterFragment page;
    private ChapterHost host;
    private ReaderView view;

    private void show(String bookId, int pageIndex) {
        page = ChapterHost.showPage(bookId, pageIndex);
        host = (ChapterHost) page.getActivity();
        view = (ReaderView) ((ViewGroup) page.getView().findViewById(R.id.page_container)).getChildAt(0);
    }

    private void press(String link) {
        TestHost.press(view, ReaderView.BASE_URL + link);
    }

    private String lastScript() {
        return shadowOf(view).getLastEvaluatedJavascript();
    }

    private static BibleReader library() {
        return ((ReaderApp) RuntimeEnvironment.getApplication()).getBibleReader();
    }

    private static Term chapter() {
        return library().findBook("C01").findPage("MRK").findPage(1);
    }

    @Test
    public void aPageShowsItsChapterInThePane() {
        show("MRK", 1);
        String html = TestHost.page(view);
        assertTrue(html.contains("<div id=\"1\" class=\"txs seltxt\"><a href=\"V-1\" class=\"verse-link\">"));
        assertTrue(html.contains("Early in the morning the travellers left the village by the river."));
        assertTrue(host.told.contains("shown MRK 1"));
        // Index 0 is the book's introduction.
        show("MRK", 0);
        assertTrue(TestHost.page(view).contains("About these stories"));
    }

    @Test
    public void inPageLinksReachTheHostOrOpenTheirApps() {
        // The glossary's entries are collected when it is shown; the chapter then links its words.
        show("GLO", 0);
        show("MRK", 1);
        assertTrue(TestHost.page(view).contains("<a href=\"G-0-1\">hill</a>"));
        press("F-0");
        press("X-0");
        press("G-0-1");
        press("V-2");
        // A reference in the cross reference's popup is numbered in the page's links.
        Bible bible = page.getBookData();
        LinkIndex links = chapter().getLinkIndex();
        host.getRenderer().buildCrossReference(bible, links.getCrossReferences().get(0), links);
        press("R-0");
        assertEquals("[footnote 0 of 1, cross reference 0 of 1, glossary C01 1, verse 2, reference JUD.1.2]",
                host.told.subList(host.told.indexOf("shown MRK 1") + 1, host.told.size()).toString());

        TestHost.press(view, "https://example.org/walk");
        Intent web = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://example.org/walk", web.getDataString());
        TestHost.press(view, "mailto:walk@example.org");
        assertEquals("mailto:walk@example.org", shadowOf(host).getNextStartedActivity().getDataString());
        TestHost.press(view, "tel:123");
        Intent dial = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:123", dial.getDataString());
    }

    @Test
    public void selectedVersesAreHighlightedBookmarkedAndNoted() {
        show("MRK", 1);
        press("SELECT-1");
        press("SELECT-2");
        press("SELECT-3");
        press("DESELECT-3");
        assertEquals("modifyClassOfElements('3', 'selected', false);", lastScript());
        assertEquals(2, page.getSelectedElements().size());

        page.highlightSelection(2);
        assertEquals("highlightElements('2', 2);", lastScript());
        assertTrue(page.getSelectedElements().isEmpty());
        assertEquals(2, chapter().getAnnotations().size());
        assertTrue(host.told.contains("annotations changed"));
        // The highlights are kept: the page shown again has them.
        show("MRK", 1);
        assertTrue(TestHost.page(view).contains("<div id=\"1\" class=\"txs seltxt hlp2\">"));

        press("SELECT-3");
        page.toggleBookmark();
        Annotation bookmark = chapter().getAnnotations().get(2);
        assertEquals(AnnotationType.BOOKMARK, bookmark.getType());
        assertEquals("C01|MRK.1.3", bookmark.getTarget().getRef());
        press("SELECT-3");
        page.toggleBookmark();
        assertEquals(2, chapter().getAnnotations().size());

        press("SELECT-1");
        page.addNoteForSelection();
        assertTrue(host.told.contains("note on C01|MRK.1.1: Early in the morning the travellers left the village by the river."));
    }

    @Test
    public void selectedTextIsCopiedAndShared() {
        show("MRK", 1);
        press("SELECT-2");
        press("SELECT-3");
        page.copyText();
        ClipboardManager clipboard = (ClipboardManager) host.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("They carried bread, water and a lamp for the night. By noon they reached the hills and rested under a tree on the hill.\nMark 1:2-3",
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Text_Copied", ShadowToast.getTextOfLatestToast());
        assertTrue(page.getSelectedElements().isEmpty());

        press("SELECT-1");
        page.shareText();
        Intent shared = shadowOf(host).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Early in the morning the travellers left the village by the river.\nMark 1:1", shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void fontSizeAndLineHeightChangeThePage() {
        show("MRK", 1);
        page.setFontSize(24);
        assertEquals("(function changeFontSize() { var el = document.getElementsByTagName('body')[0]; el.style.fontSize = '24px'; })()", lastScript());
        page.applyLayout(150);
        assertEquals("(function changeLineHeight() { var el = document.getElementsByTagName('body')[0]; el.style.lineHeight = '150%'; })()", lastScript());
    }

    @Test
    public void selectionKeepsToItsLimitsAndTellsWhenItIsEmpty() {
        show("MRK", 1);
        AppSettings settings = library().getSettings2();
        settings.getSettingsMap().putString("annotation-max-select", "1");
        press("SELECT-1");
        press("SELECT-2");
        assertEquals(1, page.getSelectedElements().size());
        press("DESELECT-1");
        assertTrue(host.told.contains("selection cleared"));
        // The reader turned verse selection off.
        settings.getStatePrefs().putBoolean("verse-selection", false);
        press("SELECT-3");
        assertTrue(page.getSelectedElements().isEmpty());
    }

    @Test
    public void linksToWhatIsNotThereAreLeftAndABookmarkLinkSelectsItsVerse() {
        show("MRK", 1);
        press("G-5-1");
        assertEquals("[shown MRK 1]", host.told.toString());
        press("SELECT-3");
        page.toggleBookmark();
        press("B-0");
        assertEquals("3", page.getSelectedElements().get(0).getName());
        assertEquals("selectElements('3');", lastScript());
    }

    @Test
    public void onlyThePaneShowingTheCurrentPageTellsItIsReady() {
        library().setCurrentChapter(library().findBook("C01").findPage("MRK"));
        show("MRK", 2);
        library().setCurrentVerse(chapter());
        shadowOf(view).getWebViewClient().onPageFinished(view, ReaderView.BASE_URL);
        assertFalse(host.told.contains("page ready"));
        show("MRK", 1);
        shadowOf(view).getWebViewClient().onPageFinished(view, ReaderView.BASE_URL);
        assertTrue(host.told.contains("page ready"));
    }

    @Test
    public void theEditorShowsThePageAsMarkupAndSavesItBack() {
        library().setEditing(true);
        library().setCurrentChapter(library().findBook("C01").findPage("MRK"));
        show("MRK", 2);
        library().setCurrentVerse(chapter());
        show("MRK", 1);
        UsfmEditor editor = page.getView().findViewById(R.id.editor);
        assertTrue(editor.getText().toString().startsWith("\\s1 The start of the walk\n\\p\n\\v 1 Early in the morning"));
        editor.getText().append("\\v 4 They slept.\n");
        page.showPreviousView();
        assertTrue(host.told.contains("text changed"));
        assertTrue(host.told.contains("edited MRK"));
        assertEquals("They slept.", chapter().getItems().get(chapter().getItems().size() - 1).getText());
    }
}
