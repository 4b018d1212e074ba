/*
 * Robolectric tests of BibleReader against the sample app definition, which @Before loads again
 * for each test. They cover collection C01 and its books, resources, colours and settings, page
 * text, audio timings, book tabs, navigation, references and share links, audio repeat rules, the
 * settings page and launch-text placeholders. One test parses broken XML into a bare reader
 * instead.
 */
package app.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import app.SampleData;
import app.book.handler.BookXmlHandler;
import app.settings.AppSettings;
import app.settings.RepeatMode;
import app.settings.SettingItem;
import app.util.LocalizationHelper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.SAXParseException;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    private BibleReader reader;
    private Bible bible;

    /**
     * Runs BookXmlHandler directly on a stream, without the asset loading, so a test can feed it
     * XML text.
     */
    private static void parse(BibleReader reader, InputStream input) throws Exception {
        BookXmlHandler handler = new BookXmlHandler();
        handler.setLibrary(reader);
        SAXParserFactory.newInstance().newSAXParser().parse(input, handler);
    }

    @Before
    public void loadSample() throws Exception {
        reader = SampleData.load();
        // C01 is the sample's collection; most tests work inside it.
        bible = reader.findBook("C01");
    }

    @Test
    public void loadsTheSampleAppDefinition() {
        assertEquals("Sample Reader", reader.getAppName());
        assertEquals(3, reader.getBooks().size());
        assertEquals("Sample Stories", bible.getTitle());
        assertEquals("Mark", bible.findBook("MRK").getTitle());
        assertEquals("JUD-1.sfm", bible.findBook("JUD").getAttachments().get(0).getFileName());
        // The resource keeps its blank line as "\n\n".
        assertEquals("Text: the sample's developers, 2026.\n\nFree to share.", bible.getResources().getValue("copyright-text"));
        // A resource the file does not give is null, not empty.
        assertNull(bible.getResources().getValue("license-text"));
        assertEquals("Charis SIL", bible.getScope().getFontFamily());

        AppSettings settings = reader.getAppSettings();
        // Colours are looked up by name and by scheme: TitlesColor in Normal, PrimaryColor in
        // Dark.
        assertEquals("#2E5C8A", settings.resolveColor("TitlesColor", "Normal"));
        assertEquals("#1B3550", settings.resolveColor("PrimaryColor", "Dark"));
        assertEquals("Settings", LocalizationHelper.INSTANCE.translate("Menu_Settings"));
        assertEquals("en", settings.getCurrentLanguage().getTag());
        assertTrue(settings.hasFeature("has-verse-numbers"));
        // The first entry of the default layout opens collection C01.
        assertEquals("C01", settings.getLayouts().getLayout(settings.getLayouts().getDefaultLayout()).getEntries().get(0).getBookId());
        // The main stylesheet's fonts reach the UI selectors of the collection.
        assertEquals("1.2", bible.getScope().getStylesheet().findElement("ui.song.title").getString("line-height"));
        // Defaults stay where the file says nothing.
        assertEquals("list", settings.getSettingsMap().getString("book-select"));
    }

    @Test
    public void malformedFileFailsCleanly() throws Exception {
        // A bare reader, built only from a package name, so nothing from the sample is in it.
        BibleReader broken = new BibleReader("app.reader");
        try {
            // The text stops after an open tag, so the parser fails at the end of the input.
            parse(broken, new ByteArrayInputStream("<app-definition><books id='C02'>".getBytes(StandardCharsets.UTF_8)));
            // Reached only if parsing did not throw.
            throw new AssertionError("no error");
        } catch (SAXParseException expected) {
            // The books element was handled before the error, so C02 stays in the reader: a failed
            // parse keeps what it read up to the failure.
            assertTrue(broken.findBook("C02") != null);
        }
    }

    @Test
    public void loadsBookTextIntoPages() {
        Book mark = bible.findBook("MRK");
        // The pages exist only after loadBook has read the book's text.
        reader.loadBook(bible, mark);
        assertEquals(2, mark.getPages().size());
        Term second = mark.findPage(2);
        // Item 3 of page 2 is the verse marker v, number 1, with its text.
        assertEquals("v", second.getItems().get(3).getMarker());
        assertEquals("1", second.getItems().get(3).getValue());
        assertEquals("When evening came they lit the lamp and told old stories.", second.getItems().get(3).getText());
        assertEquals("and the wind was quiet.", second.getItems().get(6).getText());
        assertEquals("ip", mark.getFrontMatter().getItems().get(1).getMarker());
        // The front matter's items start with the ip paragraph at index 1.
        assertTrue(mark.hasFrontMatter());
        assertEquals(2, mark.getHeaderBlocks().size());
        assertEquals("mt1", mark.getMajorTitleBlocks().get(0).getMarker());

        Book jude = bible.findBook("JUD");
        reader.loadBook(bible, jude);
        assertEquals(1, jude.getPages().size());
        // Non-ASCII text such as "café" comes through loading unchanged.
        assertEquals("Keep walking together and help one another on the road to the café.", jude.findPage(1).getItems().get(3).getText());

        // Loading again replaces the pages rather than adding to them.
        reader.loadBook(bible, jude);
        assertEquals(4, jude.findPage(1).getItems().size());
    }

    @Test
    public void readsTheTimingsNamedBesideTheAudioFile() {
        Book mark = bible.findBook("MRK");
        reader.loadBook(bible, mark);
        // The timings belong to the section that holds page 1.
        AudioTrack timings = mark.getSectionFor(mark.findPage(1)).getTimings();
        assertTrue(timings.isLoaded());
        assertEquals(5, timings.size());
        // The id "2b" splits into key "2" and label "b"; its span runs from 1200 to 1600.
        AudioItem phrase = timings.findItem("2b");
        assertEquals("2", phrase.getKey());
        assertEquals("b", phrase.getLabel());
        assertEquals(1200, phrase.getStart());
        assertEquals(1600, phrase.getEnd());
        assertEquals(MarkerLevel.PHRASE_LEVEL, phrase.getLevel());
        assertTrue(timings.includesHeadings());
        // The segment to highlight at a time of the audio; none once the last has ended.
        assertEquals("2b", timings.findAt(1300).getId());
        // Time 0 falls in the heading segment s1.
        assertEquals("s1", timings.findAt(0).getId());
        // 2000 is after the last segment has ended, so the result is null.
        assertNull(timings.findAt(2000));
        // Page 2's audio names no timing file.
        assertTrue(mark.getSectionFor(mark.findPage(2)).getTimings().isEmpty());
    }

    @Test
    public void aBookTabIsABookOfTheBooksGroup() {
        Book mark = bible.findBook("MRK");
        // A tab is found through the group of MRK, by its name "notes".
        Book notes = bible.findGroup("MRK").getTab("notes");
        assertEquals("MRK-notes.sfm", notes.getFileName());
        assertEquals("text", mark.getSubject());
        // resolveBook maps the tab back to the book whose group holds it.
        assertSame(mark, bible.resolveBook(notes));
        reader.loadBook(bible, notes);
        // The tab loads like any book, from its own file.
        assertEquals("The village stood where two roads met the river.", notes.findPage(1).getItems().get(2).getText());
    }

    @Test
    public void formatsReferencesAndShareLinks() {
        // "C01|" names the collection, and ".2.1" gives chapter 2, verse 1.
        assertEquals("Mark 2:1", reader.formatReference(bible, new LinkTarget("C01|MRK.2.1")));
        // Chapter 0 is shown as the Introduction.
        assertEquals("Mark Introduction", reader.formatReference(bible, new LinkTarget("MRK.0")));
        // A "~" range is joined with an em dash entity.
        assertEquals("Mark 1:2&#8212;2:3", reader.formatReference(bible, new LinkTarget("MRK.1.2~2.3")));
        // A book id the collection lacks is shown as given.
        assertEquals("XYZ 4", reader.formatReference(bible, new LinkTarget("XYZ.4")));
        // The reference goes into the ref parameter, with "/" in place of "|".
        assertEquals("https://reader.example.org/open?ref=C01/MRK.2.1", reader.buildShareLink(new LinkTarget("C01|MRK.2.1")));
        // Text that is not a reference gives an empty link.
        assertEquals("", reader.buildShareLink(new LinkTarget("not a reference")));
    }

    @Test
    public void navigatesPagesAndBooks() {
        Book mark = bible.findBook("MRK");
        Book words = bible.findBook("GLO");
        Book jude = bible.findBook("JUD");
        reader.loadBook(bible, mark);
        reader.loadBook(bible, words);

        // From the front matter, the next page is page 1 of the same book.
        Locator next = reader.findNextPage(bible, mark, mark.getFrontMatter());
        assertSame(mark.findPage(1), next.getTerm());
        // After MRK's last page, navigation goes on to GLO's first page; GLO was loaded above so
        // that its pages exist.
        next = reader.findNextPage(bible, mark, mark.findPage(2));
        assertSame(words, next.getBook());
        assertSame(words.findPage(1), next.getTerm());
        Locator previous = reader.findPreviousPage(bible, mark, mark.findPage(1));
        assertSame(mark.getFrontMatter(), previous.getTerm());
        // There is no page before MRK's front matter, so the result is null.
        assertNull(reader.findPreviousPage(bible, mark, mark.getFrontMatter()));
        // JUD has no next book in the collection.
        assertNull(bible.nextBook(jude));
        assertEquals(2, reader.getPageCount(mark));
        assertTrue(reader.isLastPageOfBook(mark, mark.findPage(2)));
    }

    @Test
    public void audioRepeatAndAdvanceFollowTheSettings() {
        Book mark = bible.findBook("MRK");
        reader.loadBook(bible, mark);
        assertTrue(reader.shouldAdvanceAudio(mark));
        // With the defaults, a page that is not the book's last goes on to the next page.
        assertEquals(RepeatMode.REPEAT_OFF_CONTINUE_TO_NEXT_PAGE, reader.getRepeatMode(mark, mark.findPage(1)));
        // At the end of the book, swiping on but going to the next book off (the default).
        assertEquals(RepeatMode.REPEAT_OFF_STOP_AT_END_OF_PAGE, reader.getRepeatMode(mark, mark.findPage(2)));
        // This setting, for the whole reader, lets the last page go on to the next book.
        reader.getAppSettings().putSetting("audio-goto-next-book", "true");
        assertEquals(RepeatMode.REPEAT_OFF_CONTINUE_TO_NEXT_PAGE, reader.getRepeatMode(mark, mark.findPage(2)));
        // The book's own option "no" stops going from chapter to chapter, so now even page 1 stops
        // at its end.
        mark.getOptions().putSetting("audio-goto-next-chapter", "no");
        assertFalse(reader.shouldAdvanceChapter(mark));
        assertEquals(RepeatMode.REPEAT_OFF_STOP_AT_END_OF_PAGE, reader.getRepeatMode(mark, mark.findPage(1)));
    }

    @Test
    public void buildsTheSettingsPage() {
        List<String> keys = new ArrayList<>();
        // Keys are collected in the order the settings page lists them.
        for (SettingItem item : reader.getSettings()) {
            keys.add(item.getKey());
        }
        assertEquals(List.of("show-verse-numbers", "verse-layout", "show-glossary-words", "audio-speed", "audio-download-mode", "daily-reminder", "daily-reminder-time", "verse-selection", "keep-screen-on",
                "interface-language", "app-layout-direction"), keys);
        SettingItem language = reader.getSettings().findSetting("interface-language");
        // The language setting holds the current interface language, "en".
        assertEquals("en", language.getValue());
        assertEquals("Language_fr", language.getOptionTitles()[1]);
        // The first setting, show-verse-numbers, is checked in the sample.
        assertTrue(reader.getSettings().get(0).isChecked());
    }

    @Test
    public void expandsCopyrightPlaceholders() {
        reader.getLaunchOptions().setText("%app-name%: %copyright-text%|%copyright-text:C01%|%copyright-audio%|%copyright-text:C09%");
        assertEquals("Sample Reader: Text: the sample's developers, 2026.\n\nFree to share.|"
                + "Text: the sample's developers, 2026.\n\nFree to share.||", reader.getLaunchOptionValue());
    }
}
