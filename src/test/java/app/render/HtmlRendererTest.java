/*
 * Renders pages of the sample collection in the app, HTML and EPUB formats and checks fragments of
 * their markup. It also checks reference parsing, reference separators, note settings and the
 * plain text of chosen verses. Setup loads Mark and the glossary book into the reader and renders
 * the glossary once, so its entries are collected before any Mark page links to them. Checks made
 * in app format cut the page from "<body" so that the head is skipped.
 */
package app.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import app.SampleData;
import app.bible.Bible;
import app.bible.BibleReader;
import app.bible.Book;
import app.bible.LinkIndex;
import app.bible.LinkTarget;
import app.output.OutputFormat;
import app.search.SortedNameList;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HtmlRendererTest {

    private BibleReader reader;
    private Bible bible;
    private Book mark;

    /**
     * If "<body" is absent, indexOf gives -1 and substring throws StringIndexOutOfBoundsException,
     * so a page with no body fails loudly.
     */
    private static String body(String page) {
        return page.substring(page.indexOf("<body"));
    }

    @Before
    public void loadSample() throws Exception {
        reader = SampleData.load();
        // "C01" selects the collection inside the reader, and "MRK" and "GLO" select books within
        // it.
        bible = reader.findBook("C01");
        mark = bible.findBook("MRK");
        reader.loadBook(bible, mark);
        Book words = bible.findBook("GLO");
        reader.loadBook(bible, words);
        // Rendering the glossary collects its entries, which the other pages then link to.
        new HtmlRenderer(reader, OutputFormat.APP).renderChapter(bible, words, words.findPage(1));
    }

    @Test
    public void rendersAChapterPageForTheApp() {
        HtmlRenderer renderer = new HtmlRenderer(reader, OutputFormat.APP);
        String page = body(renderer.renderChapter(bible, mark, mark.findPage(1)));
        assertTrue(page.contains("<div class=\"s\"><div id=\"s1\" class=\"txs\">The start of the walk</div></div>"));
        assertTrue(page.contains("<div class=\"m\"><div class=\"c-drop\">1</div> <div id=\"1\" class=\"txs seltxt\">Early in the morning"));
        // Notes are numbered per page from 0: F-0 is the footnote, X-0 the cross reference, and
        // the glossary word links as G-0-1.
        assertTrue(page.contains("a lamp<span class=\"footnote\"><a href=\"F-0\"><sup>a</sup></a></span> for the night."));
        assertTrue(page.contains("<span class=\"footnote\"><a href=\"X-0\"><sup>*</sup></a></span>"));
        assertTrue(page.contains("on the <span class=\"glossary\"><a href=\"G-0-1\">hill</a></span>."));
        assertTrue(page.contains("Sample text by the app's developers, free to share."));
        // Only one footnote is recorded even though X-0 is rendered too, because the link index
        // keeps cross references in their own list.
        assertEquals(1, mark.findPage(1).getLinkIndex().getFootnotes().size());
        // The page is kept, so a second rendering gives it back unchanged.
        assertEquals(page, body(renderer.renderChapter(bible, mark, mark.findPage(1))));
    }

    @Test
    public void rendersTheIntroductionPopupsAndAboutPage() {
        HtmlRenderer renderer = new HtmlRenderer(reader, OutputFormat.APP);
        // The front matter holds the introduction heading and none of chapter 1's text.
        String intro = body(renderer.renderChapter(bible, mark, mark.getFrontMatter()));
        assertTrue(intro.contains("<div class=\"is\"><div id=\"is1\">About these stories</div></div>"));
        assertFalse(intro.contains("Early in the morning"));

        // Rendering the chapter fills the page's link index, which the footnote, cross-reference
        // and glossary calls below read, so it comes first.
        renderer.renderChapter(bible, mark, mark.findPage(1));
        LinkIndex links = mark.findPage(1).getLinkIndex();
        assertTrue(renderer.renderFootnote(bible, links.getFootnotes().get(0), links)
                .contains("<p class=\"footnote-p\"><span class=\"ft\">A small lamp of clay.</span></p>"));
        String crossReference = renderer.buildCrossReference(bible, links.getCrossReferences().get(0), links);
        assertTrue(crossReference.contains("<span class=\"xo\">1:3 </span>"));
        assertTrue(crossReference.contains("<a href=\"R-0\">Jude"));
        String glossary = body(renderer.buildGlossaryEntry(bible, bible.getGlossaryEntries().get(0), links));
        assertTrue(glossary.contains("A small light that burns oil"));
        // The string names the collection before "|" and the range after it; the result holds
        // verses 2 and 3 under a "Mark 1:2-3" label and leaves verse 1 out.
        String reference = renderer.renderScaled(bible, new LinkTarget("C01|MRK.1.2-3"), links);
        assertTrue(reference.contains("<span class=\"ref\">Mark 1:2-3</span>"));
        assertTrue(reference.contains("They carried bread") && reference.contains("By noon"));
        assertFalse(reference.contains("Early in the morning"));
        // Each line of the about text becomes its own paragraph inside the about body.
        assertTrue(renderer.renderAboutPage("Line one\nLine two", links).contains("<body class=\"about\">\n<p>Line one</p>\n<p>Line two</p>"));
    }

    @Test
    public void findsAndLinksReferences() {
        HtmlRenderer renderer = new HtmlRenderer(reader, OutputFormat.APP);
        List<String> refs = new ArrayList<>();
        // Targets come back in the order they appear in the text, and the "2-3" range is kept in
        // the ref.
        for (LinkTarget target : renderer.findRefs("Mark 2:1; Jude 1:2; Mark 1:2-3", bible, false)) {
            refs.add(target.getRef());
        }
        assertEquals(List.of("MRK.2.1", "JUD.1.2", "MRK.1.2-3"), refs);
        assertTrue(renderer.findRefs("no references here", bible, false).isEmpty());
    }

    @Test
    public void givesPlainTextOfSelectedVersesWithTheirReference() {
        HtmlRenderer renderer = new HtmlRenderer(reader, OutputFormat.APP);
        // Verses are chosen by name; the text joins verses 1 and 3 with newlines and ends with
        // "Mark 1:1, 3", where a comma separates verses of the same chapter.
        SortedNameList verses = new SortedNameList();
        verses.addName("1");
        verses.addName("3");
        assertEquals("Early in the morning the travellers left the village by the river.\n"
                + "By noon they reached the hills and rested under a tree on the hill.\nMark 1:1, 3",
                renderer.renderNotesWithSummary(bible, mark, mark.findPage(1), verses));
    }

    @Test
    public void rendersHtmlAndEpubPages() {
        // The HTML format marks verses with v-anchors and gives footnotes an id instead of a link.
        String html = new HtmlRenderer(reader, OutputFormat.HTML).renderChapter(bible, mark, mark.findPage(1));
        assertTrue(html.contains("<div id=\"content\">"));
        assertTrue(html.contains("<a id=\"v2\"></a><span class=\"v\">2</span>"));
        assertTrue(html.contains("<span class=\"footnote selectable\" id=\"F-0\"><sup>a</sup></span>"));

        // The EPUB output is XHTML: its noteref points to "#f0" and the footnote text sits in an
        // aside with that id.
        String epub = new HtmlRenderer(reader, OutputFormat.EPUB).renderChapter(bible, mark, mark.findPage(1));
        assertTrue(epub.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"));
        assertTrue(epub.contains("<sup><a epub:type=\"noteref\" href=\"#f0\">a</a></sup>"));
        assertTrue(epub.contains("<aside epub:type=\"footnote\" id=\"f0\"><div><sup>a</sup>"));
        assertTrue(epub.contains("<span class=\"ft\">A small lamp of clay.</span>"));
    }

    @Test
    public void referenceSeparatorsComeFromTheCollection() {
        HtmlRenderer renderer = new HtmlRenderer(reader, OutputFormat.APP);
        List<String> refs = new ArrayList<>();
        // ", 3" adds verse 3 of the same chapter; the em dash spans chapters and yields the ref
        // form "1.2~2.1".
        for (LinkTarget target : renderer.findRefs("Mark 1:1, 3; Mark 1:2\u20142:1", bible, false)) {
            refs.add(target.getRef());
        }
        assertEquals(List.of("MRK.1.1", "MRK.1.3", "MRK.1.2~2.1"), refs);
        // With "." as the chapter-verse separator, "Mark 2.1" parses to the same target that "Mark
        // 2:1" gave above.
        bible.getOptions().putSetting("ref-chapter-verse-separator", ".");
        refs.clear();
        for (LinkTarget target : new HtmlRenderer(reader, OutputFormat.APP).findRefs("Mark 2.1", bible, false)) {
            refs.add(target.getRef());
        }
        assertEquals(List.of("MRK.2.1"), refs);
    }

    @Test
    public void noteSettingsDecideWhichNotesShow() {
        // With footnotes off, the F-0 link disappears and "a lamp" runs straight into " for the
        // night." with nothing left between them.
        reader.getAppSettings().putSetting("show-footnotes", "false");
        String page = new HtmlRenderer(reader, OutputFormat.APP).renderChapter(bible, mark, mark.findPage(1));
        assertFalse(page.contains("F-0"));
        assertTrue(page.contains("a lamp for the night."));
    }
}
