/*
 * Renders Bible-style content (books, chapters and verse lines tagged with backslash markers) as
 * HTML for three outputs: the in-app view, browser pages and EPUB. A page render runs writeHead
 * for styles and scripts and buildBodyHtml for the body, whose appendContent walks each line and
 * dispatches on its marker kind. Line text passes through expandMacros and cleanText, which turn
 * notes, references, glossary words and character styles into markup. Footnotes, cross references
 * and glossary hits are recorded in a LinkIndex while the body is built, and written out
 * afterwards as script data or asides. Open-element flags, audio phrase counters and per-verse
 * annotation lists live in fields shared by the helpers, so calls run one page at a time and in
 * order.
 */
package app.render;

import android.view.View;

import app.util.NumeralSystem;
import app.util.StringUtils;
import app.output.Html;
import app.output.OutputFormat;
import app.annotations.Annotation;
import app.annotations.AnnotationList;
import app.style.ContentKind;
import app.style.ElementRegistry;
import app.style.ElementTypeMap;
import app.style.FontSettings;
import app.style.LineMode;
import app.style.StyleParser;
import app.style.TagAttributes;
import app.fonts.Font;
import app.index.Index;
import app.markup.TagScanner;
import app.patterns.PatternCache;
import app.text.SpanChecks;
import app.text.TextUtils;

import app.settings.AppSettings;
import app.settings.ChapterNumberFormat;
import app.settings.NoteMode;
import app.settings.PropertyBag;
import app.settings.SettingMode;
import app.settings.VerseNumberStyle;
import app.caption.AnnotationGroup;
import app.caption.BookOptions;
import app.caption.Chapter;
import app.caption.ContentType;
import app.caption.Cue;
import app.caption.Device;
import app.caption.SourceEntry;
import app.caption.Translation;
import app.caption.WritingDirection;
import app.search.NamedValue;
import app.search.SearchState;
import app.search.SortedNameList;
import app.bible.Audio;
import app.bible.AudioItem;
import app.bible.AudioTrack;
import app.bible.Bible;
import app.bible.BibleReader;
import app.bible.Book;
import app.bible.BookCatalog;
import app.bible.Bookmark;
import app.bible.Bookmarks;
import app.bible.ContentItem;
import app.bible.ExtraText;
import app.bible.Footnote;
import app.bible.LineList;
import app.bible.LinkIndex;
import app.bible.LinkScanner;
import app.bible.LinkTarget;
import app.bible.Locator;
import app.bible.MarkerLevel;
import app.bible.Sidebar;
import app.bible.Term;
import app.bible.Verse;
import app.bible.VerseFilter;
import app.bible.VerseRange;
import app.video.EntryList;
import app.video.HookPoint;
import app.video.IndexGroup;
import app.video.IndexTerm;
import app.video.VideoType;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The open-element flags, counters and cached patterns of the page being rendered are held in
 * fields, so an instance renders one page at a time.
 */
public class HtmlRenderer
extends BaseExporter {

    /**
     * Orders strings so that longer ones come first.
     */
    public class LengthDescComparator
    implements Comparator<String> {
        /**
         * Compares by length only: a longer s1 gives -1 and sorts first, and equal lengths give 0.
         * linkWords relies on this. For keys "Genesis" and "Gen" the longer key is wrapped in a
         * link first, and the shorter key's pattern then skips text already inside that link
         * element.
         */
        @Override
        public int compare(String s1, String s2) {
            if (s1.length() > s2.length()) {
                return -1;
            }
            if (s1.length() < s2.length()) {
                return 1;
            }
            return 0;
        }
    }

    private int currentChapterNumber;
    private int currentVerseNumber;
    /**
     * True while a paragraph element written by this class is open. closeParagraphIfOpen closes
     * it, appendImageBlock closes it with a literal div end, and flushPendingParagraph may reopen
     * one after hook blocks.
     */
    private boolean paragraphIsOpen;
    /**
     * Locators of the same book and chapter in each further selected Bible, with index 0 for the
     * second Bible. An entry is null where that Bible has no matching page. Filled by
     * computeParallelVerses and read by appendVerseBlocks and appendFooters.
     */
    private Locator[] elements;
    /**
     * Link index of the text currently passed to renderBlock. renderWithContext sets it, and
     * resolveAnchor reads it to number app links.
     */
    private LinkIndex context;
    private RenderListener callback;
    private Chapter chapter;
    private EntryList entryList;
    private int indentLevel;
    private boolean footnotesEnabled;
    private boolean scriptureRefsEnabled;
    private boolean showWordJumps;
    private boolean lemmaLookupEnabled;
    private NoteMode footnoteMode;
    private String footnoteSymbol;
    private String titleText;
    /**
     * Holds the closing quote characters of the current quote set plus the ASCII double quote. It
     * backs isOpeningPunctuation, which insertLineBreaks uses to keep trailing quotes with the
     * phrase they end.
     */
    private String jumpLinkMarker;
    private String middlePunctuation;
    /**
     * The same quote characters without the ASCII double quote. isClosingPunctuation tests them
     * when a space comes before the next character.
     */
    private String lineBreakChars;
    private String chapterVerseSeparator;
    private String listSeparator;
    private String rangeDash;
    /**
     * A '|' separated list read from the ref-extra-material option. loadReferenceSettings sorts it
     * longest first and escapes it for use in a regex.
     */
    private String extraMaterial;
    private BibleReader book;
    /**
     * Set by expandFootnotes: false at the start of each note, and true once an xt part has been
     * link-resolved.
     */
    private boolean wordFlag;
    private AppSettings appSettings;
    private Bible currentBook = null;
    private Bible currentBible = null;
    private Pattern footnotePattern = null;
    private Pattern markerPattern = null;
    private Pattern keywordPattern = null;
    private Pattern linkPattern = null;
    private Pattern imagePattern = null;
    private Pattern videoPattern = null;
    private Pattern referencePattern = null;
    private String pendingText = null;
    /**
     * True from the first row of a table until appendTableRow writes the table end after the last
     * tr line.
     */
    private boolean tableOpen = false;
    /**
     * True while a verse or phrase div opened by openDivWithId or appendVerses is open.
     * closeDivIfOpen writes a closing tag only when it is set, so a verse that got no div is not
     * closed.
     */
    private boolean divOpen = false;
    /**
     * Verse-by-verse layout flag, set at the start of each appendContent call. When it is set,
     * flushPendingParagraph adds the parallel Bibles' verses under each verse.
     */
    private boolean inlineMode = false;
    /**
     * Set when the verse-layout setting contains "one". Each verse then gets its own verse-block
     * div, and the paragraph is closed at the verse's end.
     */
    private boolean pendingBreak = false;
    /**
     * Set when a verse start has been written and its end-of-verse work is still due;
     * flushPendingParagraph clears it. While it is set, openDivWithId adds the seltxt class in app
     * output.
     */
    private boolean anchorWritten = false;
    /**
     * Gates the top toolbar and the larger top content margin of browser pages. No code here
     * changes it from true.
     */
    private boolean autoBreak = true;
    private boolean chapterNumbersOn = true;
    private boolean verseNumbersOn = true;
    private boolean illustrationsOn = false;
    private boolean allowWordBreaks = false;
    private List<String> pendingWords = null;
    private int footnoteCounter = 0;
    private int crossRefCounter = 0;
    private AudioTrack audioTrack = null;
    private int imageCounter = 0;
    private String cssFileName = "stylesheet.css";
    private String title = "";
    private String footerText = "";
    private String customCss = "";
    private String customScript = "";
    private List<Book> books = null;
    private boolean footnotesInline = false;
    private AnnotationList annotations = null;
    private AnnotationList secondaryAnnotations = null;
    private boolean compactMode = false;
    private boolean firstParagraph = true;
    /**
     * Read by isLastLineBreakAllowed to decide whether the bottom audio toolbar is written.
     */
    private boolean escapeOutput = true;
    private boolean inPoetry = false;
    private String currentTitle = null;
    private Chapter illustrations;
    private EntryList videoEntries;
    /**
     * Alternates between 1 and 2, so consecutive verses in verse-by-verse layout get the classes
     * block1 and block2.
     */
    private int blockIndex;
    private boolean blockStarted;
    /**
     * Characters after which insertLineBreaks may start a new audio phrase. It is loaded per book
     * from the audio-phrase-end-chars style value; null disables those splits.
     */
    private String audioPhraseEndChars;
    private boolean atStart = true;
    /**
     * Timing track of the page being rendered. It is set at the start of appendContent and read by
     * openDivWithId.
     */
    private AudioTrack audioCache = null;
    private String headerText = "";
    private String sidebarText = "";
    /**
     * Notes of the current verse. They are set when the verse starts, then written and cleared by
     * appendNotes.
     */
    private AnnotationList noteList = null;
    private boolean noteMode = false;
    private boolean splitText = true;
    private boolean useQuotes = false;
    private String backgroundColor = null;
    // The current chapter.
    private Book currentChapter = null;
    private Pattern validPattern = null;
    /**
     * Counter behind nextPhraseLabel. It is reset to 0 for each page and again at each verse.
     */
    private int phraseNumber = 0;
    /**
     * Set by renderChapter when the page term has settings. isSkipped returns it, and
     * appendImageBlock then writes the full image block even without a caption.
     */
    private boolean footnotesCollected = false;
    private int audioStopTime;
    private Chapter bookInfo;
    /**
     * Position in the audio track where insertLineBreaks found its last item. Each call searches
     * from here, and appendContent resets it to 0 for each page.
     */
    private int lastIndex = 0;
    private List<Book> chapterList = null;
    private boolean inParagraph = false;
    /**
     * CSS class of the last heading, paragraph, list item or blank line written. It decides
     * top-spacing, and whether a newline goes before a run of s headings.
     */
    private String currentStyleClass = "";
    private LinkIndex linkIndex;
    private int position;
    private String crossReferenceSymbol;
    private String verseRangeDash;
    private String referenceDelimiter;
    private boolean enabled = true;
    /**
     * Sequence position of the next lettered note caller. resetNoteCounter restarts it for each
     * page or note context.
     */
    private int noteCounter = 0;
    private String extraText = "";
    private boolean crossReferencesEnabled;
    private NoteMode crossReferenceMode;
    private String versePrefix;
    private int audioStartTime;
    /**
     * Annotation groups whose BEFORE, AFTER, TOP and BOTTOM hooks appendMatchedBlocks places
     * around verses. It starts empty.
     */
    private app.caption.AnnotationList annotationGroups = new app.caption.AnnotationList();
    private String currentLabel;
    private String currentStyle;
    private boolean started = false;
    private String defaultSuffix = "";
    /**
     * Bookmarks of the current verse, written and cleared by appendBookmarks.
     */
    private AnnotationList bookmarkList = null;
    private boolean bookmarksEnabled = true;
    private boolean notesEnabled = true;
    private int index;
    private int level;
    private boolean active;
    private String label;
    /**
     * Known resource ids, set by setIds. Link and image lookups return null while this is null.
     */
    private List<String> allIds = null;
    private int count = 0;
    private String navText = "";
    /**
     * Returned by isNoteMode. When set, buildPopupBody adds a launch icon link to the popup.
     */
    private boolean useReferenceStyles = false;
    /**
     * Returned by isPending. When set, browser pages get their theme colours from the UI settings,
     * a theme-color meta tag, the manifest links and the PWA script.
     */
    private boolean pending = false;
    private String sourceName = null;
    /**
     * Formats audio times in seconds with at most two decimals.
     */
    private final DecimalFormat numberFormat;
    /**
     * Character set handed to SpanChecks.isBalancedAt by insertLineBreaks.
     */
    private final String leadingChars;
    /**
     * Also handed to SpanChecks. Between digits these characters do not split a phrase, as in
     * "3,4".
     */
    private final String numberChars;
    /**
     * Stack of list elements (ol or ul) currently open, one per list level; the last entry is the
     * innermost list.
     */
    private final List<String> openTags;
    /**
     * Next item number for each list level, with index 0 for level 1. An ol opened at a level
     * starts at that level's value.
     */
    private final List<Integer> listCounters;

    /**
     * setBookConfig must run first, because loadSettings reads appSettings. setQuoteChars(null)
     * fills the default quote sets, so punctuation checks work before any Bible options are
     * loaded. openTags and listCounters start empty and are kept across pages.
     */
    public HtmlRenderer(BibleReader book, OutputFormat target) {
        super(target);
        setBookConfig(book);
        loadSettings();
        numberFormat = new DecimalFormat("#.##");
        leadingChars = ".-\'\u2019";
        numberChars = ".,:-;";
        setQuoteChars(null);
        openTags = new ArrayList<>();
        listCounters = new ArrayList<>();
    }

    /**
     * Returns escapeOutput, which stays true unless changed. appendBottomToolbar writes the audio
     * toolbar only when this holds.
     */
    private boolean isLastLineBreakAllowed() {
        return escapeOutput;
    }

    /**
     * Second pass of reference linking, over book names the first pass could not resolve.
     * setSearchAll(true) stops replaceReferences from collecting more words. For each word, each
     * key that suffixMatches returns is tried, longest first, with its dots escaped for the regex;
     * the book part of the pattern is that key or a single word character. Only the pass for the
     * last key sets whole-word mode, so only then does a reference without a book name fall back
     * to the previous book.
     */
    private String linkWords(LinkIndex context, Bible collection, Book b, String caption, String html, SearchState search) {
        StringUtils.sort(search.getWords());
        search.setSearchAll(true);
        LengthDescComparator comparator = new LengthDescComparator();
        for (String word : search.getWords()) {
            List<String> keys = collection.suffixMatches(word);
            Collections.sort(keys, comparator);
            int matchFlag = 0;
            for (String key : keys) {
                key = key.replace(".", "\\.");
                Pattern p = buildReferencePattern(key + "|\\w", collection);
                search.setWholeWord(matchFlag++ == keys.size() - 1);
                html = replaceReferences(p, html, context, search, collection, b, caption);
            }
        }
        return html;
    }

    /**
     * Writes a video block: an outer video-block, an inner container div with the id VIDEO<n> (n
     * taken from the link index) and the thumbnail as its background, a play link, and a title
     * when video-show-titles is on.
     */
    private void appendVideoBlock(StringBuilder out, IndexGroup vid, LinkIndex context) {
        if (vid == null) {
            return;
        }
        int index = context.videoIndex(vid);
        String uid = "VIDEO" + index;
        String thumb = readContent(vid);
        String icon = videoPlayIconName();
        out.append(Html.NEWLINE);
        out.append(Html.NEWLINE);
        out.append(this.openBlock("video-block"));
        out.append(Html.NEWLINE);
        String cls = "video-container";
        VideoType type = vid.getType();
        // Picks the container classes. The listed streaming and file types get a per-type class
        // plus the 16:9 ratio class. JESUS uses a calc-based class when isCalcEnabled holds, and a
        // fixed-percentage class otherwise. NONE only gets the ratio class. appendStyles defines
        // all of these classes.
        switch (type) {
            case MP4: 
            case YOUTUBE: 
            case VIMEO: 
            case DAILY_MOTION: 
            case HLS_PLAYLIST: 
            case GOSPEL_FILM: 
            case OTHER: {
                cls = "video-container video-" + type.getSlug() + " video-16-9";
                break;
            }
            case JESUS: {
                cls = "video-container" + (this.isCalcEnabled() ? " video-jesus" : " video-jesus-no-calc");
                break;
            }
            case NONE: {
                cls = "video-container video-16-9";
                break;
            }
            default:
                break;
        }
        String idAttr = " id=\"" + uid + "\"";
        // The thumbnail sits in a single-quoted CSS url() inside a double-quoted attribute. It is
        // escaped for the inner string first and entity-encoded second. In the reverse order a
        // quote would already be &#39; when escapeQuoted saw it, and the browser would decode it
        // back to a bare quote inside url('...').
        String styleAttr = " style=\"background-image:url('" + escapeAttribute(escapeQuoted(thumb)) + "');\"";
        String classAttr = " class=\"" + cls + "\"";
        out.append("<div");
        out.append(classAttr);
        out.append(idAttr);
        out.append(styleAttr);
        out.append(">");
        out.append(Html.NEWLINE);
        // There are three play paths. A local build links straight to VIDEO-<n>. An online video
        // plays through playOnlineVideo with its built URL, or through playVideoFile with its
        // source when it is stored locally. A file video plays "video/<format>" through
        // playVideoFile. A video of none of these kinds gets no play link.
        if (this.isLocalVideo()) {
            String fileId = "VIDEO-" + index;
            String href = "href=\"" + fileId + "\"";
            out.append("<a " + href + "><img src=\"" + icon + "\"/></a>");
            out.append(Html.NEWLINE);
        } else if (vid.isOnline()) {
            String source = vid.getSource();
            String href = !vid.isStoredLocally() ? "href=\"#\" onClick=\"playOnlineVideo('" + uid + "', '" + escapeAttribute(escapeQuoted(IndexGroup.buildUrl(vid.getSource(), true, this.book.getAppSettings().getCurrentLanguage()))) + "'); return false;\"" : "href=\"#\" onClick=\"playVideoFile('" + uid + "', '" + escapeAttribute(escapeQuoted(source)) + "'); return false;\"";
            out.append("<a " + href + "><img src=\"" + icon + "\"/></a>");
            out.append(Html.NEWLINE);
        } else if (vid.isFile()) {
            String source = "video/" + vid.getFormat();
            String href = "href=\"#\" onClick=\"playVideoFile('" + uid + "', '" + escapeAttribute(escapeQuoted(source)) + "'); return false;\"";
            out.append("<a " + href + "><img src=\"" + icon + "\"/></a>");
            out.append(Html.NEWLINE);
        }
        // Ends the container div; the final closeBlock after the title ends the outer video-block.
        out.append(this.closeBlock());
        out.append(Html.NEWLINE);
        if (vid.hasTitle() && this.isSettingEnabled("video-show-titles")) {
            out.append(this.openBlock("video-title"));
            out.append(this.wrap("video-title", vid.getTitle()));
            out.append(this.closeBlock());
            out.append(Html.NEWLINE);
        }
        out.append(this.closeBlock());
        out.append(Html.NEWLINE);
    }

    /**
     * Backslashes are doubled before quotes are escaped; in the other order, the backslash just
     * added for each quote would be doubled too. Example: a\b's becomes a\\b\'s. A null value
     * passes through.
     */
    private static String escapeQuoted(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * The ampersand is replaced first, so the entities added for the other characters are not
     * themselves escaped again. Example: a"b&c becomes a&quot;b&amp;c. A null value passes
     * through.
     */
    private static String escapeAttribute(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("&", "&amp;").replace("\"", "&quot;").replace("'", "&#39;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Delegates to Term.collectLines with the current style map. buildPopupBody passes 0 as the
     * start for pages after the first, and 0, 0 for pages it renders whole.
     */
    private void renderRange(Term term, LineList out, int start, int end) {
        term.collectLines(out, this.getStyleMap(), start, end);
    }

    /**
     * Tests against lineBreakChars, the quote set chosen by setQuoteChars.
     */
    private boolean isClosingPunctuation(char ch) {
        return this.lineBreakChars.indexOf(ch) >= 0;
    }

    /**
     * Loads the reference-formatting options of the given Bible. Unless its options say otherwise,
     * these are ':' between chapter and verse, an em dash between chapters, '-' between verses and
     * ',' between list items. With a null Bible the values keep whatever they held before, but
     * setQuoteChars still runs and resets the quote sets to the default. Patterns already cached
     * from these values, such as the reference and page-range patterns, are not rebuilt.
     */
    private void loadReferenceSettings(Bible section) {
        if (section != null) {
            BookOptions options = section.getOptions();
            this.scriptureRefsEnabled = options.isEnabled("show-scripture-refs");
            this.chapterVerseSeparator = options.getStringOrDefault("ref-chapter-verse-separator", ":");
            this.rangeDash = options.getStringOrDefault("ref-chapter-range-separator", "\u2014");
            this.verseRangeDash = options.getStringOrDefault("ref-verse-range-separator", "-");
            this.listSeparator = options.getStringOrDefault("ref-verse-list-separator", ",");
            this.extraMaterial = options.getStringOrDefault("ref-extra-material", "");
            // Sorting runs on the raw entries, before escaping adds backslashes that would change
            // their lengths.
            if (StringUtils.hasText(this.extraMaterial)) {
                this.sortWordsByLength();
                this.escapeRegexChars();
            }
        }
        this.setQuoteChars(section);
    }

    /**
     * A video named in the entry list gets the full video block. Any other text is treated as a
     * link: IndexGroup.buildUrl turns it into a URL, which is embedded in an iframe inside a 16:9
     * container, where the CSS stretches the iframe to fill the container.
     */
    private void appendVideoLink(StringBuilder out, String link, LinkIndex context) {
        link = link.trim();
        IndexGroup vid = this.book.getEntryList().findVideo(link);
        if (vid != null) {
            this.appendVideoBlock(out, vid, context);
        } else {
            String url = IndexGroup.buildUrl(link, false, this.book.getAppSettings().getCurrentLanguage());
            out.append(Html.NEWLINE);
            out.append(Html.NEWLINE);
            out.append(this.openBlock("video-block"));
            out.append(this.openBlock("video-container video-16-9"));
            out.append(Html.NEWLINE);
            out.append("  <iframe width=\"420\" src=\"");
            out.append(escapeAttribute(url));
            out.append("\" ");
            out.append("frameborder=\"0\" webkitallowfullscreen mozallowfullscreen allowfullscreen>");
            out.append("</iframe>");
            out.append(Html.NEWLINE);
            out.append(this.closeBlock());
            out.append(this.closeBlock());
            out.append(Html.NEWLINE);
        }
    }

    /**
     * renderFooter has already turned the footer into HTML, so each of its lines is written in its
     * own footer-line div with no further escaping.
     */
    private void appendFooterLines(StringBuilder out, String footer) {
        for (String line : StringUtils.splitLines(footer)) {
            out.append("<div class=\"footer-line\">");
            out.append("<span class=\"footer\">");
            out.append(line);
            out.append("</span>");
            out.append("</div>");
        }
    }

    /**
     * Tests against jumpLinkMarker, which holds the closing quotes plus the ASCII double quote.
     */
    private boolean isOpeningPunctuation(char ch) {
        return this.jumpLinkMarker.indexOf(ch) >= 0;
    }

    /**
     * Reads the display settings once, at construction; settings changed afterwards are not seen
     * by this instance. allowWordBreaks is on unless wrapping is disabled, and while it is on,
     * cleanText turns zero-width spaces into <wbr> tags.
     */
    private void loadSettings() {
        this.chapterNumbersOn = this.isSettingEnabled("show-chapter-numbers");
        this.verseNumbersOn = this.isSettingEnabled("show-verse-numbers");
        this.illustrationsOn = this.isSettingEnabled("show-illustrations");
        this.footnotesEnabled = this.isSettingEnabled("show-footnotes");
        this.crossReferencesEnabled = this.isSettingEnabled("show-cross-refs");
        // Word jumps require both settings to be enabled.
        this.showWordJumps = this.isSettingEnabled("wj-enabled") && this.isSettingEnabled("show-red-letters");
        this.lemmaLookupEnabled = this.isSettingEnabled("show-glossary-words");
        this.allowWordBreaks = !this.appSettings.getFormatSettings().getWrapping().isDisabled();
        this.footnoteMode = this.appSettings.getFootnoteMode();
        this.footnoteSymbol = this.getSetting("footnote-caller-symbol");
        this.crossReferenceMode = this.appSettings.getCrossReferenceMode();
        this.crossReferenceSymbol = this.getSetting("crossref-caller-symbol");
    }

    /**
     * Tests against ")]", the closing brackets kept with a phrase before a split.
     */
    private boolean isMiddlePunctuation(char ch) {
        return this.middlePunctuation.indexOf(ch) >= 0;
    }

    // Drops trailing lines that are section headings or do not start a paragraph.
    private void trimTrailingSections(LineList lines) {
        // The index is reset to the list size after each removal, so each pass looks only at the
        // current last line. Example: a list ending in a paragraph-start line followed by a
        // section heading loses the heading and stops there. An empty list is left alone.
        if (lines.size() > 0) {
            int i = lines.size();
            while (true) {
                i--;
                Verse v = lines.get(i);
                EnumSet<ContentKind> flags = this.getStyleMap().getKinds(v.getMarker());
                if (!flags.contains(ContentKind.SECTION_HEADING) && v.isStart()) {
                    return;
                }
                lines.remove(lines.size() - 1);
                if (lines.size() <= 0) {
                    return;
                }
                i = lines.size();
            }
        }
    }

    /**
     * Stores one glossary entry. The keyword between \k and \k*, trimmed, becomes the entry key.
     * The entry's verses are the whole of line i as an m line, then copies of the following lines
     * up to, but not including, the next line that contains \k. A trailing section heading is then
     * removed, so the entry does not end with a heading.
     */
    private void storeGlossaryEntry(Bible b, String html, List<Verse> lines, int i) {
        // Compiled once, on first use, and kept in keywordPattern.
        if (this.keywordPattern == null) {
            this.keywordPattern = this.compilePattern("\\\\k ([\\s\\S]*?)\\\\k\\*([\\s\\S]*)");
        }
        Matcher matcher = this.keywordPattern.matcher(html);
        if (matcher.find()) {
            String keyword = matcher.group(1);
            Bookmark bk = b.getGlossaryEntries().getOrCreate(keyword.trim());
            // The entry's lines are written anew each time its page is rendered.
            bk.getVerses().clear();
            Verse v = new Verse("m", "", lines.get(i).getText());
            bk.getVerses().add(v);
            ++i;
            while (i < lines.size() && !lines.get(i).getText().contains("\\k")) {
                Verse copy = new Verse(lines.get(i));
                bk.getVerses().add(copy);
                ++i;
            }
            Verse last = bk.getVerses().last();
            if (last != null) {
                EnumSet<ContentKind> flags = StyleParser.parseKinds(this.getStyleMap().get(last.getMarker()));
                if (flags.contains(ContentKind.SECTION_HEADING)) {
                    bk.getVerses().remove(last);
                }
            }
        }
    }

    /**
     * Accepts every id, so inlineCssLinks inlines or links each stylesheet found among the book's
     * attachments.
     */
    private boolean isAlwaysEnabled(String id) {
        return true;
    }

    /**
     * Writes one script object of rendered notes, keyed by keyPrefix and a number, then a call to
     * initFootnotes with it. Footnotes and extra texts go through their formatter and renderText,
     * and are keyed by the running count of entries written. Integer items are glossary entry ids,
     * rendered with appendContent and keyed by the id. Items of other types, and items that render
     * to no text, are skipped.
     */
    private void appendFootnoteScript(StringBuilder out, Bible section, List<?> items, String varName, String keyPrefix) {
        if (items.size() > 0) {
            this.appendLine(out, "var " + varName + " = {");
            // A fresh link index for links inside the notes; newFootnotes also restarts the
            // lettered callers.
            LinkIndex context = this.newFootnotes();
            int index = 0;
            for (Object item : items) {
                String html = null;
                int noteId;
                if (item instanceof ContentItem) {
                    ContentItem note = (ContentItem)item;
                    html = note instanceof Footnote ? this.formatFootnote((Footnote)note, context, section) : (note instanceof ExtraText ? this.renderExtraText((ExtraText)note, context, section) : null);
                    html = this.renderText(section, note, null, html);
                    noteId = index;
                } else if (item instanceof Integer) {
                    noteId = (Integer)item;
                    Bookmark bk = section.getGlossaryEntries().get(noteId);
                    StringBuilder ctx = new StringBuilder();
                    this.appendContent(bk.getVerses(), section, null, null, ctx, context);
                    html = ctx.toString();
                } else {
                    noteId = 0;
                }
                if (StringUtils.hasText(html)) {
                    // Line breaks are removed so each entry fits on one script line. A leading
                    // <div class="m"> (15 characters) becomes a plain <div>, and double quotes are
                    // then escaped for the JavaScript string.
                    String clean = html.replaceAll("\\r?\n", "");
                    if (clean.startsWith("<div class=\"m\">")) {
                        clean = "<div>" + clean.substring(15);
                    }
                    // With keyPrefix "f" and noteId 3, the key is "f-3".
                    String jsKey = keyPrefix + "-" + noteId;
                    clean = clean.replace("\"", "\\\"");
                    String var = "    \"" + jsKey + "\": \"" + clean + "\"";
                    // index is advanced only for entries that are written, and a comma follows
                    // while it is below the item count.
                    if (++index < items.size()) {
                        var = var + ",";
                    }
                    this.appendLine(out, var);
                }
            }
            this.appendLine(out, "};");
            this.appendLine(out, "");
            this.appendLine(out, "initFootnotes(" + varName + ");");
            this.appendLine(out, "");
        }
    }

    /**
     * Builds the HTML of one image, or an empty string when resolveLink cannot resolve the path.
     * In app output the image links to I-<n>, where n is its index in the link context, unless cls
     * contains "audio-link". With a caption, or when isSkipped holds, the image and caption go in
     * an image-block, and any open paragraph is closed first. Otherwise only the wrapped image is
     * returned.
     */
    private String appendImageBlock(LinkIndex context, String cls, String path, String content, String credit) {
        String html = "";
        String url = this.resolveLink(path);
        if (url != null) {
            int index = context.fileIndex(url);
            String image;
            if (this.outputFormat == OutputFormat.APP) {
                image = cls.contains("audio-link") ? "<img src=\"" + url + "\" />" : "<a href=\"I-" + index + "\"><img src=\"" + url + "\" /></a>";
            } else {
                image = "<img src=\"" + url + "\" />";
            }
            if (StringUtils.hasText(content) || this.isSkipped()) {
                if (this.paragraphIsOpen) {
                    html = html + "</div>";
                    this.paragraphIsOpen = false;
                }
                html = html + this.openBlock("image-block");
                html = html + this.wrap("image", image);
                // The credit goes in parentheses after the caption: caption "Map" and credit "2
                // Kings 5" give "Map (2 Kings 5)".
                if (StringUtils.hasText(content)) {
                    if (StringUtils.hasText(credit)) {
                        content = content + " (" + credit + ")";
                    }
                    html = html + this.wrapSection("caption", this.wrap("caption", content));
                }
                html = html + this.closeBlock();
            } else {
                html = this.wrap("image", image);
            }
        }
        return html;
    }

    /**
     * True for a line that starts a paragraph, is not a section heading and, after normalizeTag,
     * is not a qa, qd, sp or d line. renderNotes uses it to keep only body text.
     */
    private boolean isParagraphText(Verse verse, EnumSet<ContentKind> flags) {
        String tag = StringUtils.normalizeTag(verse.getMarker());
        return verse.isStart() && !flags.contains(ContentKind.SECTION_HEADING) && !tag.equals("qa") && !tag.equals("qd") && !tag.equals("sp") && !tag.equals("d");
    }

    /**
     * Rewrites each src attribute that points to a png, jpg, jpeg or gif file to the path
     * resolveImagePath gives; other src attributes are kept. Rewritten attributes always use
     * double quotes. quoteReplacement keeps '$' and '\' in paths literal.
     */
    private String rewriteImageSources(Bible b, Book c, String html) {
        StringBuffer sb = new StringBuffer(html.length());
        Matcher m = this.compilePattern("(?:src|SRC)=[\"\'](.*?)[\"\']").matcher(html);
        while (m.find()) {
            String src = m.group(1);
            String ext = StringUtils.getExtension(src);
            String repl = ext.equalsIgnoreCase("png") || ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("jpeg") || ext.equalsIgnoreCase("gif") ? "src=\"" + this.resolveImagePath(StringUtils.normalizePath(src), b, c) + "\"" : m.group(0);
            m.appendReplacement(sb, Matcher.quoteReplacement(repl));
        }
        m.appendTail(sb);
        return sb.toString();
    }

	/**
	 * Writes the page CSS: toolbars, content area, buttons, tooltips and the book and chapter selectors.
	 */
	private void appendPageStyles(StringBuilder builder, Bible localBible){
		// swapMargins mirrors the selector margins when the Bible's scope is active; themed
		// follows isPending.
		boolean swapMargins = localBible != null && localBible.isScopeActive();
		boolean themed = isPending();
		String padding = "2px";
		String topBackground;
		String buttonMargin;
		String selectorMargin;
		String bottomBackground;
		// Themed pages take the toolbar and page background colours from the UI settings, shrink
		// the navigation text on screens up to 368px wide, and use tighter button spacing. Other
		// pages use a fixed light grey.
		if(themed){
			topBackground = book.getAppSettings().getTextFromSource("ui.bar.action", "background-color");
			bottomBackground = book.getAppSettings().getTextFromSource("ui.bar.audio", "background-color");
			String pageBackground = book.getAppSettings().getTextFromSource("ui.background", "background-color");
			appendLine(builder, "");
			appendLine(builder, "@media(max-width: 368px) {");
			appendLine(builder, "    .navigation-top span {");
			appendLine(builder, "        font-size: 14px;");
			appendLine(builder, "    }");
			appendLine(builder, "}");
			appendLine(builder, "body {");
			appendLine(builder, "    background-color: " + pageBackground + ";");
			appendLine(builder, "}");
			buttonMargin = "0px";
			selectorMargin = "4px";
			padding = "0px";
		}else{
			selectorMargin = "12px";
			topBackground = "#FAFAFA";
			bottomBackground = "#FAFAFA";
			buttonMargin = "2px";
		}
		appendLine(builder, "");
		appendLine(builder, "body {");
		appendLine(builder, "    margin-left: 0;");
		appendLine(builder, "    margin-right: 0;");
		appendLine(builder, "}");
		appendLine(builder, "#toolbar-top {");
		appendLine(builder, String.format("    background: %s;", topBackground));
		appendLine(builder, "    border-bottom: 1px solid #DDD;");
		appendLine(builder, "    -moz-box-shadow: 0 5px 5px -5px #CCC;");
		appendLine(builder, "    -webkit-box-shadow: 0 5px 5px -5px #CCC;");
		appendLine(builder, "    box-shadow: 0 5px 5px -5px #CCC;");
		appendLine(builder, "    top: 0px;");
		appendLine(builder, "    width: 100%;");
		appendLine(builder, "    position: fixed;");
		appendLine(builder, "    z-index: 2000;");
		appendLine(builder, "    text-align: center;");
		appendLine(builder, "}");
		appendLine(builder, "#content {");
		appendLine(builder, "    max-width: 800px;");
		appendLine(builder, "    height: auto;");
		appendLine(builder, "    padding-left: 5%;");
		appendLine(builder, "    padding-right: 5%;");
		// The wide top margin leaves room for the fixed top toolbar, which appendToolbars writes
		// under the same isOutputEnabled condition.
		appendLine(builder, isOutputEnabled() ? "    margin: 80px auto 150px;" : "    margin: 20px auto 150px;");
		appendLine(builder, "}");
		appendLine(builder, "#toolbar-bottom {");
		appendLine(builder, "    background: " + bottomBackground + ";");
		appendLine(builder, "    border-top: 1px solid #DDD;");
		appendLine(builder, "    -moz-box-shadow: 0 -5px 5px -5px #CCC;");
		appendLine(builder, "    -webkit-box-shadow: 0 -5px 5px -5px #CCC;");
		appendLine(builder, "    box-shadow: 0 -5px 5px -5px #CCC;");
		appendLine(builder, "    bottom: 0px;");
		appendLine(builder, "    width: 100%;");
		appendLine(builder, "    position: fixed;");
		appendLine(builder, "    text-align: center;");
		appendLine(builder, "}");
		appendLine(builder, ".audio-player {");
		appendLine(builder, "    padding-top: 20px;");
		appendLine(builder, "    padding-bottom: 12px;");
		appendLine(builder, "}");
		appendLine(builder, ".navigation-top {");
		appendLine(builder, "    text-align: center;");
		appendLine(builder, "    padding-top: 16px;");
		appendLine(builder, "    padding-bottom: 10px;");
		appendLine(builder, "}");
		appendLine(builder, ".button {");
		appendLine(builder, "    -webkit-border-radius: 4px;");
		appendLine(builder, "    -moz-border-radius: 4px;");
		appendLine(builder, "    border-radius: 4px;");
		appendLine(builder, "    border: solid 1px #CCCCCC;");
		appendLine(builder, "    background: #F0F0F0;");
		appendLine(builder, "    padding: " + padding + ";");
		appendLine(builder, "    margin-left: " + buttonMargin + ";");
		appendLine(builder, "    margin-right: " + buttonMargin + ";");
		appendLine(builder, "    text-decoration: none;");
		appendLine(builder, "    color: #808080;");
		appendLine(builder, "    font-family: Arial, Helvetica, sans-serif;");
		appendLine(builder, "    font-weight: bold;");
		appendLine(builder, "    cursor: pointer;");
		appendLine(builder, "}");
		appendLine(builder, ".button:hover {");
		appendLine(builder, "    background: #DDDDDD;");
		appendLine(builder, "}");
		appendLine(builder, ".button a:link, .button a:visited {");
		appendLine(builder, "    text-decoration: none;");
		appendLine(builder, "    color: #808080;");
		appendLine(builder, "\t   font-weight: bold;");
		appendLine(builder, "}");
		appendLine(builder, ".selectable {");
		appendLine(builder, "    cursor: pointer;");
		appendLine(builder, "}");
		appendLine(builder, ".txs.selected:hover {");
		appendLine(builder, "    background-color: #FFFF20;");
		appendLine(builder, "    cursor: pointer;");
		appendLine(builder, "}");
		appendLine(builder, ".txs.selected {");
		appendLine(builder, "    background-color: #FFFF99;");
		appendLine(builder, "}");
		appendLine(builder, ".txs:hover {");
		appendLine(builder, "    background-color: #EEEEEE;");
		appendLine(builder, "    cursor: pointer;");
		appendLine(builder, "}");
		appendLine(builder, ".tooltipster-theme {");
		appendLine(builder, "    border-radius: 5px;");
		appendLine(builder, "    background: #fff;");
		appendLine(builder, "    box-shadow: 0px 0px 14px rgba(0,0,0,0.3);");
		appendLine(builder, "    color: #2c2c2c;");
		appendLine(builder, "}");
		appendLine(builder, ".tooltipster-theme .tooltipster-content {");
		appendLine(builder, "    font-family: font1, 'Arial', sans-serif;");
		appendLine(builder, "    font-size: 15px;");
		appendLine(builder, "    line-height: 16px;");
		appendLine(builder, "    padding: 8px 10px;");
		appendLine(builder, "}");
		appendLine(builder, "#book-selector {");
		appendLine(builder, "    -webkit-border-radius: 4px;");
		appendLine(builder, "    -moz-border-radius: 4px;");
		appendLine(builder, "    border-radius: 4px;");
		appendLine(builder, "    border: solid 1px #CCCCCC;");
		appendLine(builder, "    background: #F0F0F0;");
		appendLine(builder, "    padding: 2px;");
		// book-selector gets selectorMargin on its outer side: left normally, and right when the
		// margins are swapped. chapter-selector below mirrors this.
		if(swapMargins){
			appendLine(builder, "    margin-left: 2px;");
			appendLine(builder, "    margin-right: " + selectorMargin + ";");
		}else{
			appendLine(builder, "    margin-left: " + selectorMargin + ";");
			appendLine(builder, "    margin-right: 2px;");
		}
		appendLine(builder, "    text-decoration: none;");
		appendLine(builder, "    color: #808080;");
		appendLine(builder, "    font-weight: bold;");
		appendLine(builder, "    cursor: pointer;\t");
		appendLine(builder, "}");
		appendLine(builder, "#book-selector a {");
		appendLine(builder, "    text-decoration:none;");
		appendLine(builder, "    color: inherit;");
		appendLine(builder, "}");
		appendLine(builder, "#book-selector:hover {");
		appendLine(builder, "    background-color: #DDDDDD;");
		appendLine(builder, "    cursor: pointer;");
		appendLine(builder, "}");
		appendLine(builder, "#chapter-selector {");
		appendLine(builder, "    -webkit-border-radius: 4px;");
		appendLine(builder, "    -moz-border-radius: 4px;");
		appendLine(builder, "    border-radius: 4px;");
		appendLine(builder, "    border: solid 1px #CCCCCC;");
		appendLine(builder, "    background: #F0F0F0;");
		appendLine(builder, "    padding: 2px;");
		String marginRight;
		if(swapMargins){
			appendLine(builder, "    margin-left: " + selectorMargin + ";");
			marginRight = "    margin-right: 2px;";
		}else{
			appendLine(builder, "    margin-left: 2px;");
			marginRight = "    margin-right: " + selectorMargin + ";";
		}
		appendLine(builder, marginRight);
		appendLine(builder, "    text-decoration: none;");
		appendLine(builder, "    color: #808080;");
		appendLine(builder, "    font-weight: bold;");
		appendLine(builder, "    cursor: pointer;\t");
		appendLine(builder, "}");
		appendLine(builder, "#chapter-selector a {");
		appendLine(builder, "    text-decoration:none;");
		appendLine(builder, "    color: inherit;");
		appendLine(builder, "}");
		appendLine(builder, "#chapter-selector:hover {");
		appendLine(builder, "    background-color: #DDDDDD;");
		appendLine(builder, "    cursor: pointer;");
		appendLine(builder, "}");
		appendMenuStyles(builder);
	}
	
	/**
	 * True when the kinds include none of reference, section heading, illustration or video.
	 * joinReferences keeps only such lines.
	 */
	private boolean isTextOnly(EnumSet<ContentKind> kinds){
		return !kinds.contains(ContentKind.REFERENCE) && !kinds.contains(ContentKind.SECTION_HEADING) &&
				!kinds.contains(ContentKind.ILLUSTRATION) && !kinds.contains(ContentKind.VIDEO);
	}
	
	private void resetNoteCounter(){
		noteCounter = 0;
	}
	
	/**
	 * Writes one JavaScript range object, preceded by a comma unless the builder is empty. Calls
	 * with 1, 3 and then 5, 6 give " { start: 1, end: 3 }, { start: 5, end: 6 }".
	 */
	private void appendRange(StringBuilder builder, int start, int end){
		if (builder.length() > 0)
			builder.append(",");
		builder.append(" { start: ").append(start).append(", end: ").append(end).append(" }");
	}
	
	/**
	 * True for a non-null book with at least one section flag.
	 */
	private boolean isFlaggedBook(Book selectedPart){
		return selectedPart != null && selectedPart.hasAnySectionFlag();
	}
	
	/**
	 * Adds or removes one quote character so that opening and closing quotes balance.
	 */
	private String balancePair(String text, char open, char close){
		// Only one character is added or removed, however large the imbalance. With open “ and
		// close ”: "“Hello" starts with the open quote and lacks the close, so its first character
		// is dropped; "He said “go" gets a closing quote appended. With more closes than opens, a
		// text ending in a close loses it, and any other text gets an open quote prepended.
		int openCount = StringUtils.countChar(text, open);
		int closeCount = StringUtils.countChar(text, close);
		boolean startsWithOpen = text.startsWith(String.valueOf(open));
		boolean endsWithClose = text.endsWith(String.valueOf(close));
		if(openCount > closeCount){
			if(startsWithOpen && !endsWithClose)
				text = text.substring(1);
			else
				text = text + close;
		}else if(openCount < closeCount){
			if(!startsWithOpen && endsWithClose)
				text = text.substring(0, text.length() - 1);
			else
				text = open + text;
		}
		return text;
	}
	
	/**
	 * Builds a browser page name as [name-]NN-BOOK-CCC.html, with a verse anchor when the target
	 * has a start verse. Example: Bible ABC, book JHN with file number 43, chapter 3 and verse 16
	 * give ABC-43-JHN-003.html#v16, which points at the v16 anchor that appendContent writes. A
	 * null Bible means the primary one.
	 */
	private String getPageFileName(Bible localBible, LinkTarget target){
		if(localBible == null)
			localBible = book.getPrimaryBook();
		String prefix = localBible.getName();
		String fileName = (StringUtils.hasText(prefix) ? prefix + "-" : "")
				+ StringUtils.padNumber(findFileIndex(localBible, target.getBookCode()), 2) + "-" + target.getBookCode()
				+ "-" + StringUtils.padNumber(target.getChapter(), 3) + ".html";
		return target.hasVerseStart() ? fileName + "#v" + target.getVerseStart() : fileName;
	}
	
	/**
	 * A line of three or more dashes, asterisks or underscores.
	 */
	private boolean isSeparatorLine(String text){
		// Examples: "---" and " *** " qualify; "--", "-*-" and blank lines do not.
		if(StringUtils.hasText(text)){
			String trimmed = text.trim();
			if(trimmed.length() > 2 && (StringUtils.consistsOf(trimmed, '-') || StringUtils.consistsOf(trimmed, '*')
					|| StringUtils.consistsOf(trimmed, '_')))
				return true;
		}
		return false;
	}
	
	/**
	 * Balances double curly quotes, then single angle quotes, then double angle quotes. When the
	 * Bible has a scope for the book, each pair is passed with its two characters swapped, so the
	 * character that closes in the default order is treated as the opening one. Empty text is
	 * returned unchanged.
	 */
	private String balanceQuotes(String text, Bible localBible, Book selectedPart){
		if(StringUtils.hasText(text)){
			if(localBible.hasScopeFor(selectedPart))
				text = balancePair(balancePair(balancePair(text, '\u201d', '\u201c'), '\u203a', '\u2039'), '\u00bb', '\u00ab');
			else
				text = balancePair(balancePair(balancePair(text, '\u201c', '\u201d'), '\u2039', '\u203a'), '\u00ab', '\u00bb');
		}
		return text;
	}
	
	/**
	 * Images are always allowed for a book without a valid id. For any other book they are allowed
	 * unless display-images-in-bible-text is HIDDEN; the setting defaults to NORMAL.
	 */
	private boolean isImageDisplayAllowed(Book selectedPart){
		SettingMode mode = SettingMode.fromValue(getSettingOrDefault("display-images-in-bible-text", SettingMode.NORMAL.getValue()));
		return !Book.hasValidBookId(selectedPart) || mode != SettingMode.HIDDEN;
	}
	
	/**
	 * Restarts the note letters at 'a' and empties the given index, which may be null.
	 */
	private void clearFootnotes(LinkIndex footnotes){
		resetNoteCounter();
		if(footnotes != null)
			footnotes.clear();
	}
	
	private boolean isExporterEnabled(){
		return isEnabled();
	}
	
	/**
	 * Looks for the right-to-left mark U+200F, which reference links then repeat before their
	 * range dashes.
	 */
	private boolean containsRtlMark(String text){
		return text.contains("\u200f");
	}
	
	/**
	 * Collects the illustration cues that have a child term referring to this Bible, book and
	 * chapter. A cue is added once for each matching child, so a cue with two matching children
	 * appears twice. Without a book or chapter the list is empty.
	 */
	private Chapter getIllustrations(Bible localBible, Book selectedPart, Term chapter){
		Chapter result = new Chapter("illustration");
		if(selectedPart != null && chapter != null){
			for(Cue item : book.getAppState().getIllustration()){
				if(item.hasChildren()){
					Iterator<IndexTerm> iterator = item.getChildren().iterator();
					while(iterator.hasNext()){
						if(isCachedMatch(localBible, selectedPart, chapter, iterator.next()))
							result.add(item);
					}
				}
			}
		}
		return result;
	}
	
	private boolean isAtStart(){
		return atStart;
	}
	
	/**
	 * Counts the entries equal to item; appendContent uses it to number headings that share a base
	 * style.
	 */
	private int countOccurrences(List<String> list, String item){
		int total = 0;
		for(String curItem : list){
			if (curItem.equals(item))
				total++;
		}
		return total;
	}
	
	/**
	 * The book's property bag wins over the Bible's scope. With neither, or with an empty
	 * language, no attribute is written. Example: a language of fr gives ' lang="fr"'.
	 */
	private String langAttribute(Bible theBook, Book selectedPart){
		String language;
		if(!selectedPart.getPropertyBag().isEmpty()){
			language = selectedPart.getPropertyBag().getLanguage();
		}else if(!theBook.getScope().isEmpty()){
			language = theBook.getScope().getLanguage();
		}else
			language = "";
		if(StringUtils.hasText(language))
			return " lang=\"" + language + "\"";
		return "";
	}
	
	/**
	 * BEFORE and AFTER hooks apply only when the filter accepts the target's start verse. TOP and
	 * BOTTOM hooks always apply, and any other hook never does.
	 */
	private boolean isPositionAllowed(HookPoint hook, VerseFilter filter, LinkTarget target){
		switch(hook){
		case BEFORE: case AFTER:
			return filter.accepts( target.getVerseStart() );
		case TOP: case BOTTOM:
			return true;
		default:
			return false;
		}
	}
	
	/**
	 * Sorts the '|'-separated entries longest first.
	 */
	private void sortWordsByLength(){
		// Java regex alternation takes the first alternative that matches, so "Ps|Psalms" would
		// stop at "Ps" in "Psalms 23". Sorting turns it into "Psalms|Ps".
		List<String> items = StringUtils.split(extraMaterial, '|');
		Collections.sort(items, new Comparator<String>(){
			@Override
			public int compare(String s1, String s2){
				return Integer.compare(s2.length(), s1.length());
			}
		});
		StringBuilder builder = new StringBuilder();
		for(String s : items){
			if(builder.length() > 0)
				builder.append("|");
			builder.append(s);
		}
		extraMaterial = builder.toString();
	}
	
	/**
	 * A new, empty link index, with the note letters restarted at 'a'.
	 */
	private LinkIndex newFootnotes(){
		resetNoteCounter();
		return new LinkIndex();
	}
	
	/**
	 * The white icon is used on the dark theme and the black one otherwise.
	 */
	private String launchIconName(){
		return book.getAppSettings().isDarkTheme() ? "ic_launch_24_white.png" : "ic_launch_24_black.png";
	}
	
	/**
	 * Opens a verse div with no highlight class.
	 */
	private void openDiv(StringBuilder builder, String id){
		openDivWithId(builder, id, null);
	}

	/**
	 * Closing only when a paragraph is open means the many callers never write a second end tag.
	 */
	private void closeParagraphIfOpen(StringBuilder builder){
		if(paragraphIsOpen){
			closeTag(builder);
			paragraphIsOpen = false;
		}
	}
	
	/**
	 * In a right-to-left layout the popup icon floats left; otherwise it floats right.
	 */
	private String floatClass(){
		return isRightToLeft() ? "float-left" : "float-right";
	}
	
	/**
	 * Opens the div that carries a verse's or phrase's id, or writes nothing. Example: in app
	 * output, with a verse anchor pending and a highlight of colour 2, the class is "txs seltxt
	 * hlp2". EPUB output writes the plain txs div. Formats other than these three write nothing
	 * and leave divOpen as it was.
	 */
	private void openDivWithId(StringBuilder builder, String id, Annotation annot){
		String classes = "txs";
		switch(outputFormat){
		case HTML:
			// only verses with audio timing get a div
			if(audioCache != null && audioCache.findItem(id) != null){
				id = "T" + sanitizeId(id);
			}else{
				// No div is written, so divOpen is cleared and the matching closeDivIfOpen writes
				// nothing.
				divOpen = false;
				return;
			}
			break;
		case APP:
			// "seltxt" marks a div opened while an anchor is pending. "hlp" plus the highlight's
			// colour gives the class of its pen.
			if(anchorWritten)
				classes += " seltxt";
			if(annot!=null)
				classes += " " + "hlp" + annot.getColor();
			break;
		case EPUB:
			break;
		default:
			return;
		}
		
		builder.append("<div id=\"").append(id).append("\" class=\"").append(classes).append("\">");
		divOpen = true;
	}
	
	/**
	 * Writes a closing tag only for a div that openDivWithId or appendVerses marked as open.
	 */
	private void closeDivIfOpen(StringBuilder builder){
		if(divOpen){
			closeTag(builder);
			divOpen = false;
		}
	}
	
	/**
	 * Peeks at the marker of the line at index. Past the end it gives an empty string, which
	 * matches no marker.
	 */
	private String getPartLabel(LineList lines, int index){
		if(index < lines.size())
			return lines.get(index).getMarker();
		return "";
	}
	
	/**
	 * Only png, jpg and jpeg count. replaceJumpLinks uses this to leave the text of links to such
	 * files unlinked.
	 */
	private boolean isImageFile(String href){
		String ext = StringUtils.getExtension(href);
		return ext.equalsIgnoreCase("png") || ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("jpeg");
	}
	
	/**
	 * Chooses between two quote sets. With an active scope it takes the opening-side curly quotes,
	 * otherwise the closing-side ones; both sets also hold the angle quotes » and ›.
	 * jumpLinkMarker adds the ASCII double quote. These sets decide which characters
	 * insertLineBreaks keeps with the end of a phrase.
	 */
	private void setQuoteChars(Bible localBible){
		if(localBible!=null && localBible.isScopeActive()){
			jumpLinkMarker = "\u2018\u201C\u00BB\u203A\"";
			lineBreakChars = "\u2018\u201C\u00BB\u203A";
		}else{
			jumpLinkMarker = "\u2019\u201D\u00BB\u203A\"";
			lineBreakChars = "\u2019\u201D\u00BB\u203A";
		}
		middlePunctuation = ")]";
	}
	
	/**
	 * Finishes the previous verse, but only when a verse start was written since the last flush.
	 * It writes the verse's notes and bookmarks. In verse-by-verse layout it then closes the
	 * paragraph, adds the other Bibles' verses and closes the verse block div; in
	 * one-verse-per-block layout it only closes the paragraph. AFTER hooks follow, and if a block
	 * was inserted while a paragraph was open, a new paragraph is opened so the verse text
	 * continues in one.
	 */
	private void flushPendingParagraph(StringBuilder builder, Bible localBible, Book selectedPart, Term chapter, String linkText, LinkIndex footnotes){
		if(anchorWritten){
			anchorWritten = false;
			appendAnnotations(builder, footnotes, linkText);
            if(inlineMode){
                closeParagraphIfOpen(builder);
                appendVerseBlocks(selectedPart, chapter, linkText, builder, footnotes);
				closeTag(builder);
				// Alternates between 1 and 2: 1 + (1 % 2) is 2, and 1 + (2 % 2) is 1.
				blockIndex = 1 + (blockIndex%2);
			}else if(pendingBreak)
				closeParagraphIfOpen(builder);
			boolean prev = paragraphIsOpen;
			if(appendAllBlocks(HookPoint.AFTER, builder, footnotes, localBible, selectedPart, chapter, linkText) && prev){
				openTag(builder, "p");
                paragraphIsOpen = true;
			}	
		}
	}
	
	/**
	 * Kinds of a marker from the style map. A marker the map does not know that starts with "p_"
	 * is treated as a paragraph.
	 */
	private EnumSet<ContentKind> getStyleFlags(String style){
		EnumSet<ContentKind> kinds = EnumSet.noneOf(ContentKind.class);
		StyleParser parsed = getStyleMap().parse(style);
		if(parsed==null && style.startsWith("p_"))
			kinds.add(ContentKind.PARAGRAPH); 
		else
			kinds = StyleParser.toKinds(parsed);
		return kinds;
	}
	
	/**
	 * True when a verse marker or the end of the list comes before an end line.
	 */
	private boolean isBlockEnd(LineList verses, int index){
		// Starts with the line at index itself, so a paragraph line that is itself an end line
		// gives false.
		while(true){
			Verse verse = verses.get(index);
			if(index >= verses.size() || verse.getMarker().equals("v"))
				return true;
			if(verse.isEnd())
				return false;
			index++;
			if(index >= verses.size())
				return true;
		}
	}
	
	/**
	 * Fills elements only in verse-by-verse layout with more than one selected Bible. Slot k - 1
	 * holds a locator for the k-th Bible's page with the same book id and chapter number. The slot
	 * stays null when that Bible lacks the book or the chapter, or when its book has the same
	 * caption as the primary one. Without a chapter the number searched for is 0.
	 */
	private void computeParallelVerses(Book selectedPart,Term selectedChapter){
		elements = null;
		if(selectedPart != null && appSettings.getLayoutMode()==LayoutMode.VERSE_BY_VERSE){
            List<Bible> books = book.getSelectedBooks();
			if(books.size() > 1){
				elements = new Locator[books.size()-1];
				int cNumber = selectedChapter!=null ? selectedChapter.getNumber() : 0;
				for(int ctr=1; ctr<books.size(); ctr++){
					Bible nextBible = books.get(ctr);
					Book nextPage = nextBible.findBook(selectedPart.getBookId());
					elements[ctr-1] = null;
					if(nextPage!=null && !nextPage.getCaption().equals(selectedPart.getCaption())){
						Term nextChapter = nextPage.findPage(cNumber);
						if(nextChapter!=null)
							elements[ctr-1] = new Locator(nextBible, nextPage, nextChapter);
					}
				}
			}
		}
	}
	
	/**
	 * Escapes the regex metacharacters listed here but leaves '|', so the entries stay
	 * alternatives. The backslash goes first; escaping it later would double the backslashes just
	 * added for the other characters.
	 */
	private void escapeRegexChars(){
		extraMaterial = extraMaterial.replace("\\", "\\\\");
		extraMaterial = extraMaterial.replace("+", "\\+");
		extraMaterial = extraMaterial.replace(".", "\\.");
		extraMaterial = extraMaterial.replace("?", "\\?");
		extraMaterial = extraMaterial.replace("*", "\\*");
		extraMaterial = extraMaterial.replace("^", "\\^");
        extraMaterial = extraMaterial.replace("$", "\\$");
        extraMaterial = extraMaterial.replace("(", "\\(");
        extraMaterial = extraMaterial.replace(")", "\\)");
        extraMaterial = extraMaterial.replace("[", "\\[");
        extraMaterial = extraMaterial.replace("]", "\\]");
	}
	
	/**
	 * Reads the element type map from the current app settings on each call.
	 */
	private ElementTypeMap getStyleMap(){
		return book.getAppSettings().getElementTypeMap();
	}
	
	/**
	 * A character is special when it is in audioPhraseEndChars or in the extra list passed. With
	 * no end characters loaded, nothing is special. Example: end characters ".;" and an extra list
	 * "," make ',' special.
	 */
	private boolean isSpecialChar(char c, String checkList){
		if(audioPhraseEndChars==null)
			return false;
		if(StringUtils.hasText(checkList)){
			checkList = audioPhraseEndChars + checkList;
			return checkList.indexOf(c)>=0;
		}else
			return audioPhraseEndChars.indexOf(c)>=0;
	}
	
	/**
	 * True when the suffix has text, or a later line of the same verse (not a section heading) has text.
	 */
	private boolean isFollowedByText(LineList verses, String suffix, int idx){
		boolean flag = StringUtils.hasText(suffix);
		// Lines are checked until one has text or the next verse marker is reached. Section
		// headings in between are skipped.
		while(!flag && ++idx < verses.size() ){
			Verse nextVerse = verses.get(idx);
			if(nextVerse.getMarker().equals("v"))
				break;
			if(!getStyleMap().getKinds( nextVerse.getMarker() ).contains(ContentKind.SECTION_HEADING)){
				flag = StringUtils.hasText(nextVerse.getText());
			}
		}
		return flag;
	}
	
	/**
	 * Expands the \x markers of a cross reference, with xt as the tag for text after a closing
	 * marker.
	 */
	private String renderExtraText(ExtraText verse, LinkIndex footnotes, Bible localBible){
		return expandFootnotes(verse, footnotes, localBible, xrefPattern(), "xt");
	}
	
	/**
	 * Maps a verse of the primary book to the parallel Bible. The primary book's exporter lookup
	 * adjusts the segment when the book has an exporter, and the parallel book's exporter then
	 * normalizes it. When the parallel book has no exporter, the primary lookup's result is
	 * returned as it is. That result is null when the primary book has no exporter either, and
	 * appendVerses then uses the verse string unchanged.
	 */
	private LinkTarget findAnchor(Book selectedPart, Term chapter, Locator parallelVerse, String verseTag){
		LinkTarget origSegment = new LinkTarget(selectedPart.getBookId(), chapter.getNumber(), verseTag);
		LinkTarget exporterResult = selectedPart.hasExporter() 
				? selectedPart.getExporter().lookup(origSegment) : null;
		LinkTarget adjustedSegment = (exporterResult!=null) ? exporterResult : origSegment;
		return parallelVerse.getBook().hasExporter()
				? parallelVerse.getBook().getExporter().normalize(adjustedSegment) : exporterResult;
	}

   /**
    * Parses the term's reference on first use and stores the result in the term, so later checks
    * reuse it. A term matches when its reference names no collection or this Bible's name, has the
    * same book code, and has the same chapter number.
    */
   private boolean isCachedMatch(Bible targetBook, Book targetChapter, Term sourceVerse, IndexTerm indexTerm) {
      if (!indexTerm.hasEntry()) {
         return false;
      } else {
         LinkTarget entry;
         if (indexTerm.isInitialized()) {
            entry = (LinkTarget)indexTerm.getEntry();
         } else {
            entry = new LinkTarget(indexTerm.getRef());
            indexTerm.store(entry);
         }

         if ((!entry.hasCollection() || entry.getCollectionId().equals(targetBook.getName())) && entry.getBookCode().equals(targetChapter.getBookId()) && entry.getChapter() == sourceVerse.getNumber()) {
            return true;
         } else {
            return false;
         }
      }
   }

   /**
    * Writes an audio element with controls. A browser plays the first listed source whose type it
    * supports; for example, a/ch1.webm is followed by a/ch1.caf and a/ch1.mp3. Other files get a
    * single source without a type.
    */
   private void appendAudioPlayer(StringBuilder audioOut, String audioUrl) {
      audioOut.append("<div class=\"audio-player\">");
      audioOut.append(Html.NEWLINE);
      audioOut.append("  <audio id=\"audio\" controls>");
      audioOut.append(Html.NEWLINE);
      String ext = StringUtils.getExtension(audioUrl);
      // webm and 3gp sources get caf and mp3 fallbacks
      if (ext.equalsIgnoreCase("webm") || ext.equalsIgnoreCase("3gp")) {
         String basePath = StringUtils.removeExtension(audioUrl);
         audioOut.append("    <source id=\"audio1\" src=\"");
         audioOut.append(basePath);
         audioOut.append(".");
         audioOut.append(ext);
         audioOut.append("\" type=\"audio/");
         audioOut.append(ext);
         audioOut.append("\" />");
         audioOut.append(Html.NEWLINE);
         audioOut.append("    <source id=\"audio2\" src=\"");
         audioOut.append(basePath);
         audioOut.append(".caf");
         audioOut.append("\" type=\"audio/x-caf\" />");
         audioOut.append(Html.NEWLINE);
         audioOut.append("    <source id=\"audio3\" src=\"");
         audioOut.append(basePath);
         audioOut.append(".mp3");
         audioOut.append("\" type=\"audio/mp3\" />");
      } else {
         audioOut.append("    <source id=\"audio1\" src=\"");
         audioOut.append(audioUrl);
         audioOut.append("\" />");
      }

      audioOut.append(Html.NEWLINE);
      audioOut.append("  </audio>");
      audioOut.append(Html.NEWLINE);
      audioOut.append("</div>");
      audioOut.append(Html.NEWLINE);
   }

   /**
    * Expands a footnote's \f-family and \xt markers, with ft as the tag for text after a closing
    * marker.
    */
   private String formatFootnote(Footnote note, LinkIndex linkContext, Bible currentBook) {
      return this.expandFootnotes(note, linkContext, currentBook, this.footnotePattern(), "ft");
   }

   /**
    * Caps how many pages buildPopupBody reads for a range: the first page and at most two more.
    */
   private int getLevelCount() {
      return 3;
   }

   /**
    * Writes the book's major title blocks, each with its text expanded and wrapped in its
    * normalized style, then two empty b elements. buildBodyHtml calls it only for terms whose id
    * is 1 or less.
    */
   private void appendNoteLinks(Bible targetBook, Book targetChapter, StringBuilder output, LinkIndex linkContext) {
      for (Verse topicBlock : targetChapter.getMajorTitleBlocks()) {
         String styleName = this.normalizeStyleName(topicBlock.getMarker());
         String innerHtml = this.styledSpan(styleName, this.expandMacros(targetBook, targetChapter, topicBlock.getText(), linkContext));
         output.append(this.element(styleName, innerHtml));
      }

      output.append(this.element("b", ""));
      output.append(this.element("b", ""));
   }

   /**
    * Turns a note's marker-tagged text into spans inside footnote-p paragraphs. Each match is a
    * marker and its text up to the next marker. An opening marker's text loses one leading space,
    * then has its links resolved for xt or its macros expanded otherwise. The text after a closing
    * marker is kept as it is, under the default tag. An fp marker ends the paragraph, starts
    * another and reuses the previous tag's style. Example: "\fr 1:1 \ft In the beginning" gives an
    * fr span holding "1:1 " and an ft span.
    */
   private String expandFootnotes(ContentItem note, LinkIndex linkContext, Bible currentBook, Pattern tagPattern, String defaultTag) {
      String content = note.getText();
      Matcher matcher = tagPattern.matcher(content);
      StringBuffer expandedText = new StringBuffer(content.length());
      this.wordFlag = false;
      // Loads the note Bible's separators, so references in xt parts follow its settings.
      this.loadReferenceSettings(currentBook);
      expandedText.append(this.paragraphOpen("footnote-p"));
      String lastTag = "";

      while (matcher.find()) {
         String tagName = matcher.group(1);
         String elementContent = matcher.group(2);
         if (tagName.endsWith("*")) {
            tagName = defaultTag;
         } else {
            if (elementContent.startsWith(" ") || elementContent.startsWith("\u00a0")) {
               elementContent = elementContent.substring(1);
            }

            if (tagName.equals("xt")) {
               elementContent = this.resolveLinks(elementContent, linkContext, currentBook, note.getBook());
               this.wordFlag = true;
            } else {
               elementContent = this.expandMacros(currentBook, this.currentChapter, elementContent, linkContext);
            }
         }

         String replacement;
         if (tagName.equals("fp")) {
            replacement = this.paragraphClose() + this.paragraphOpen("footnote-p") + this.styledSpan(lastTag, elementContent);
         } else {
            replacement = this.styledSpan(tagName, elementContent);
            lastTag = tagName;
         }

         matcher.appendReplacement(expandedText, Matcher.quoteReplacement(replacement));
      }

      matcher.appendTail(expandedText);
      return expandedText.append(this.paragraphClose()).toString();
   }

   /**
    * A non-breaking space in a vsp span, written after each verse number and each footnote label.
    */
   private String spacerHtml() {
      return this.styledSpan("vsp", nbsp);
   }

   /**
    * EPUB links only point into books in the chapter list. For any other book resolveLinkTarget
    * gives an empty link, and the reference stays plain text.
    */
   private boolean isInChapterList(LinkTarget link) {
      if (this.getChapters() != null) {
         for (Book chapter : this.getChapters()) {
            if (chapter.getBookId().equals(link.getBookCode())) {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Writes the fixed bottom toolbar with the audio player, but only when isLastLineBreakAllowed
    * holds and the page has an audio source.
    */
   private void appendBottomToolbar(StringBuilder output, Book currentChapter, Term currentVerse) {
      if (this.isLastLineBreakAllowed()) {
         String audioPath = this.getAudioSource(currentChapter, currentVerse);
         if (StringUtils.hasText(audioPath)) {
            output.append(Html.NEWLINE);
            output.append("<div id=\"toolbar-bottom\">");
            output.append(Html.NEWLINE);
            this.appendAudioPlayer(output, audioPath);
            output.append("</div>");
            output.append(Html.NEWLINE);
            output.append(Html.NEWLINE);
         }
      }
   }

   /**
    * Formats with Locale.US so the key uses ASCII digits whatever the device locale, then looks up
    * the display form. Example: 12 becomes the key "12".
    */
   public static String formatIndexed(Bible targetBook, Book targetChapter, int keyNumber) {
      String key = String.format(Locale.US, "%d", keyNumber);
      return targetBook.lookUpIn(targetChapter, key);
   }

   /**
    * Returns footnotesCollected; appendImageBlock reads it.
    */
   private boolean isSkipped() {
      return this.footnotesCollected;
   }

   /**
    * Renders the term's lines with the term's own link index.
    */
   private void appendTermContent(Bible targetBook, Book targetChapter, Term sourceVerse, StringBuilder output) {
      this.appendContent(sourceVerse.getItems(), targetBook, targetChapter, sourceVerse, output, sourceVerse.getLinkIndex());
   }

   /**
    * Example: 1234 ms is 1.234 s and is written as 1.23; 10000 ms gives 10. DecimalFormat follows
    * the default locale, which may use a decimal comma, so commas become dots for the JavaScript
    * output.
    */
   private String formatSeconds(int milliseconds) {
      double seconds = (double)milliseconds / (double)1000.0F;
      return this.numberFormat.format(seconds).replace(',', '.');
   }

   /**
    * The book's show-chapter-numbers option, when present, overrides the global setting, which
    * toBoolean uses as the default.
    */
   private boolean showChapterNumbers(Book currentChapter) {
      boolean enabled = this.chapterNumbersOn;
      return currentChapter != null ? StringUtils.toBoolean(currentChapter.getOptions().getString("show-chapter-numbers"), enabled) : enabled;
   }

   /**
    * Writes the number in the given element type, followed by a space, but only when chapter
    * numbers are shown for the book.
    */
   private void appendChapterNumber(StringBuilder output, Book currentChapter, String rawNumber, String numberType) {
      if (this.showChapterNumbers(currentChapter)) {
         output.append(this.element(numberType, rawNumber));
         output.append(" ");
      }

   }

   /**
    * Replaces every tilde with a plain space.
    */
   public static String tildeToSpace(String text) {
      return text.replace('~', ' ');
   }

   /**
    * Search steps: each turns a verse's raw text a step nearer the plain text that is searched.
    */
   public String stripFootnotes(String text) {
      return this.removeFootnotes(text);
   }

   public String stripCrossReferences(String text) {
      return this.removeCrossReferences(text);
   }

   public String stripGlossaryMarkup(String text) {
      // With a null Bible there is no glossary to look words up in, so each \w word is replaced by
      // its bare text.
      return this.replaceGlossaryTerms(null, text, null);
   }

   public String stripAllMarkup(String text) {
      return this.stripMarkup(text);
   }

   /**
    * Example: "word // more~text" becomes "word more text".
    */
   public String normalizeSpacing(String text) {
      return tildeToSpace(this.removeSlashMarkers(text));
   }

   /**
    * Returns autoBreak, which gates the top toolbar and the larger top margin.
    */
   private boolean isOutputEnabled() {
      return this.autoBreak;
   }

   /**
    * Writes the page CSS. Body direction, font, background, size and line height come from the
    * chapter's property bag when it has one, and from the Bible's scope otherwise. Rules are
    * merged with the Bible and chapter overrides, filtered by output format and settings, and
    * written along with fixed image, video and layout rules. In verse-by-verse layout each further
    * Bible gets its own block rule. The body rule may belong to the shared registry and is edited
    * in place, which is why its own background colour is put back at the end.
    */
   private void appendStyles(StringBuilder output, Bible bible, Book currentChapter) {
      this.appendFontFaces(this.appSettings.getFontSettings(), this.getDefaultFont(), this.appSettings.getFontOverrides(), output);
      PropertyBag bibleScope = bible != null ? bible.getScope() : null;
      PropertyBag chapterScope = currentChapter != null && !currentChapter.getPropertyBag().isEmpty() ? currentChapter.getPropertyBag() : null;
      PropertyBag targetScope = chapterScope != null ? chapterScope : bibleScope;
      ElementRegistry baseStyles = this.appSettings.getTextSources();
      FontSettings bodyStyle = baseStyles.findElement("body");
      // When the scope's direction differs from the body rule's, a rebuilt copy of the registry is
      // edited instead of the shared one.
      if (bodyStyle != null && targetScope != null && WritingDirection.fromCode(bodyStyle.getString("direction")) != targetScope.getDirection()) {
         baseStyles = new ElementRegistry(this.appSettings.getTextSources());
         baseStyles.rebuild();
      }

      FontSettings bodyRule = baseStyles.findElement("body");
      String previousBackgroundColor = null;
      if (bodyRule != null) {
         if (targetScope != null) {
            bodyRule.put("direction", targetScope.getDirection().getCode());
            String fontFamily = targetScope.getFontFamily();
            if (StringUtils.hasText(fontFamily)) {
               bodyRule.put("font-family", fontFamily);
            }
         }

         if (this.backgroundColor != null) {
            previousBackgroundColor = bodyRule.getString("background-color");
            bodyRule.put("background-color", this.backgroundColor);
         }

         // Plain layouts drop the font size; other layouts take it in px from computeFontSize.
         if (this.isPlainLayout()) {
            bodyRule.remove("font-size");
         } else if (bible != null) {
            bodyRule.put("font-size", this.computeFontSize(bible, currentChapter) + "px");
            int activeLineHeight = this.computeLineHeight(bible, currentChapter);
            // line-height is written, as a percentage, only when it differs from
            // getDefaultLineHeight for the same Bible and chapter.
            if (activeLineHeight != this.getDefaultLineHeight(bible, currentChapter)) {
               bodyRule.put("line-height", activeLineHeight + "%");
            }
         }
      }

      Index currentChapterIndex = this.appSettings.getMainSource();
      String languageTag = this.appSettings.getColorTheme();
      LineMode mode = this.outputFormat == OutputFormat.HTML ? LineMode.MULTI_LINE : LineMode.SINGLE_LINE;
      ElementRegistry mergedStyles = new ElementRegistry();
      ElementRegistry bibleStyles = bibleScope != null ? bibleScope.getStylesheet() : null;
      ElementRegistry chapterStyles = chapterScope != null ? chapterScope.getStylesheet() : null;

      // Rules marked important and unnamed rules are left out. A named rule with a Bible or
      // chapter override is replaced by the merge of all three; other rules are used as they are.
      for (FontSettings currentRule : baseStyles) {
         String selector = currentRule.getName();
         if (!currentRule.isImportant() && StringUtils.hasText(selector)) {
            FontSettings bibleRule = bibleStyles != null ? bibleStyles.findElement(selector) : null;
            FontSettings chapterRule = chapterStyles != null ? chapterStyles.findElement(selector) : null;
            if (chapterRule == null && bibleRule == null) {
               mergedStyles.add(currentRule);
            } else {
               mergedStyles.add(ElementRegistry.merge(currentRule, bibleRule, chapterRule));
            }
         }
      }

      // div.selected is kept only for app output, span.wj only when word jumps are shown, and
      // highlighting only when audio phrase highlighting is on.
      if (this.outputFormat != OutputFormat.APP) {
         mergedStyles.remove("div.selected");
      }

      if (!this.showWordJumps) {
         mergedStyles.remove("span.wj");
      }

      if (!this.isSettingEnabled("audio-highlight-phrase")) {
         mergedStyles.remove("highlighting");
      }

      // Gives the video block negative margins equal to the page's body margins, so videos span
      // the full width. Example: margin-left 5% on body.browser gives margin-left -5% on
      // div.video-block.
      if (this.isSettingEnabled("video-full-screen-width")) {
         FontSettings pageRule = mergedStyles.findElement("body." + this.pageType(currentChapter));
         if (pageRule != null) {
            String leftMargin = pageRule.getString("margin-left");
            String rightMargin = pageRule.getString("margin-right");
            FontSettings videoRule = mergedStyles.findElement("div.video-block");
            if (videoRule != null) {
               if (StringUtils.hasText(leftMargin)) {
                  videoRule.put("margin-left", "-" + leftMargin);
               }

               if (StringUtils.hasText(rightMargin)) {
                  videoRule.put("margin-right", "-" + rightMargin);
               }
            }
         }
      }

      // Adds the language override and the feature settings of the font that a rule names.
      for (FontSettings calculatedRule : baseStyles) {
         String familyName = calculatedRule.getString("font-family");
         if (StringUtils.hasText(familyName)) {
            Font resolvedFont = this.appSettings.getFontSettings().findFont(familyName);
            if (resolvedFont != null) {
               if (resolvedFont.hasLanguageOverride()) {
                  calculatedRule.put("font-language-override", resolvedFont.getLanguageOverride());
               }

               if (resolvedFont.hasFeatureSettings()) {
                  calculatedRule.put("font-feature-settings", resolvedFont.getFeatureSettings());
               }
            }
         }
      }

      for (FontSettings renderedRule : mergedStyles) {
         String css = renderedRule.toCss(currentChapterIndex, languageTag, mode, this.getCssPrefix());
         // Plain layouts drop direction declarations such as "direction: rtl;".
         if (this.isPlainLayout()) {
            css = css.replaceAll("direction:\\s*\\w*;", "");
         }

         if (StringUtils.hasText(css)) {
            this.appendRule(output, css);
         }
      }

      this.appendRule(output, "img { max-width: 100%; }");
      this.appendRule(output, ".txs { display: inline; }");
      // Format-specific extras: app output removes the tap highlight, EPUB output highlights the
      // active media overlay, and browser pages get the toolbar and menu styles.
      switch (this.outputFormat) {
         case APP:
            this.appendRule(output, "* { -webkit-tap-highlight-color: rgba(0, 0, 0, 0); }");
            break;
         case EPUB:
            this.appendRule(output, ".-epub-media-overlay-active { background-color: #FFFF99; }");
            break;
         case HTML:
            this.appendPageStyles(output, bible);
      }

      this.addStyle(".icon-launch { height: 40px; width: 28px; margin-left: 2px; margin-right: 2px; }");
      this.addStyle(".float-left { float: left; overflow:hidden; }");
      this.addStyle(".float-right { float: right; overflow:hidden; }");
      this.appendRule(output, "");
      this.appendRule(output, ".video-container { position:relative; height:0; overflow:hidden; background-size:contain; background-repeat:no-repeat; background-position:center; }");
      // 56.25% is 9/16, so this bottom padding gives the container a 16:9 height relative to its
      // width.
      this.appendRule(output, ".video-16-9 { padding-bottom:56.25%; }");
      this.appendRule(output, ".video-youtube { padding-top:0px; }");
      this.appendRule(output, ".video-vimeo { padding-top:0px; }");
      // The calc variant adds 16px to the ratio and insets the background by 8px; the no-calc
      // variant approximates the same layout with fixed percentages.
      this.appendRule(output, ".video-jesus { padding-top:0px; padding-bottom: calc(56.25% + 16px); background-position: 8px 8px; background-size: calc(100% - 16px);}");
      this.appendRule(output, ".video-jesus-no-calc { padding-top:0px; padding-bottom: 59%; background-position: 8px 8px; background-size: 95%;}");
      this.appendRule(output, ".video-container iframe, .video-container object, .video-container embed { position:absolute; top:0; left:0; width:100%; height:100%; }");
      this.appendRule(output, ".video-container video { position:absolute; top:0; left:0; width:100%; height:100%; }");
      this.appendRule(output, ".video-container img { max-height:100%; max-width:100%; width:18%; height:auto; position:absolute; top:0; bottom:0; left:0; right:0; margin:auto; opacity:0.8; }");
      this.appendRule(output, "");
      // From a 500px width on, video blocks are capped at 480px and centred.
      this.appendRule(output, "@media (min-width: 500px) {");
      this.appendRule(output, "    div.video-block {");
      this.appendRule(output, "        max-width: 480px;");
      this.appendRule(output, "        margin-left: auto;");
      this.appendRule(output, "        margin-right: auto;");
      this.appendRule(output, "    }");
      this.appendRule(output, "}");
      if (this.appSettings.getLayoutMode() == LayoutMode.VERSE_BY_VERSE) {
         List<Bible> books = this.book.getSelectedBooks();

         // Rules start at index 1, matching the verse-by-verse-N classes that appendVerses writes.
         // An empty font falls back to the default font when fallback is enabled. The size is
         // relative to the primary Bible's: 80 against 100 gives font-size 80%.
         for(int bookIndex = 1; bookIndex < books.size(); ++bookIndex) {
            Bible extraBook = books.get(bookIndex);
            String ruleSelector = "div.verse-by-verse-" + bookIndex;
            FontSettings blockRule = this.appSettings.getTextSources().getOrCreateStyle(ruleSelector);
            String extraFont = extraBook.getScope().getFontFamily();
            if (StringUtils.isBlank(extraFont) && this.appSettings.isFallbackEnabled()) {
               extraFont = this.appSettings.getFontSettings().getDefaults().getId();
            }

            if (StringUtils.hasText(extraFont)) {
               blockRule.put("font-family", extraFont);
            }

            int activeSize = bible.getScope().getSize();
            int selectedSize = extraBook.getScope().getSize();
            int relativeSize = (int)((double)selectedSize * (double)100.0F / (double)activeSize);
            blockRule.put("font-size", relativeSize + "%");
            blockRule.put("direction", extraBook.getScope().getDirection().getCode());
            this.appendRule(output, blockRule.toCss(currentChapterIndex, languageTag, mode, this.getCssPrefix()));
         }
      }

      // Restore the body rule's own background colour after writing the overridden one
      if (previousBackgroundColor != null && bodyRule != null) {
         bodyRule.put("background-color", previousBackgroundColor);
      }

   }

   /**
    * Applies text fixes in this order: bracketed content through renderWithContext, \fig blocks,
    * character markup, non-breaking spaces for tildes and U+00A0, <wbr> for zero-width spaces when
    * wrapping is allowed, non-breaking spaces inside angle quotes and before '?' and '!', slash
    * markers, and \zbr breaks. Each step runs only when its marker is present in the text.
    */
   private String cleanText(String rawText, LinkIndex linkContext) {
      String text = rawText;
      if (rawText.contains("[")) {
         text = this.renderWithContext(rawText, "text", linkContext);
      }

      if (text.contains("\\fig")) {
         text = this.replaceBlockMacros(text, linkContext);
      }

      if (text.contains("\\")) {
         text = this.expandMarkup(text);
      }

      if (text.contains("~")) {
         text = text.replaceAll("~", nbsp);
      }

      if (text.contains("\u00a0")) {
         text = text.replaceAll("\u00a0", nbsp);
      }

      if (this.allowWordBreaks && text.contains("\u200b")) {
         text = text.replaceAll("\u200b", "<wbr>");
      }

      // These non-breaking spaces keep quote marks, '?' and '!' on the same line as the word they
      // belong to.
      if (text.contains("\u00ab ")) {
         text = text.replaceAll("\u00ab ", "\u00ab" + nbsp);
      }

      if (text.contains(" \u00bb")) {
         text = text.replaceAll(" \u00bb", nbsp + "\u00bb");
      }

      if (text.contains(" ?")) {
         // The '?' is escaped because replaceAll reads its first argument as a regex, where '?' is
         // a quantifier.
         text = text.replaceAll(" \\?", nbsp + "?");
      }

      if (text.contains(" !")) {
         text = text.replaceAll(" !", nbsp + "!");
      }

      if (text.contains("//")) {
         text = this.removeSlashMarkers(text);
      }

      if (text.contains("\\zbr")) {
         text = this.replaceLineBreakMacro(text);
      }

      return text;
   }

   /**
    * True when the link's collection, if it names one, is loaded, and when its book, if it names
    * one, exists in that Bible, or in currentBook when no collection is named. A link that names
    * neither is always accepted.
    */
   private boolean isRequiredFor(LinkTarget link, Bible context) {
      boolean result = true;
      if (link.hasCollection()) {
         result = this.book.hasBook(link.getCollectionId());
      }

      if (result && link.hasBook()) {
         Bible targetBook = null;
         if (link.hasCollection()) {
            targetBook = this.book.findBookByCode(link.getCollectionId());
         } else {
            targetBook = this.currentBook;
         }

         if (targetBook != null) {
            result = targetBook.hasBook(link.getBookCode());
         } else {
            result = false;
         }
      }

      return result;
   }

   /**
    * Writes the chapter number as a c-drop element, but only when chapter numbers are shown for
    * the book.
    */
   private void appendDropCap(StringBuilder out, Book currentChapter, String drop) {
      if (this.showChapterNumbers(currentChapter)) {
         out.append(this.element("c-drop", drop));
         out.append(" ");
      }

   }

   private String getAudioSource(Book currentBook, Term term) {
      Audio audioTrack = currentBook.resolveSection(term);
      if (audioTrack != null && audioTrack.hasSource()) {
         Device device = audioTrack.isMultiple() ? audioTrack.getSources().get(0) : audioTrack.getFile();
         String audioName = device.getAlias();
         BookOptions options = this.book.getAppState().getSettingsMap();
         if (options.getString("export-html-audio-path-type").equals("path")) {
            String encodedPath = StringUtils.encodeUrl(audioName);
            return options.getString("export-html-audio-path") + "/" + encodedPath;
         } else {
            boolean hasPath = audioName.contains("\\") || audioName.contains("/");
            if (!hasPath && StringUtils.hasText(this.getTitle())) {
               audioName = this.getTitle() + "/" + audioName;
            }

            return "file://" + audioName.replace('\\', '/');
         }
      } else {
         return "";
      }
   }

   private String nextPhraseLabel() {
      // The id is taken before the increment, so the first one comes from number 0.
      String id = AudioTrack.getLabel(this.phraseNumber);
      ++this.phraseNumber;
      return id;
   }

   /**
    * The pattern comes from PatternCache on first use. insertLineBreaks only treats a run starting
    * with '<' as a tag when it matches, and no split point falls inside such a tag.
    */
   private boolean matchesPattern(String text) {
      if (this.validPattern == null) {
         this.validPattern = PatternCache.getValidPattern();
      }

      return this.validPattern.matcher(text).matches();
   }

    // Renders the lines of a chapter (or of a sidebar) into the builder.
    private void appendContent(LineList lineList, Bible bible, Book bookData, Term term, StringBuilder builder, LinkIndex linkIndex) {
		// Renders the lines of a chapter or sidebar into the builder, one marker-dispatched branch
		// per line. It also sets instance fields (inlineMode, pendingBreak, blockIndex,
		// paragraphIsOpen, currentStyleClass, phraseNumber, lastIndex, audioCache, bookmarkList,
		// noteList) that the helper methods read. A nested sidebar call resets these fields and
		// does not restore them.
		MarkerLevel audioLevel = MarkerLevel.NONE;

        AudioTrack audioTrack;
        String verseIdPrefix;
        String phraseTiming;

        // The audio track of this page. Storing it in audioCache lets openDivWithId check which
        // ids have timings.
        audioTrack = findAudioList(bookData, term);
        audioCache = audioTrack;
        boolean hasAudio = false;
        if ((null != audioTrack) && (!audioTrack.isEmpty()))
            hasAudio = true;

        // When the timing track includes headings, headings get timed divs too.
        boolean timedHeadings = (null != audioTrack) && (audioTrack.includesHeadings());

        // A page without verse markers is read as one phrase-level block.
        boolean hasContent = lineList.hasVerses();
		// Base styles of the headings seen so far, used to number heading ids.
		List<String> seenStyles = new ArrayList<>();
		// Loads this Bible's reference separators and quote sets before any text is linked.
		loadReferenceSettings(bible);

		boolean hideEmptyVerses = isSettingEnabled("hide-empty-verses");
		boolean hideVerseNumberOne = isSettingEnabled("hide-verse-number-1");

        // See if we're working with a "Verse by verse" layout.
        inlineMode = (appSettings.getLayoutMode() == LayoutMode.VERSE_BY_VERSE);
        pendingBreak = appSettings.getSettingsMap().getString("verse-layout").contains("one");

        blockIndex = 1; // For "Verse by verse" -- used for div naming.
        paragraphIsOpen = false;
        currentStyleClass = "";

		String currentVerse = "";
        Verse current;
        String currentText;
        String currentStyle;
        String chapterText = "";
        String pendingDiv = "";
        String indent;
        boolean previousContent = false;
        boolean useTimings = false;
        // Where the chapter number goes; a cl line switches this to TOP_OF_PAGE.
        ChapterNumberFormat headingPosition = chapterNumberFormat(bookData);
        EnumSet<ContentKind> flags;

        // Global defaults
        AnnotationList annotations = (null != term) ? term.getAnnotations() : new AnnotationList();

        // Parallel verses, illustrations and video entries are resolved before the lines, so hooks
        // and verse-by-verse blocks can use them; appendMarkedItems needs videoEntries to be set.
        computeParallelVerses(bookData, term);

        bookInfo = getIllustrations(bible, bookData, term);
        videoEntries = collectMatchingEntries(bible, bookData, term);

        phraseNumber = 0;
        lastIndex = 0;
        // A single-file book keys its audio items by chapter number, so the chapter's item
        // supplies the timing and the phrase level. In other books a page without verses is read
        // phrase by phrase.
        if (hasAudio) {
            if (Book.isSingleFileBook(bookData)) {
                verseIdPrefix = String.valueOf(term.getNumber());
                AudioItem item = audioTrack.findItem(verseIdPrefix);
                if (null != item) {
                    phraseTiming = item.getTiming();
                    if (audioTrack.isPhraseLevel())
                        audioLevel = MarkerLevel.PHRASE_LEVEL;
                } else {
                    phraseTiming = "";
                }
            } else {
                if (!hasContent)
                    audioLevel = MarkerLevel.PHRASE_LEVEL;
                verseIdPrefix = "";
                phraseTiming = "";
            }
        } else {
            verseIdPrefix = "";
            phraseTiming = "";
        }

        // TOP hooks go before the first line, and BOTTOM hooks after the last.
        appendAllBlocks(HookPoint.TOP, builder, linkIndex, bible, bookData, term, null);

		int lineCounter = 0;

        for (int i = 0, n = lineList.size() ; i < n ; i++) {
            current = lineList.get(i);
            currentStyle = current.getMarker();
            currentText = current.getText();

            flags = getStyleFlags(currentStyle);

            // Headings and major titles end the previous verse and paragraph before they are
            // written.
            if ((flags.contains(ContentKind.SECTION_HEADING) || flags.contains(ContentKind.MAJOR_TITLE))
                    && StringUtils.isNotBlank(currentText)) {
                closeDivIfOpen(builder);
                flushPendingParagraph(builder, bible, bookData, term, currentVerse, linkIndex);
                closeParagraphIfOpen(builder);
                if (currentStyle.equals("mr") && isConvertible(currentText) && (bookData != null) && bookData.getBookId().equals("PSA"))
                    currentText = convert(currentText);

                String headingText = expandMacros(bible, bookData, currentText, linkIndex);

                // Headings of reference kind get their references linked, except mr headings.
                if (flags.contains(ContentKind.REFERENCE) && (!currentStyle.equals("mr")))
                    headingText = resolveLinks(headingText, linkIndex, bible, bookData);

                String styleClass = normalizeStyleName(currentStyle);
                // A newline goes before the first heading of a run of s headings.
                if (styleClass.equals("s") && (!currentStyleClass.equals("s")))
                    builder.append(Html.NEWLINE);
                appendStartDiv(builder, styleClass);

                boolean useAudioId = timedHeadings && (!flags.contains(ContentKind.REFERENCE));
                // Heading ids are the marker without its digits plus its running count, so
                // headings s1, s2, s1 get the ids s1, s2, s3. A single-file book prefixes the term
                // id. Timed headings use openDiv so the audio id rules apply; other headings use a
                // plain div.
                String baseStyle = currentStyle.replaceAll("\\d", "");
				seenStyles.add(baseStyle);
                int count = countOccurrences(seenStyles, baseStyle);
                String sectionId = baseStyle + count;
                if (useAudioId) {
                    if (Book.isSingleFileBook(bookData)) {
						sectionId = term.getId() + sectionId;
                    }
                    openDiv(builder, sectionId);
                } else {
                    builder.append(String.format("<div id=\"%s\">", sectionId));
                }
                builder.append(headingText);
                if (useAudioId)
                    closeDivIfOpen(builder);
                else
                    builder.append(endDiv());
                finishBlock(builder);
                currentStyleClass = currentStyle;
                previousContent = true;
            } else if ((currentStyle.equals("c")) ) { // Chapter Number
                closeParagraphIfOpen(builder);
                String partLabel = getPartLabel(lineList, i + 1);
                boolean chapterLabelMatch = partLabel.equals("cl");
                if (!chapterLabelMatch) { // Don't duplicate chapter label and number
                    chapterText = term.getLabel();
                    if (StringUtils.isBlank(chapterText)) {
                        chapterText = bible.lookUpIn(bookData, current.getValue());
                    }
                    if (bookData.hasCreator()) {
                        // Use textual heading
                        appendChapterNumber(builder, bookData, bookData.getCreator() + " " + chapterText, "cl");
                        chapterText = "";
                    } else {
                        switch (headingPosition) {
                            case TOP_OF_PAGE:
                                appendChapterNumber(builder, bookData, chapterText, "c");
                                chapterText = "";
                                break;
                            default:
                                if (!showChapterNumbers(bookData))
                                    chapterText = "";
                                break;
                        }
                    }
                }
                previousContent = false;
            } else if ((currentStyle.equals("cl")) &&  (bookData.hasCreator() == false)) { // Chapter label
                // It's only interpreted as a chapter label if there's no creator
                appendChapterNumber(builder, bookData, expandMacros(bible, bookData, currentText, linkIndex), "cl");
                // The label has been written, so the number is not drawn as a drop cap as well.
                headingPosition = ChapterNumberFormat.TOP_OF_PAGE;
                previousContent = false;
            } else if (flags.contains(ContentKind.HORIZONTAL_LINE)) { // Should be a "hr", not a paragraph
                closeParagraphIfOpen(builder);
                builder.append("<hr/>");
            } else if (flags.contains(ContentKind.INVISIBLE)) {  // Should be ignored
                closeParagraphIfOpen(builder);
            } else if (flags.contains(ContentKind.SIDEBAR)) {  // Should be sidebar
                closeParagraphIfOpen(builder);
                if (current instanceof Sidebar) {
                    Sidebar sidebar = (Sidebar) current;
                    builder.append(Html.NEWLINE).append(startDiv("sidebar"));
                    if (sidebar.hasTitle())
                        builder.append(Html.NEWLINE).append(divWithContent("sidebar-title", sidebar.getTitle()));
                    builder.append(Html.NEWLINE).append(startDiv("sidebar-contents"));
                    appendContent(sidebar.getLines(), bible, bookData, null, builder, linkIndex);
                    builder.append(Html.NEWLINE).append(endDiv());
                    builder.append(Html.NEWLINE).append(endDiv());
                    builder.append(Html.NEWLINE);
                    previousContent = true;
                }
            } else if (flags.contains(ContentKind.TABLE)) {
                appendTableRow(bible, bookData, lineList, builder, linkIndex, currentText, i);
                previousContent = true;
            } else if (!flags.contains(ContentKind.VIDEO)) {
                // A verse line ends the previous verse and then works out whether this verse is
                // shown.
                if (flags.contains(ContentKind.VERSE_NUMBER)) { // This is where the Good Stuff -- Verse Numbers
                    closeDivIfOpen(builder);
                    flushPendingParagraph(builder, bible, bookData, term, currentVerse, linkIndex);
                    boolean followedByText = isFollowedByText(lineList, currentText, i);
                    // With hide-empty-verses on, a verse is shown only when isFollowedByText is
                    // true. Its pending paragraph and hooks are still handled.
                    boolean displayVerse = (!hideEmptyVerses || followedByText);

                    if (displayVerse) {
                        currentVerse = current.getValue();
                        // For Bible text, the verse's audio item sets the timing level and the
                        // phrase timing. Phrase labels restart at each verse, and verse-level
                        // timing splits are used only when the track has timings for this verse.
                        if ((null != term) && (term.isBibleText())) {
                            AudioItem audioItem = (hasAudio) ? audioTrack.findItem(currentVerse) : null;
                            if (null != audioItem)
                                audioLevel = audioItem.getLevel();
                            else
                                audioLevel = MarkerLevel.NONE;
                            if (null != audioItem)
                                phraseTiming = audioItem.getTiming();
                            else
                                phraseTiming = "";
                            phraseNumber = 0;
                            if (audioLevel == MarkerLevel.VERSE_LEVEL)
                                useTimings = audioTrack.hasTimingFor(currentVerse, "");
                            else
                                useTimings = false;
                        }

                        // Verse-by-verse layout wraps each verse in a block1 or block2 div with
                        // the id verseblock-N, which flushPendingParagraph closes.
                        if (inlineMode) {
                            String blockId = "block" + blockIndex;
                            builder.append(Html.NEWLINE).append("<div class=\"").append(blockId).append("\" id=\"verseblock-").append(currentVerse).append("\" >");
                        } else if (pendingBreak)
                            appendStartDiv(builder, "verse-block");
                        else if (paragraphIsOpen)
                            builder.append(" ");

                        // Browser and EPUB pages get a v anchor for each verse, so page links
                        // ending in #v16 land on verse 16.
                        switch (outputFormat) {
                            case EPUB:
                            case HTML: {
                                String anchorId = "v" + StringUtils.toIdentifier(currentVerse);
                                builder.append("<a id=\"").append(anchorId).append("\"></a>");
                                break;
                            }
                            default:
                                break;
                        }
                        anchorWritten = true;

                    }
                    // A paragraph marker without text leaves its div pending. The div is written
                    // here, after the verse anchor, so the verse text starts inside it.
                    if (StringUtils.isNotBlank(pendingDiv)) {
                        builder.append(pendingDiv);
                        paragraphIsOpen = true;
                        pendingDiv = "";
                    }
                    appendAllBlocks(HookPoint.BEFORE, builder, linkIndex, bible, bookData, term, currentVerse);
                    if ((headingPosition == ChapterNumberFormat.DROP_CAP) && StringUtils.isNotBlank(chapterText)) {
                        appendDropCap(builder, bookData, chapterText);
                        chapterText = "";
                        previousContent = false;
                    }
                    if (displayVerse) {
                        // The verse's notes and bookmarks are stored here and written when the
                        // verse ends.
                        Annotation annotation = annotations.getHighlight(currentVerse);
                        bookmarkList = annotations.getBookmarks(currentVerse);
                        noteList = annotations.getNotes(currentVerse);
                        // Phrase-level audio gives the verse's first div a phrase label.
                        if (audioLevel == MarkerLevel.PHRASE_LEVEL) {
                            openDivWithId(builder, AudioItem.makeLabel(currentVerse, nextPhraseLabel()), annotation);
                        } else
                            openDivWithId(builder, currentVerse, annotation);

                        String displayedVerseNum = currentVerse;
                        // \vp ... \vp* gives the verse number to display
                        if (currentText.startsWith("\\vp")) {
                            int end = currentText.indexOf("\\vp*");
                            if (end > 0) {
                                displayedVerseNum = currentText.substring(4, end).trim();
                                currentText = currentText.substring(end + 4).trim();
                            }
                        }

                        // The number is left out only for verse 1 of a drop-cap chapter when
                        // nothing was written before it and hide-verse-number-1 is on; the drop
                        // cap then stands in for it.
                        if (!currentVerse.equals("1") || previousContent || (headingPosition != ChapterNumberFormat.DROP_CAP) || !hideVerseNumberOne)
                            appendVerseNumber(bible, bookData, displayedVerseNum, builder);
                        // Line numbering restarts for each shown verse.
                        lineCounter = 0;
                    }
                } else if (flags.contains(ContentKind.BLANK_LINE)) { // Blank Line
                    closeDivIfOpen(builder);
                    closeParagraphIfOpen(builder);
                    builder.append(divWithContent(currentStyle, blankLineText));
                    currentStyleClass = currentStyle;
                } else if (flags.contains(ContentKind.LIST_ITEM_SETTINGS) && StringUtils.isNotBlank(currentText)) {
					int currentLevel = StringUtils.toInt(currentStyle);
					int countValue = StringUtils.toInt(currentText);
                    if (listCounters.size() >= currentLevel) {
                        listCounters.set(currentLevel - 1, countValue);
                    }
                    currentText = null;
                } else if (flags.contains(ContentKind.LIST_ITEM)) {
                    closeDivIfOpen(builder);
                    closeParagraphIfOpen(builder);
					int currentLevel = StringUtils.toInt(currentStyle); // Levels are 1..n

                    while (openTags.size() > currentLevel) {
						int lastIndexValue = openTags.size() - 1;
						String tag = openTags.get(lastIndexValue);
                        builder.append("</").append(tag).append(">");
                        openTags.remove(lastIndexValue);
                    }
                    while (listCounters.size() > currentLevel) {
						int lastIndexValue = listCounters.size() - 1;
                        listCounters.remove(lastIndexValue);
                    }


                    while (listCounters.size() < currentLevel) {
                        listCounters.add(1);
                    }

                    while (openTags.size() < currentLevel) {
                        if (currentStyle.startsWith("zoli")) {
                            openTags.add("ol");
							int counter = listCounters.get(openTags.size() - 1);
                            builder.append(Html.NEWLINE).append("<ol start=\"").append(counter).append("\">");
                        } else if (currentStyle.startsWith("zuli")) {
                            openTags.add("ul");
                            builder.append(Html.NEWLINE).append("<ul>");
                        }
                    }
                    builder.append(Html.NEWLINE).append("  <li class=\"").append(currentStyle).append("\">");
                    // Advances this level's counter, which sets the start of the next ol opened at
                    // this level.
                    listCounters.set(currentLevel - 1, listCounters.get(currentLevel - 1) + 1);
                    currentStyleClass = currentStyle;
                } else if (flags.contains(ContentKind.PARAGRAPH) || flags.contains(ContentKind.LIST) || flags.contains(ContentKind.POETRY)) {
                    closeDivIfOpen(builder);
                    // The verse's annotations go before the paragraph change when no more text of
                    // the verse follows.
                    if (isBlockEnd(lineList, i))
                        appendAnnotations(builder, linkIndex, currentVerse);
                    closeParagraphIfOpen(builder);
                    indent = normalizeStyleName(currentStyle);

                    // See if we have a CSS class(es)
                    if (!flags.contains(ContentKind.POETRY) && (!flags.contains(ContentKind.LIST))) {
                        if (StringUtils.isNotBlank(chapterText)  && (indent.equals("p")))
                            indent = "m"; // Just use the m indent
                    } else {
                        // An empty poetry or list line directly before a verse, with verse numbers
                        // shown, gets a -v class, or -vv when the verse number has two or more
                        // characters: q1 before verse 12 gives q-vv.
                        boolean linkLine = (verseNumbersOn && StringUtils.isBlank(currentText));
                        if (linkLine) {
							int nextIndex = i + 1;
                            String indentLookup = getPartLabel(lineList, nextIndex);
                            boolean doubleVerseNum = indentLookup.equals("v");
                            if (doubleVerseNum) {
								String styleName = indent;
                                doubleVerseNum = lineList.get(nextIndex).getValue().length() > 1;
                                indent = doubleVerseNum ? styleName + "-vv" : styleName + "-v";
                            }
                        }
                        // While a chapter number waits for its drop cap the line is treated as m.
                        // Poetry and list lines get top-spacing unless they follow a b, li or q
                        // line.
                        if (StringUtils.isNotBlank(chapterText))
                            indent = "m";
                        if ((!currentStyleClass.equals("b")) && (!currentStyleClass.startsWith("li")) && (!currentStyleClass.startsWith("q")))
                            indent += " top-spacing";
                    }

                    String marker = Html.NEWLINE + "<div class=\"" + indent + "\">";

                    // A still-pending empty paragraph is closed before the new one is added.
                    if (StringUtils.isNotBlank(pendingDiv))
						pendingDiv = pendingDiv + "</div>";
                    pendingDiv = pendingDiv + marker;
                    currentStyleClass = indent;
                    // With text, the pending div is written now; without text it stays pending for
                    // the next verse or paragraph.
                    if( StringUtils.isNotBlank(currentText)) {
                        builder.append(pendingDiv);

                        if (headingPosition == ChapterNumberFormat.DROP_CAP) {
                            if (StringUtils.isNotBlank(chapterText)) {
                                appendDropCap(builder, bookData, chapterText);
                                chapterText = "";
                            }
                        }

                        String plainText = stripMarkup(currentText);

                        if (!StringUtils.isBlank(plainText)) {
                            // Giving a line an id needs a verse, or a page without verses.
                            boolean phraseStartElligible = StringUtils.isNotBlank(currentVerse) || (!hasContent);
                            if (phraseStartElligible) {

                                Annotation annotation = annotations.getHighlight(currentVerse);
                                if (audioLevel == MarkerLevel.PHRASE_LEVEL) {
                                    openDivWithId(builder, AudioItem.makeLabel(verseIdPrefix + currentVerse, nextPhraseLabel()), annotation);
                                } else {
									lineCounter++;
                                    // Example: verse 16's second line gets the id 16+2, with the
                                    // verse prefix in front for single-file books. The selection
                                    // script finds these by walking id, id+1, id+2 and so on.
                                    openDivWithId(builder, verseIdPrefix + currentVerse + "+" + lineCounter, annotation);
                                }
                            }
                        }

                        paragraphIsOpen = true;
                        // Glossary books store each \k entry while they are rendered, which
                        // renderChapterParts relies on.
                        if ((isGlossaryBook(bookData)) && currentText.contains("\\k"))
                            storeGlossaryEntry(bible, currentText, lineList, i);
                        pendingDiv = "";
                    }
                }

                // Line text is expanded, then split into timed phrase divs when phrase-level or
                // verse-level timings apply. In introductions it is link-resolved when
                // ref-parse-introductions is on. It is written inside a span for d lines.
                if (StringUtils.isNotBlank(currentText)) {
                    currentText = expandMacros(bible, bookData, currentText, linkIndex);
                    if ((audioLevel == MarkerLevel.PHRASE_LEVEL) || (useTimings)) {
                        Annotation annotation = annotations.getHighlight(currentVerse);
                        currentText = insertLineBreaks(currentText, verseIdPrefix + currentVerse, audioTrack, phraseTiming, annotation);
                    }
					boolean prepDoRenderParagraphText;
                    if ((null != term) && (term.isIntroduction()) && (bible != null) && bible.getOptions().isEnabled("ref-parse-introductions"))
                        prepDoRenderParagraphText = true;
                    else
                        prepDoRenderParagraphText = false;
                    // With no term, or in an introduction book, references are also linked when
                    // the option is on.
                    if (((term == null) || bookData.isIntroductionBook()) && bible.getOptions().isEnabled("ref-parse-introductions"))
                        prepDoRenderParagraphText = true;

                    if (prepDoRenderParagraphText)
                        currentText = resolveLinks(currentText, linkIndex, bible, bookData);

                    boolean decorate = currentStyleClass.equals("d");
                if (decorate) {
                    builder.append("<span class=\"").append(currentStyleClass).append("\">");
                }
                    builder.append(currentText);
                if (decorate) {
                    builder.append("</span>");
                }
                    previousContent = true;
                }
                // A list item is closed at once. When the next line is not a list item, all open
                // lists are closed.
                if (flags.contains(ContentKind.LIST_ITEM)) {
                    builder.append("</li>");
                    String peekTag = getPartLabel(lineList, i + 1);
                    if (StringUtils.isNotBlank(peekTag) && (!StyleParser.parseKinds(getStyleMap().get(peekTag)).contains(ContentKind.LIST_ITEM))) {
                        while (openTags.size() > 0) {
                            builder.append(Html.NEWLINE).append("</").append(openTags.get(openTags.size() - 1)).append(">");
                            openTags.remove(openTags.size() - 1);
                        }
                    }
                }
            } else {
                // Video lines close the paragraph and insert a video block for the video they
                // name.
                closeParagraphIfOpen(builder);
                appendVideoLink(builder, currentText, linkIndex);
                previousContent = true;
            }
        }
        // Closes the last verse the same way a new verse would.
        closeDivIfOpen(builder);
        flushPendingParagraph(builder, bible, bookData, term, currentVerse, linkIndex);
        closeParagraphIfOpen(builder);

        appendAllBlocks(HookPoint.BOTTOM, builder, linkIndex, bible, bookData, term, null);
    }

    // note icon name
    private String noteIconName() {
        // The white icon is used on the dark theme and the black one otherwise.
        return (book.getAppSettings().isDarkTheme() ? "ic_note_24_white.png" : "ic_note_24_black.png");
    }

    // video play icon
    private String videoPlayIconName() {
        // Browser pages reference the icon through imageUrl; other formats use the bare file name.
        return (outputFormat == OutputFormat.HTML) ? imageUrl("video_play_01.png") : "video_play_01.png";
    }

    /**
     * Same rule as isImageDisplayAllowed, applied to display-videos-in-bible-text.
     */
    private boolean isVideoVisible(Book bookData) {
        SettingMode setting = SettingMode.fromValue(getSettingOrDefault("display-videos-in-bible-text", SettingMode.NORMAL.getValue()));
        return (!Book.hasValidBookId(bookData)) ||
                (setting != SettingMode.HIDDEN);
    }

    /**
     * Browser pages load the PWA script only when isPending holds.
     */
    private void appendPwaScript(StringBuilder builder) {
        if ((outputFormat == OutputFormat.HTML) && isPending())
            appendLine(builder, "<script type='text/javascript' src='./pwa-main.js'></script>");
    }

    /**
     * Builds the body for the book's front matter page.
     */
    private String buildDefaultBodyHtml(Bible bible, Book bookData) {
        return buildBodyHtml(bible, bookData, bookData.getFrontMatter());
    }

  /**
   * Builds the page body. The link index is reset first so note ids start afresh for the page. The
   * body tag carries the page type class, the body rule's direction and the language. Browser
   * pages add toolbars and a content div, and browser and EPUB pages show the term's label as an
   * image when images are allowed. The content follows, then note asides when shouldShowNotes
   * holds, then footers, the bottom toolbar and the scripts.
   */
  private String buildBodyHtml(Bible bible, Book bookData, Term term) {
        boolean isHTML = (outputFormat == OutputFormat.HTML);
        boolean isEPUB = (outputFormat == OutputFormat.EPUB);
        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.setLength(0);

        loadAudioPhraseEndChars(bible, bookData);

        term.getLinkIndex().reset();

        String page = pageType(bookData);
        String direction = appSettings.getTextSources().findElement("body").getString("direction");
        String dir = " dir=\"" + direction +"\"";
        String bodyLanguage = langAttribute(bible, bookData);

        stringBuilder.append("<body class=\"").append(page).append("\"").append(dir).append(bodyLanguage).append(">");
        stringBuilder.append(Html.NEWLINE).append(Html.NEWLINE);

		if (isHTML) {
			appendToolbars(stringBuilder, bookData, term);
			stringBuilder.append("<div id=\"content\">").append(Html.NEWLINE);
		}

        if ((isHTML || isEPUB) && isImageDisplayAllowed(bookData) && term.hasLabel()) {
			String source = resolveLink(term.getLabel(), bible, bookData);
            stringBuilder.append("<img src=\"").append(source).append("\" />").append(Html.NEWLINE);
        }

        // Note letters restart for each page.
        clearFootnotes(term.getLinkIndex());
        // Major titles are written only on a first page, whose id is 1 or less.
        if (term.getId() <= 1)
            appendNoteLinks(bible, bookData, stringBuilder, term.getLinkIndex());
        if (term.isIntroduction()) {
            appendFirstPage(bible, bookData, stringBuilder);
        } else
             appendTermContent(bible, bookData, term, stringBuilder);
        if (shouldShowNotes())
            appendDynamicFootnotes(bible, term, stringBuilder);
        appendFooters(bible, bookData, stringBuilder);
        stringBuilder.append(Html.NEWLINE);
		if (isHTML) {
			stringBuilder.append("</div>").append(Html.NEWLINE);
			appendBottomToolbar(stringBuilder, bookData, term);
		}
		if (hasSelectionScript()) {
			stringBuilder.append("<script>").append(Html.NEWLINE);
			appendSelectionScript(stringBuilder);
			stringBuilder.append("</script>").append(Html.NEWLINE);
		}
		appendPwaScript(stringBuilder);
        stringBuilder.append("</body>");

        return stringBuilder.toString();
    }

    /**
     * appendVerses calls this when a parallel verse lies in another chapter.
     */
    private void fireListener(Bible bible, Book bookData, Term term) {
        if (null != callback)
            callback.onRender(bible, bookData, term);
    }

    /**
     * Writes the footers of the primary page and of each parallel Bible. A footer text already
     * written is not repeated, and an hr separates each parallel footer from the earlier ones. A
     * non-primary Bible's own footer gets the extra footer-pane2 class.
     */
    private void appendFooters(Bible bible, Book bookData, StringBuilder stringBuilder) {
		List<String> displayedFooters = new ArrayList<>();

		String footer = renderFooter(bible, bookData);
		if (StringUtils.isNotBlank(footer)) {
			String classes = (bible == book.getPrimaryBook()) ? "footer" : "footer footer-pane2";
			stringBuilder.append("<div class=\"").append(classes).append("\">");
			appendFooterLines(stringBuilder, footer);
			displayedFooters.add(footer);
		}

        if (null != elements) {
            for (Locator locator : elements) {
				if (null == locator) {
					continue;
				}
				String customFooter = renderFooter(locator.getBible(), locator.getBook());
				if (StringUtils.isNotBlank(customFooter) && (!displayedFooters.contains(customFooter))) {
					if (!displayedFooters.isEmpty()) {
						stringBuilder.append("<hr/>");
					}
					appendFooterLines(stringBuilder, customFooter);
					displayedFooters.add(customFooter);
                }
            }
        }

        if (!displayedFooters.isEmpty()) {
			stringBuilder.append("</div>");
        }
    }

	/**
	 * Links each chapter or chapter range in chapterRange, as split by the page-range pattern.
	 * With rangeDash "—", "3—5" gives one link to chapter 3 whose text is prefix + book name +
	 * "3—5". Later items are joined with listSeparator and a space, and the suffix goes on the
	 * last item only. When the line has a right-to-left mark, a mark is also put before each range
	 * dash.
	 */
	private String appendLinks(String line, LinkIndex context, SearchState result,
			Bible bible, String caption, String bookCode, String bookName,
			String prefix, String suffix, String chapterRange) {
		

		String text = "";
		boolean first = true;
		int count = 0;
		int k = 0;
		// Matches are counted first so that only the last link gets the suffix appended. No matches
		// gives an empty string.
		Matcher m = pageRangePattern().matcher(chapterRange);
		
		while (m.find()) {
		    count++;
		}
		m.reset();
		while (m.find()) {
			String t1 = m.group(1);
			String t = m.group(2);
			boolean rtl = containsRtlMark(line);
			String text2 = (t != null) ? (rtl ? t1 + "\u200F" + rangeDash + t :
				t1 + rangeDash + t) : t1;
			
			LinkTarget link = new LinkTarget(bookCode, StringUtils.toInt(t1), "");
			link.setText(t);
			String url = resolveLinkTarget(bible, link, context);
			result.addResult(link);
			if (first) {
				String linkText = prefix + bookName + text2;
				if (k == count -1) {
					linkText += suffix;
				}
				text = wrapInLink(url, linkText, caption);
				first = false;
			} else {
				if (k == count -1) {
					text2 += suffix;
				}
				text += listSeparator + " " + wrapInLink(url, text2, caption);
			}
			k++;
		}
		return text;
	}

	/**
	 * Writes each note as an EPUB footnote aside whose id is the tag plus its position from 0 (f0,
	 * f1 and so on), with its label in sup, a spacer and the rendered note.
	 */
	private void appendPopupFootnotes(List<Footnote> notes, String tag,
			Bible bible, Term page, StringBuilder sb) {
		String baseName = "";
		int noteNo = 0;
		for (Footnote footnote : notes) {
			baseName = tag + noteNo;
			sb.append(Html.NEWLINE);
			sb.append("<aside epub:type=\"footnote\" id=\"").append(baseName)
				.append("\">");
			sb.append("<div>");
			sb.append("<sup>").append(footnote.getLabel()).append("</sup>");
			sb.append(spacerHtml());
			sb.append(renderFootnoteOnly(bible, footnote, null));
			sb.append("</div>");
			sb.append("</aside>");
			noteNo++;
		}
	}

	/**
	 * Builds popup HTML for a link
	 */
	private String buildPopupBody(Bible bible, LinkTarget link,
			LinkIndex context) {
		String bookName = link.getBookCode();
		int pageNo = link.getChapter();
		String text = "";

		StringBuilder sb = new StringBuilder();
		sb.setLength(0);
		// Note letters restart for the popup.
		clearFootnotes(context);

		Book book = bible.findBook(bookName);
		Term section = (book != null) ? book.findPage(pageNo) : null;
		LineList lines = new LineList();

		if (section != null) {
			int r1 = 0, r2 = 0;
			// For a range, the first page is rendered from the start verse, then following pages
			// up to the page whose number is link.getRangeEnd(). That last page ends at
			// link.getLastVerse(), and the pages in between are rendered whole. At most getLevelCount()
			// - 1 further pages are read.
			if (link.hasRange()) {
				// The first page runs from the first verse up to the number parsed from the page's
				// own text.
				r2 = StringUtils.toInt(section.getText());
				renderRange(section, lines, link.getFirstVerse(), r2);
				boolean finished = false;
				int count = 1;
				Term sect = section;
				while (!finished && count < getLevelCount()) {
					Term next = book.getNextPage(sect);
					if (next == null) {
						// no further page in this book
						break;
					}
					if (next.getNumber() == link.getRangeEnd()) {
						renderRange(next, lines, 0, link.getLastVerse());
						finished = true;
					} else {
						renderRange(next, lines, 0, 0);
					}
					count++;
					sect = next;
				}
			} else {
				r1 = link.getFirstVerse();
				r2 = link.getLastVerse();
				// A single verse: for 3:16 the last verse is 0 or less and becomes 16, giving the
				// range 16 to 16.
				if (r2 <= 0) {
					r2 = r1;
				}
				renderRange(section, lines, r1, r2);
			}
			trimTrailingSections(lines);
		}

		String styleClass = "scrpopup";
		sb.append("<body class=\"").append(styleClass).append("\">");

		// In note mode a launch icon links to L-n, where n is the reference's id in the link
		// index.
		if (isNoteMode()) {
			int n = context.getLinks().idOf(link);
			appendLine(sb, iconDiv("icon-launch " + floatClass()));
			text = "<img src=\"" + launchIconName() + "\" />";
			appendLine(sb, "<a href=\"L-" + n +  "\">"
				+ text + "</a>");
			appendLine(sb, closeTag());
		}

		// A reference heading is written, then the collected lines are rendered with the book's
		// phrase end characters loaded.
		text = this.book.formatReference(bible, link);
		sb.append(wrapTag("ref", styledSpan("ref", text)));

		loadAudioPhraseEndChars(bible, book);
		if (!lines.isEmpty()) {
			appendContent(lines, bible, book, section, sb, context);
		}

		sb.append("</body>");
		return sb.toString();
	}

	/**
	 * App links are R-<id> from the link index. EPUB links are xhtml file names, and only for
	 * books in the chapter list. Browser links are html file names. Anything else gives an empty
	 * string, and wrapInLink then leaves the text unlinked.
	 */
	private String resolveLinkTarget(Bible bible, LinkTarget link,
			LinkIndex context) {
		switch (outputFormat) {
		case APP:
			if (context != null) {
				int n = context.getLinks().idOf(link);
				return "R-" + n;
			}
			break;
		case EPUB:
			if (isInChapterList(link)) {
				return pageFileName(bible, link);
			}
			break;
		case HTML:
			return getPageFileName(bible, link);
		default:
			break;
		}
		return "";
	}

	/**
	 * Writes a spacer line, then the footnote asides with f ids and, when there are endnotes, the
	 * endnote asides with e ids.
	 */
	private void appendDynamicFootnotes(Bible bible, Term page,
			StringBuilder sb) {
		sb.append(Html.NEWLINE);
		sb.append("<div>&#160;</div>");
		sb.append(Html.NEWLINE);
		List<Footnote> notes = page.getLinkIndex().getFootnotes();
		String tag = "f";
		appendPopupFootnotes(notes, tag, bible, page, sb);
		if (page.getLinkIndex().hasEndnotes()) {
			tag = "e";
			notes = page.getLinkIndex().getEndnotes();
			appendPopupFootnotes(notes, tag, bible, page, sb);
		}
	}

	/**
	 * Body class and style selector of the page: browser for browser output; otherwise
	 * verse-by-verse, story for picture story books, or single.
	 */
	private String pageType(Book book) {
		return (outputFormat == OutputFormat.HTML) ? "browser" :
			(appSettings.getLayoutMode() == LayoutMode.VERSE_BY_VERSE)
			? "verse-by-verse" : Book.isPictureStoryBook(book) ? "story" : "single";
	}

	/**
	 * Links the text with no caption.
	 */
	private String wrapLink(String url, String text) {
		return wrapInLink(url, text, null);
	}

	/**
	 * Links each verse or verse range of a verse list within one chapter; the first link carries
	 * the book name and chapter. With book "John ", chapter "3", separator ":" and list "16-18,
	 * 20", the texts are "John 3:16-18" and "20", joined by listSeparator and a space. With a
	 * blank chapter, as for single-chapter books, the verse follows after a space. The suffix goes
	 * on the last link.
	 */
	private String linkReferencesInRange(String line, LinkIndex context,
			SearchState result, Bible bible, String caption,
			String bookCode, String bookName, String prefix, String suffix,
			String chapterText, int chapter, String verseList) {
		
		String text = "";
		boolean first = true;
		int k = 0;
		int size = 0;
				
		Matcher m = secondaryPageRangePattern().matcher(verseList);

		while (m.find())
		    size++;

		m.reset();
		while (m.find()) {
			String sub = m.group(1);
			String t = m.group(2);
			boolean rtl = containsRtlMark(line);
			sub = (t != null) ? (rtl ? sub + "\u200F" + verseRangeDash + t :
				sub + verseRangeDash + t) : sub;
			LinkTarget link = new LinkTarget(bookCode, chapter, sub);
			String url = resolveLinkTarget(bible, link, context);
			result.addResult(link);

			if (first) {
				String linkText = (bookName + chapterText).trim();
				// With a blank chapterText, the verse part follows after a space. Otherwise it is
				// joined with chapterVerseSeparator, as in "3" + ":" + "16-18".
				if (StringUtils.hasText(sub)) {
					if (containsRtlMark(line)) {
						linkText += "\u200F";
					}

					if (StringUtils.isBlank(chapterText)) {
						linkText = (linkText + " " + sub).trim();
					} else {
						linkText += chapterVerseSeparator + sub;
					}
				}
				linkText = prefix + linkText;
				if (k == size -1) {
					linkText += suffix;
				}
				text = wrapInLink(url, linkText, caption);
				first = false;
			} else {
				if (k == size -1) {
					sub += suffix;
				}
				text += listSeparator + " " + wrapInLink(url, sub, caption);
			}
			k++;
		}
		return text;
	}

	/**
	 * Writes the head for the first Bible, with no book or page.
	 */
	private void writeContents() {
		Bible bible = this.book.getFirstBook();
		beginDocument(bible);
	}

	/**
	 * Gives a 1-based file number: the book's position in the Bible's file index when it has one,
	 * and its position by name otherwise. A book that is not found gives 0. Example: position 42
	 * gives 43.
	 */
	private int findFileIndex(Bible bible, String bookId) {
		int index;
		if (bible.hasFileIndex()) {
			index = bible.getFileIndex().indexOf(bookId);
			if (index < 0) {
				return 0;
			}
		} else {
			index = bible.indexOfName(bookId);
		}
		index++;
		return index;
	}

	/**
	 * A label, when given, replaces the shown text. Without a URL the text stays unlinked;
	 * otherwise the anchor is wrapped in a reflink span.
	 */
	private String wrapInLink(String url, String text, String label) {
		if (StringUtils.hasText(label)) {
			text = label;
		}
		return StringUtils.hasText(url)
			? styledSpan("reflink", "<a href=\"" + url + "\">" + text + "</a>") : text;
	}

	/**
	 * Chooses a note caller by mode. ABC, and the default mode with a "+" caller, give letters a
	 * to z from noteCounter, repeating: counter 0 gives a, 25 gives z and 26 gives a again.
	 * CUSTOM_SYMBOL gives the symbol. CUSTOM_SEQUENCE advances the counter and gives a. Otherwise
	 * the default mode keeps the caller as written.
	 */
	private String formatFootnoteCaller(String caller, NoteMode mode, String symbol) {
		switch (mode) {
		case ABC:
			break;
		case CUSTOM_SYMBOL:
			caller = symbol;
			return caller;
		case CUSTOM_SEQUENCE:
			noteCounter++;
			caller = "a";
			return caller;
		default:
			if (caller.equals("+")) {
				break;
			}
			return caller;
		}
		// letters a to z, repeating
		caller = Character.toString((char) (noteCounter % 26 + 97));
		noteCounter++;
		return caller;
	}

	/**
	 * Replaces each '=' with '-'.
	 */
	private String replaceEqualsSign(String text) {
		return text.replace("=", "-");
	}

	/**
	 * Writes the head: meta tags, then the app or browser extras, then the styles inline or as a
	 * link to cssFileName, then scripts when shouldWriteScripts holds. A browser title is the book
	 * title plus the chapter number, or plus i for an introduction.
	 */
	private void writeHead(Bible bible, Book book, Term page) {
		addLine("<head>");
		appendMetaTags();
		switch (outputFormat) {
		case APP:
			appendAppHead();
			break;
		case HTML: {
			addLine("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">");
			if (isPending()) {
				addLine("<meta name=\"theme-color\" content=\""
					+ this.book.getAppSettings().getStringValue("ui.pwa", "theme-color") + "\">");
			}
			String title;
			if (book != null) {
				title = book.getTitle();
			} else {
				title = "";
			}
			addLine("<title>" + (page != null
				? title + " " + (page.isIntroduction() ? "i" : String.valueOf(page.getNumber()))
				: title) + "</title>");
			addLine("");
			writeScriptIncludes(output());
			if (isPending()) {
				appendWebAppLinks(output());
			}
			break;
		}
		default:
			break;
		}
		if (usesInlineStyles()) {
			writeStyleBlock(bible, book);
		} else {
			addLine("<link rel=\"stylesheet\" type=\"text/css\" href=\"" + cssFileName + "\" />");
		}
		if (shouldWriteScripts()) {
			writeScripts(output(), bible, book, page);
		}
		addLine("</head>");
		addLine("");
	}

	/**
	 * The book's chapter-number-format option, when set, overrides the app setting.
	 */
	private ChapterNumberFormat chapterNumberFormat(Book book) {
		ChapterNumberFormat numberFormat = appSettings.getChapterNumberFormat();
		if (book != null) {
			String value = book.getOptions().getString("chapter-number-format");
			if (StringUtils.hasText(value)) {
				numberFormat = ChapterNumberFormat.parse(value);
			}
		}
		return numberFormat;
	}

	/**
	 * Built once, from the Bible passed on the first call, and reused after that. A book name is
	 * an optional 1, 2 or 3 with a space, then a letter, then letters, marks, spaces and the
	 * Bible's extra name characters, with '-' escaped for the character class.
	 */
	private Pattern getReferencePattern(Bible bible) {
		if (referencePattern == null) {
			referencePattern = buildReferencePattern("(?:[123] )?[\\w\\p{L}][\\w\\p{L}\\p{M}\\s"
				+ book.buildCharacterSet(bible).replace("-", "\\-") + "]*", bible);
		}
		return referencePattern;
	}

	/**
	 * Renders the front matter page with its own link index.
	 */
	private void appendFirstPage(Bible bible, Book book, StringBuilder sb) {
		Term page = book.getFrontMatter();
		appendContent(page.getItems(), bible, book, page, sb, page.getLinkIndex());
	}

	/**
	 * Formats a caller in the cross-reference mode and symbol.
	 */
	private String crossReferenceCaller(String caller) {
		return formatFootnoteCaller(caller, crossReferenceMode, crossReferenceSymbol);
	}

	/**
	 * Builds the reference regex. replaceReferences reads its groups: 1 the leading delimiter, 2
	 * the book name, 3 a chapter range (4 start chapter, 5 start verse, 6 dash, 7 end chapter, 8
	 * end verse), 9 a chapter with verses (10 chapter, 11 separator, 12 verse list), and 13 the
	 * trailing delimiter. bookPattern must add no capturing groups, or these numbers shift.
	 */
	private Pattern buildReferencePattern(String bookPattern, Bible bible) {
		String delimiter;
		if (StringUtils.hasText(referenceDelimiter)) {
			delimiter = "(" + referenceDelimiter + ")?";
		} else {
			delimiter = "()";
		}
		// The chapter separator is the value of chapterVerseSeparator, with "." escaped. For
		// example, with ":" and "-", chapterRange matches "3:16-4:2".
		boolean dotSeparator = chapterVerseSeparator.equals(".");
		String listSep = "\\.";
		String chapterSep;
		if (dotSeparator) {
			chapterSep = "\\.";
		} else {
			chapterSep = chapterVerseSeparator;
		}
		if (!listSeparator.equals(".")) {
			listSep = listSeparator;
		}
		String dash = this.rangeDash;
		// chapter:verse - chapter:verse
		String chapterRange = "(\\d{1,3})" + chapterSep + "(\\d{1,3})(["
			+ (dash.equals("-") ? dash + "\\u2011" : dash) + "])(\\d{1,3})" + chapterSep
			+ "(\\d{1,3})";
		// The verse dash class joins both dashes and adds the non-breaking hyphen when either is
		// '-'. With the defaults, an em dash and '-', it holds the em dash, an escaped '-' and the
		// non-breaking hyphen.
		String dashes = this.rangeDash;
		if (!dashes.equals(verseRangeDash)) {
			dashes = dashes + (verseRangeDash.equals("-") ? "\\-" : verseRangeDash);
		}
		if (this.rangeDash.equals("-") || verseRangeDash.equals("-")) {
			dashes = dashes + "\\u2011";
		}
		// The lookahead stops a number followed by the chapter separator, as in "4:2", from being
		// read as a verse of the previous reference.
		String noChapter = "(?!\\d*" + chapterSep + "\\d)";
		String verses = "\\d{1,3}" + noChapter + "(?:[\\u200f]?[" + dashes + "]\\d{1,3})?";
		// Example with ',' as the list separator: "16-18, 20" is a single verse list.
		String verseList = "(" + verses + "(?:" + listSep + "\\s?" + verses + ")*)";
		String separator = "([" + dashes + chapterSep + "])";
		String chapterVerses = "(\\d{1,3})(?:[\\u200f]?" + separator + verseList + ")?";
		String alternatives = "(" + chapterRange + ")|(" + chapterVerses + ")";
		String pattern = delimiter + "(?:(" + bookPattern + ")\\s)?(?:" + alternatives + ")" + delimiter;
		// skip matches inside tags and inside elements
		return compilePattern(pattern + "(?![^<]*>|[^<>]*</)");
	}

	/**
	 * Copies the HTML one character at a time and may close the current div and open a new one
	 * after a character, so that each audio item gets its own div. Splitting is considered only
	 * while the current item's key equals verseId.
	 */
	private String insertLineBreaks(String html, String verseId,
			AudioTrack list, String refId, Annotation annot) {
		// Example: for verse 16 with ';' among the end characters, "loved; that he gave" becomes
		// "loved;" then the div end, a space, and a new div holding "that he gave".
		int length = html.length();
		StringBuilder sb2 = new StringBuilder(length);
		boolean inTag = false;

		// Finds the track item for the phrase label issued last, searching from lastIndex, and
		// keeps the position for the next call.
		int r = list.findIndex(verseId, currentPhraseLabel(), lastIndex);
		lastIndex = r;

		AudioItem item = list.getItem(r);
		String text, openSpanTag = "";
		int k = 0;
		boolean open = false;
		boolean itemMatches;

		for (int i = 0; i < length; i++) {
			char c = html.charAt(i);
			sb2.append(c);
			// Splits are considered only while the current item belongs to this verse.
			if (item == null) {
				itemMatches = false;
			} else if (item.getKey().equals(verseId)) {
				itemMatches = true;
			} else {
				itemMatches = false;
			}

			// A '<' followed by a letter or '/' starts a tag. If the tag matches, inTag stays
			// set until '>', so no split happens inside it. The last open span tag is kept in
			// openSpanTag so it can be closed and reopened around a split.
			if (c == '<' && !inTag) {
				if (i < length - 1) {
					char x = html.charAt(i + 1);
					if (Character.isLetter(x) || x == '/') {
						String tag = TagScanner.tagAt(html, i);
						inTag = matchesPattern(tag);
						if (inTag) {
							// remember the span that is open at this point
							if (tag.startsWith("<span")) {
								openSpanTag = tag;
							} else if (tag.startsWith("</span>")) {
								openSpanTag = "";
							}
						}
					}
				}
			} else if (c == '>' && inTag) {
				inTag = false;
			} else if (!inTag && i == 0) {
				if (SpanChecks.isBalancedAt(html, 0, leadingChars, numberChars)) {
					k++;
					open = true;
				}
			} else if (!inTag && (i > 0) && (i < length - 4) && (itemMatches)) {
				boolean special = false;
				// Phrase end characters count only for items marked as required.
				if (item.isRequired()) {
					special = isSpecialChar(c, refId);
				}
				if (special) {
					// A character listed in numberChars between digits, such as "3,4" or "3, 4", is
					// not a split point.
					if (numberChars.indexOf(c) >= 0) {
						if (Character.isDigit(html.charAt(i - 1))) {
							char c2 = html.charAt(i + 1);
							char x = html.charAt(i + 2);
							if (Character.isDigit(c2) || (c2 == ' ' && Character.isDigit(x))) {
								special = false;
							}
						}
					}
				}
				// A '!' or '?' directly followed by a letter does not end a phrase.
				if ((c == '!' || c == '?') && Character.isLetter(html.charAt(i + 1))) {
					special = false;
				}
				// A ';' that ends "&nbsp;", "&lt;" or "&gt;" (an '&' fewer than 8 characters back)
				// closes an entity, so it does not end a segment.
				if (c == ';') {
					int index = sb2.lastIndexOf("&");
					if (index >= 0) {
						int index2 = sb2.length();
						if (index2 - index < 8) {
							String entity = sb2.subSequence(index, index2).toString();
							if (entity.equals("&nbsp;") || entity.equals("&lt;") ||
								entity.equals("&gt;")) {
								special = false;
							}
						}
					}
				}

				boolean split = special;
				if (special) {
					k = 0;
				}

				// For an open item a phrase may also end where a balanced stretch ends, but only
				// the end of stretch number getCount() - 1 splits.
				if (!special) {
					if (item.isOpen()) {
						if (SpanChecks.isBalancedAt(html, i + 1, leadingChars, numberChars)) {
							if (!open) {
								k++;
								open = true;
							}
						} else if (open) {
							open = false;
							split = true;
						}
						if (split) {
							split = (k == item.getCount() - 1);
						}
					}
				}

				if (special || split) {
					// A space at a split belongs to the next segment. It is removed here and the
					// index is stepped back, so the space loop below writes it between the divs.
					if (c == ' ' && special) {
						sb2.setLength(sb2.length() - 1);
						i--;
					} else if (c == '\u0591') {
						while (i < length - 1
								&& Character.isAlphabetic(html.charAt(i + 1))) {
							i++;
							sb2.append(html.charAt(i));
						}
					}

					// keep trailing punctuation and closing spans with this segment
					if (i < length - 1) {
						char d = 0;
						char e = 0;
						if (i < length - 1) {
							d = html.charAt(i + 1);
						}
						if (i < length - 2) {
							e = html.charAt(i + 2);
						}
						while (isOpeningPunctuation(d) || isMiddlePunctuation(d)
								|| (d != ' ' && isSpecialChar(d, refId))
								|| d == '>'
								|| ((d == ' ' && (isClosingPunctuation(e)
										|| isMiddlePunctuation(e) || e == '>')))
								|| (d == '<' && e == '/'
								&& TagScanner.tagAt(html, i + 1).equals("</span>"))
								|| (d == ' ' && e == '<'
								&& TagScanner.tagAt(html, i + 2).equals("</span>")	)) {
							if (d == '<') {
								sb2.append("</span>");
								// 7 is the length of "</span>". The next branch skips 8 because
								// it also drops the space before the tag.
								i += 7;
	  							openSpanTag = "";
							} else if (d == ' ' && e == '<') {
								sb2.append("</span>");
								i += 8;
	  							openSpanTag = "";
							} else {
								sb2.append(d);
								if (d == ' ') {
									sb2.append(e);
									i++;
								}
								i++;
							}
							if (i < length - 1) {
								d = html.charAt(i + 1);
							} else {
								break;
							}
							if (i < length - 2) {
								e = html.charAt(i + 2);
							} else {
								e = 0;
							}
						}
					}

					text = html.substring(i + 1);
					while (text.startsWith("<span class=\"footnote\">")
							&& text.indexOf("</span>") > 0) {
						int index = text.indexOf("</span>") + 7;
						String xx = text.substring(0, index);
						sb2.append(xx);
						i += xx.length();
						text = html.substring(i + 1);
					}

					if (length - i < 4) { // a short remainder stays on this line
						i++;
						text = html.substring(i);
						sb2.append(text);
						i = length - 1;
					}
					text = "";
					while (i < length - 1 && html.charAt(i + 1) == ' ') {
						i++;
						text += " ";
					}

					if (i < length - 1) {
						if (StringUtils.hasText(openSpanTag)) {
							sb2.append("</span>");
						}
						sb2.append("</div>");
						sb2.append(text);
						if (special) {
							String id = nextPhraseLabel();
							String label = AudioItem.makeLabel(verseId, id);
							r = list.findIndex(verseId, id, r);
							openDivWithId(sb2, label, annot);
						} else {
							String label = item.getLabel();
							r++;
							openDivWithId(sb2, label, annot);
						}
						if (StringUtils.hasText(openSpanTag)) {
							sb2.append(openSpanTag);
						}
						item = list.getItem(r);
						open = false;
					} else {
						sb2.append(text);
					}
				}
			}
		}
		return sb2.toString();
	}

	private void writeScripts(StringBuilder sb, Bible bible, Book bookOrNull, Term sectionOrNull) {
		final String hlsScript = 
			"<script type=\"text/javascript\" src=\"https://cdn.jsdelivr.net/npm/hls.js@latest\"></script>";
		appendLine(sb, "");
		
		boolean audio = (sectionOrNull != null) && sectionOrNull.hasAudio();
		
		// The HLS script loads when the video entries are enabled or the page has audio enabled.
		if ((videoEntries != null && videoEntries.isEnabled()) || audio ) {
			appendLine(sb, hlsScript);
		}
		appendLine(sb, "<script type=\"text/javascript\">");
		appendLine(sb, "");
		
		switch (outputFormat) {
		case APP:
			appendSupplement(sb);
			break;
		case HTML:
			if (bookOrNull != null && sectionOrNull != null) {
				writeAudioTimings(sb, bookOrNull, sectionOrNull);
				appendLine(sb, "$(document).ready(function() {");
				writeAudioControls(sb, bookOrNull);
				writeFootnoteSections(sb, bible, sectionOrNull.getLinkIndex());
				appendLine(sb, "});");
				int chapter = findFileIndex(bible, bookOrNull.getBookId());
				appendChapterScript(sb, bible, bookOrNull, chapter, bible.getRemarks().getText());
			}
			break;
		default:
			break;
		}
		appendLine(sb, "");
		appendLine(sb, "</script>");
	}

    // Stored cross-reference pattern
    private Pattern xrefPatternCache = null;
    private Pattern xrefPattern() {
        if (xrefPatternCache == null) {
            xrefPatternCache = compilePattern(
                    "\\\\(x[a-z]+\\*?)" +
                            "(.*?)" +
                            "(?=\\\\x|$)");
        }
        return xrefPatternCache;
    }

    // Stored page range patterns
    private Pattern pageRangePatternCache = null;
    private Pattern pageRangePattern() {
        if (pageRangePatternCache == null) {
            String sep = rangeDash;
            if (sep.equals("-")) {
                sep = sep + "\\u2011";
            }
            pageRangePatternCache = compilePattern(
                    "(\\d{1,3})" +               // group 1 -- first number
                            "(?:[\\u200f]?[" + sep + "]" +  // Optional right-to-left indicator, matches list separator
                            "(\\d{1,3}))?"               // group 2 -- second number, optional
            );
        }
        return pageRangePatternCache;
    }

    private Pattern secondaryPageRangePatternCache = null;
    private Pattern secondaryPageRangePattern() {
        if (secondaryPageRangePatternCache == null) {
            String sep = verseRangeDash;
            if (sep.equals("-")) {
                sep = sep + "\\u2011";
            }
            secondaryPageRangePatternCache = compilePattern(
                    "(\\d{1,3})" +               // group 1 -- first number
                            "(?:[\\u200f]?[" + sep + "]" +  // Optional right-to-left indicator, matches range separator
                            "(\\d{1,3}))?"               // group 2 -- second number, optional
            );
        }
        return secondaryPageRangePatternCache;
    }

    private String replaceCrossReferences(String input, Book chapter, LinkIndex bookLinks) {
        if (!crossReferencesEnabled) {
            return removeCrossReferences(input);
        }

        Matcher m = crossReferencePattern().matcher(input);
        StringBuffer sb = new StringBuffer(input.length());
        while (m.find()) {

            String caller = "";
            if (m.group(3) != null) {
                caller = m.group(3).trim();
            }

            String replacement = "";
            if (caller.equals("-") && crossReferenceMode == NoteMode.DEFAULT) {
                // hidden caller: the note is dropped
            } else {
                String crossRefText = m.group(4);
                int id = bookLinks.addCrossReference(crossRefText, chapter);

                String output = formatLabel(caller);

                switch (outputFormat) {
                    case APP:
                        replacement = "<a href=\"X-" + id + "\"><sup>" + output + "</sup></a>";
                        replacement = wrapWithClass("footnote", replacement);
                        break;
                    case HTML:
                        replacement = "<span class=\"footnote selectable\" id=\"X-" + id + "\"><sup>" + output + "</sup></span>";
                        break;
                    default:
                        break;
                }
            }

            m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private String replaceFootnotes(String input, Book chapter, LinkIndex bookLinks) {
        if (!footnotesEnabled) {
            return removeFootnotes(input);
        }

        Matcher m = compilePattern("\\\\(e?f)(\\s+(\\S+))?\\s(.*?)\\\\\\1\\*").matcher(input);
        StringBuffer sb = new StringBuffer(input.length());
        while (m.find()) {

            boolean isEndnote = (m.group(1).equals("ef"));

            String caller = "";
            if (m.group(3) != null) {
                caller = m.group(3).trim();
            }

            String replacement = "";
            if (caller.equals("-") && footnoteMode == NoteMode.DEFAULT) {
                // hidden caller: the note is dropped
            } else if (isEndnote) {
                String endnoteText = m.group(4);
                String output = footnoteCaller(caller);
                int id = bookLinks.addEndnote(output, endnoteText, chapter);
                switch (outputFormat) {
                    case HTML:
                        replacement = "<span class=\"footnote selectable\" id=\"E-" + id + "\"><sup>" + output + "</sup></span>";
                        break;
                    case EPUB:
                        replacement = "<sup><a epub:type=\"noteref\" href=\"#e" + id + "\">" + output + "</a></sup>";
                        replacement = wrapWithClass("footnote", replacement);
                        break;
                    case APP:
                        replacement = "<a href=\"E-" + id + "\"><sup>" + output + "</sup></a>";
                        replacement = wrapWithClass("footnote", replacement);
                        break;
                }
            } else {
                String footnoteText = m.group(4);
                String output = footnoteCaller(caller);
                int id = bookLinks.addFootnote(output, footnoteText, chapter);
                switch (outputFormat) {
                    case HTML:
                        replacement = "<span class=\"footnote selectable\" id=\"F-" + id + "\"><sup>" + output + "</sup></span>";
                        break;
                    case EPUB:
                        replacement = "<sup><a epub:type=\"noteref\" href=\"#f" + id + "\">" + output + "</a></sup>";
                        replacement = wrapWithClass("footnote", replacement);
                        break;
                    case APP:
                        replacement = "<a href=\"F-" + id + "\"><sup>" + output + "</sup></a>";
                        replacement = wrapWithClass("footnote", replacement);
                        break;
                }
            }

            m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * Write out the JavaScript to provide color fading
     */
    private void writeFadeScript(StringBuilder buf) {
        appendLine(buf, "function fade(element, startcolor, endcolor, finalcolor, time_elapsed) {");
        appendLine(buf, "");
        appendLine(buf, "    var steps = time_elapsed / 50;");
        appendLine(buf, "    var red_change   = (startcolor[0] - endcolor[0]) / steps;");
        appendLine(buf, "    var green_change = (startcolor[1] - endcolor[1]) / steps;");
        appendLine(buf, "    var blue_change  = (startcolor[2] - endcolor[2]) / steps;");
        appendLine(buf, "");
        appendLine(buf, "    var currentcolor = startcolor;");
        appendLine(buf, "    var displaycolor = [0,0,0];");
        appendLine(buf, "    var stepcount = 0;");
        appendLine(buf, "");
        appendLine(buf, "    var timer = setInterval(function(){");
        appendLine(buf, "\t    currentcolor[0] -= red_change;");
        appendLine(buf, "\t    currentcolor[1] -= green_change;");
        appendLine(buf, "\t    currentcolor[2] -= blue_change;");
        appendLine(buf, "");
        appendLine(buf, "\t    displaycolor[0] = parseInt(currentcolor[0]);");
        appendLine(buf, "\t    displaycolor[1] = parseInt(currentcolor[1]);");
        appendLine(buf, "\t    displaycolor[2] = parseInt(currentcolor[2]);");
        appendLine(buf, "");
        appendLine(buf, "\t    element.style.backgroundColor = 'rgb(' + displaycolor.toString() + ')';");
        appendLine(buf, "\t    stepcount += 1;");
        appendLine(buf, "\t    if (stepcount >= steps) {");
        appendLine(buf, "\t        element.style.backgroundColor = finalcolor;");
        appendLine(buf, "\t        clearInterval(timer);");
        appendLine(buf, "\t    }");
        appendLine(buf, "\t}, 50);");
        appendLine(buf, "}");
    }

    /**
     * Compute the line height in percent: the reader's line height, scaled by the
     * chapter's (or else the book's) size value relative to the first book's value.
     */
    private int computeLineHeight(Bible book, Book chapter) {
        int firstBookValue = this.book.getFirstBook().getScope().getSize();
        int bookValue = book.getScope().getSize();
        double chapterValue = bookValue;
        if (chapter != null && !chapter.getPropertyBag().isEmpty()) {
            chapterValue = chapter.getPropertyBag().getSize();
        }

        // chapterValue is a double, so the ratio is not integer division. Example: line height
        // 150, chapter value 80 and first book value 100 give 150 * 0.8 = 120, whereas int
        // division 80/100 would give 0.
        double result = this.appSettings.getLineHeight() * (chapterValue / firstBookValue);
        return (int) result;
    }


    /**
     * Replace terms with the appropriate glossary order number.
     * Terms without definitions are not marked up as glossary items.
     */
    private String replaceGlossaryTerms(Bible book, String input, LinkIndex bookLinks) {

        if (!input.contains("\\w") && !input.contains("\\+w")) {
            return input;
        }

        Bookmarks bookmarks = null;
        if (book != null) {
            bookmarks = book.getGlossaryEntries();
        }

        Matcher m = glossaryPattern().matcher(input);
        StringBuffer sb = new StringBuffer(input.length());
        while (m.find()) {
            String replacement = "";
            if (m.group(3) != null) {
                replacement = m.group(3);
            }

            int id = -1;
            if (lemmaLookupEnabled && bookmarks != null) {
                TagAttributes attributes = new TagAttributes(m.group(5), "lemma");

                String lookupKey;
                if (attributes.has("lemma")) {
                    lookupKey = attributes.getValue("lemma");
                } else {
                    lookupKey = replacement;
                }

                id = bookmarks.findTerm(lookupKey);
            }

            if (id >= 0) {
                switch (outputFormat) {
                    case APP:
                        int bookNum = this.book.getBooks().indexOf(book);
                        String target = "G-" + bookNum + "-" + id;
                        replacement = "<a href=\"" + target + "\">" + replacement + "</a>";
                        replacement = wrapWithClass("glossary", replacement);
                        break;
                    case HTML:
                        if (bookLinks != null) {
                            bookLinks.addGlossaryEntry(id);
                        }
                        replacement = "<span class=\"footnote selectable\" id=\"G-" + id + "\">" + replacement + "</span>";
                        break;
                }
            }

            m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private String pageFileName(Bible book, LinkTarget target) {
        String result = StringUtils.padNumber(target.getChapter(), 3);
        result = StringUtils.padNumber(book.indexOfName(target.getBookCode()) + 1, 2) + "-" + target.getBookCode() + "-" + result + ".xhtml";

        if (target.hasVerseStart()) {
            result += "#v" + target.getVerseStart();
        }
        return result;
    }

    private String currentPhraseLabel() {
        return AudioTrack.getLabel(phraseNumber-1);
    }

    /**
     * Replaces image block markup with the generated image HTML.
     */
    private String replaceBlockMacros(String input, LinkIndex bookLinks) {

        if (illustrationsOn && isImageDisplayAllowed(currentChapter)) {

            Matcher blockmatcher = imageBlockPattern().matcher(input);

            int blocksStart = 0;

            StringBuffer blocksSb = new StringBuffer(input.length());
            while (blockmatcher.find()) {

                StringBuilder replacement = new StringBuilder();

                String blockType = blockmatcher.group(1);

                // Text between the previous block and this one
                String blockText = input.substring(blocksStart, blockmatcher.start());

                String image = "";
                String caption = "";
                String ref   = "";
                List<String> ibData = StringUtils.split(blockType, '|');

                if (ibData != null) {

                    // Attribute format: caption|attributes
                    if (ibData.size() == 2 && (ibData.get(1).contains("="))) {
                        caption = ibData.get(0);

                        TagAttributes a = new TagAttributes(ibData.get(1), null);

                        // IMAGE-FILE NAME
                        if (a.has("src")) {
                            image = a.getValue("src");
                        }

                        // REF LINK
                        if (a.has("ref")) {
                            ref = a.getValue("ref");
                        }

                    } else {

                        // In the positional form, slot 1 is the preferred image name, slot 5 the
                        // caption and slot 6 the ref. Missing slots keep the empty defaults.
                        int imageIndex = 1;

                        if (ibData.size() > imageIndex) {
                            String candidate = ibData.get(imageIndex).trim();
                            if (ContentType.isImageExtension(candidate)) {
                                image = candidate;
                            }
                        }

                        // Scan through for an image file name, if it hasn't been located yet.
                        if (StringUtils.isEmpty(image)) {
                            for (String token : ibData) {
                                String trimmed = token.trim();
                                if (ContentType.isImageExtension(trimmed)) {
                                    image = trimmed;
                                    break;
                                }
                            }
                        }

                        int captionIndex = 5;
                        if (ibData.size() > captionIndex) {
                            caption = ibData.get(captionIndex).trim();
                        }

                        int refIndex = 6;
                        if (ibData.size() > refIndex) {
                            ref = ibData.get(refIndex).trim();
                        }
                    }
                }

                replacement.append(
                        appendImageBlock(bookLinks, blockText, image, caption, ref));
                blockmatcher.appendReplacement(blocksSb, Matcher.quoteReplacement(replacement.toString()));
                blocksStart = blockmatcher.end();
            }
            blockmatcher.appendTail(blocksSb);
            input = blocksSb.toString();
        }

        // Runs even when illustrations are off or images are hidden.
        return finishBlockMacros(input);
    }

    private String replaceImageLinks(String input) {
        Pattern imagePattern = Pattern.compile("(\\w[\\w\\s-/:.]*)\\.(jpg|jpeg|JPG|JPEG|png|PNG)");
        StringBuffer sb = new StringBuffer(input.length());
        Matcher m = imagePattern.matcher(input);
        while (m.find()) {
            String match = m.group(0);
            if (!input.contains("href=\"" + match + "\"")) {
                match = resolveLink(StringUtils.getFileName(match));
                if (!StringUtils.isNotEmpty(match)) match = "";
                m.appendReplacement(sb, Matcher.quoteReplacement(match));
            }
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private void writeScriptIncludes(StringBuilder buf) {
        appendLine(buf, "<script type='text/javascript' src='js/jquery-1.11.3.min.js'></script>");
        appendLine(buf, "<script type='text/javascript' src='js/popcorn-complete.min.js'></script>");
        appendLine(buf, "<script type='text/javascript' src='js/jquery.tooltipster.min.js'></script>");
        appendLine(buf, "<script type='text/javascript' src='js/app-builder-audio.js'></script>");
        appendLine(buf, "<script type='text/javascript' src='js/app-builder-footnotes.js'></script>");
        appendLine(buf, "<script type='text/javascript' src='js/app-builder-menus.js'></script>");
        appendLine(buf, "<script type='text/javascript' src='js/app-builder-video.js'></script>");
        appendLine(buf, "<script type='text/javascript' src='js/book-names.js'></script>");
        appendLine(buf, "");
        appendLine(buf, "<link rel=\"stylesheet\" type=\"text/css\" href=\"css/tooltipster.css\" />");
    }


    private void writeAudioTimings(StringBuilder buf, Book chapter, Term audioSectionTarget) {
        List<AudioItem> playlist = findAudioList(chapter, audioSectionTarget);
        if (playlist == null || playlist.isEmpty()) return;

        appendLine(buf, "// Audio");
        appendLine(buf, "$(window).load(function() {");
        appendLine(buf, "");
        appendLine(buf, "var pop = Popcorn(\"#audio\");");
        appendLine(buf, "");
        appendLine(buf, "var timings = [");

        audioStartTime = -1;
        audioStopTime  = 0;

        boolean singleFile = chapter.isSingleFileStory();
        int last = 0;
        for (AudioItem item : playlist) {

            // For single-file books, only the timings of this chapter are written.
            if (!singleFile || item.getChapter() == audioSectionTarget.getNumber()) {

                int startTime = item.getStart();
                int stopTime;
                if (item.getEnd() > item.getStart()) {
                    stopTime  = item.getEnd() - 250;    // stop 250 ms early, but not before the start
                    stopTime  = Math.max(stopTime, item.getStart());
                } else {
                    stopTime  = item.getStart() + 10000;  // 10 second duration when no end time is given
                }

                if (singleFile) {
                    if (audioStartTime < 0) {
                        audioStartTime = startTime;
                    }
                    audioStopTime = stopTime;
                }

                String start = formatSeconds(startTime);
                String stop  = formatSeconds(stopTime);

                String phrase = item.getLabel();
                phrase = sanitizeId(phrase);

                String line = "    { label: \"" + phrase + "\", start: " + start + ", end: " + stop + " }";

                last++;
                if (last < playlist.size()) {
                    line += ",";
                }

                appendLine(buf, line);
            }
        }

        appendLine(buf, "];");
        appendLine(buf, "");
        appendLine(buf, "initAudioTimings(pop, timings);");
        appendLine(buf, "});");
        appendLine(buf, "");
    }

    private int getDefaultLineHeight(Bible book, Book chapter) {
        return appSettings.getDefaultLineHeight();
    }

    private void writeAudioControls(StringBuilder buf, Book chapter) {
        if (audioStartTime > 0 || Book.isSingleFileBook(chapter)) {
            appendLine(buf, "// Audio start and stop times");
            appendLine(buf, "var startTime = " + formatSeconds(audioStartTime) + ";");
            appendLine(buf, "var stopTime  = " + formatSeconds(audioStopTime) + ";");
            appendLine(buf, "");
            appendLine(buf, "var audio = document.getElementById(\"audio\");");
            appendLine(buf, "audio.addEventListener('canplaythrough', function() {");
            appendLine(buf, "   if (this.currentTime < startTime) {");
            appendLine(buf, "      this.currentTime = startTime;");
            appendLine(buf, "   }");
            appendLine(buf, "});");
            appendLine(buf, "");
            appendLine(buf, "audio.addEventListener('timeupdate', function() {");
            appendLine(buf, "   if (this.currentTime > stopTime) {");
            appendLine(buf, "      this.pause();");
            appendLine(buf, "      this.currentTime = startTime;");
            appendLine(buf, "   }");
            appendLine(buf, "});");
            appendLine(buf, "");
        }
    }

    private String normalizeStyleName(String style) {

        if (style.endsWith("1")) {
            if (style.equals("s1")) {
                style = "s";
            } else if (style.equals("sd1")) {
                style = "sd";
            } else if (style.equals("li1")) {
                style = "li";
            } else if (style.equals("pi1")) {
                style = "pi";
            } else if (style.equals("q1")) {
                style = "q";
            } else if (style.equals("qm1")) {
                style = "qm";
            } else if (style.equals("m1")) {
                style = "m";
            } else if (style.equals("ms1")) {
                style = "ms";
            } else if (style.equals("mt1")) {
                style = "mt";
            } else if (style.equals("mte1")) {
                style = "mte";
            } else if (style.equals("ili1")) {
                style = "ili";
            } else if (style.equals("im1")) {
                style = "im";
            } else if (style.equals("imt1")) {
                style = "imt";
            } else if (style.equals("imte1")) {
                style = "imte";
            } else if (style.equals("io1")) {
                style = "io";
            } else if (style.equals("is1")) {
                style = "is";
            }
        } else {
            if (style.equals("st")) {
                style = "mt2";
            }
        }

        return style;
    }

    private String replaceRqSpans(Bible book, Book chapter, String elementText, LinkIndex links) {
        if (!elementText.contains("\\rq") && !elementText.contains("\\+rq")) return elementText;

        Matcher matcher = rqPattern().matcher(elementText);
        StringBuffer buffer = new StringBuffer(elementText.length());

        while(matcher.find()) {
            String tokenText = "";
            if (matcher.group(3) != null) {
                tokenText = matcher.group(3);
            }

            tokenText = resolveLinks(tokenText, links, book, chapter);

            matcher.appendReplacement(buffer, Matcher.quoteReplacement("<span class=\"rq\">" + tokenText + "</span>"));
        }
        matcher.appendTail(buffer);

        return buffer.toString();
    }

    private AudioTrack findAudioList(Book chapter, Term audioSectionTarget) {

        Audio audio = null;
        if (chapter != null) {
            audio = chapter.resolveSection(audioSectionTarget);
        }
        AudioTrack playlist = null;
        if (audio != null) {
            playlist = audio.getTimings();
        }
        return playlist;
    }

    private String replaceJumpLinks(Bible book, String elementText, LinkIndex links) {

        if (!elementText.contains("\\jmp") && !elementText.contains("\\+jmp")) return elementText;

        Matcher matcher = jumpPattern().matcher(elementText);
        StringBuffer buffer = new StringBuffer(elementText.length());

        while(matcher.find()) {
            String tokenText = "";
            if (matcher.group(3) != null) {
                tokenText = matcher.group(3);
            }

            TagAttributes attributes = new TagAttributes(matcher.group(5), "link-href");
            if (!attributes.isEmpty()) {
                String linkHref   = attributes.getValue("link-href");
                attributes.getValue("link-id");
                attributes.getValue("link-title");

                if (StringUtils.isNotEmpty(linkHref) && !linkHref.startsWith("#") && !isImageFile(linkHref)) {
                    String linkTarget;
                    if (linkHref.startsWith("prj:")) {
                        int space = linkHref.indexOf(' ');
                        String prj   = linkHref.substring(0, space);
                        Bible prjBook = this.book.findBookByCode(prj);

                        String hrefTail = linkHref.substring(space+1);
                        LinkTarget target = new LinkTarget(hrefTail);
                        if (prjBook != null) {
                            target.setCollection(prjBook.getName());
                        }

                        linkTarget = resolveLinkTarget(book, target, links);
                    } else {
                        LinkTarget target = new LinkTarget(linkHref);
                        linkTarget = resolveLinkTarget(book, target, links);
                    }
                    tokenText = wrapLink(linkTarget, tokenText);
                }

            }

            matcher.appendReplacement(buffer, Matcher.quoteReplacement(tokenText));
        }
        matcher.appendTail(buffer);

        return buffer.toString();
    }

    // Write out JavaScript arrays for the footnotes, cross references and glossary entries
    private void writeFootnoteSections(StringBuilder buf, Bible book, LinkIndex bookLinks) {

        if (bookLinks.hasFootnotes() || bookLinks.hasCrossReferences() || bookLinks.hasEndnotes()) {
            appendLine(buf, "");
            appendLine(buf, "// Footnotes and Cross-references");

            if (bookLinks.hasFootnotes()) {
                appendFootnoteScript(buf, book, bookLinks.getFootnotes(), "footnotes", "F");
            }

            if (bookLinks.hasEndnotes()) {
                appendFootnoteScript(buf, book, bookLinks.getEndnotes(), "footnotes", "E");
            }

            if (bookLinks.hasCrossReferences()) {
                appendFootnoteScript(buf, book, bookLinks.getCrossReferences(), "crossrefs", "X");
            }
        }

        if (bookLinks.hasGlossaryEntries()) {
            appendLine(buf, "");
            appendLine(buf, "// Glossary entries");

            appendFootnoteScript(buf, book, bookLinks.getGlossaryEntries(), "glossary", "G");
        }
    }

    // The value of a setting.
    private String getSetting(String key) {
        return appSettings.getSettingsMap().getString(key);
    }

    /**
     * Builds a list of the index groups that have a term matching this chapter.
     */
    private EntryList collectMatchingEntries(Bible book, Book chapter, Term refToCheck) {
        // Initialize the index list
        EntryList foundEntries = new EntryList();

        if (chapter != null && refToCheck != null) {

            // Scan the index to see if any entries match this chapter
            for (IndexGroup group : this.book.getEntryList()) {

                if (group.isActive()) {
                    Iterator<IndexTerm> terms = group.getChildList().iterator();
                    while (terms.hasNext()) {
                        if (isCachedMatch(book, chapter, refToCheck, terms.next())) {
                            foundEntries.add(group);
                        }
                    }
                }
            }
        }
        return foundEntries;
    }

    // Convert \zbr markers into line breaks.
    private String replaceLineBreakMacro(String input) {
        return input.replaceAll("\\\\zbr", "<br/>");
    }

	private void appendSelectionScript(StringBuilder out) {
		appendClickScript(out);
		appendLine(out, "els = document.getElementsByTagName('div');");
		appendLine(out, "");
		appendLine(out, "for (var i = 0; i < els.length; i++) {");
		appendLine(out, "    if ((els[i].className.indexOf('seltxt') >= 0) && (els[i].id != '')) {");
		appendLine(out, "        els[i].addEventListener('click', onClickText, false);");
		appendLine(out, "    }");
		appendLine(out, "}");
		appendLine(out, "");
		appendLine(out, "function modifyClassOfElements(id, clsName, select) {");
		appendLine(out, "    modifyClassOfElement(id, clsName, select);");
		appendLine(out, "");
		appendLine(out, "    for (var i = 97; i <= 122; i++) {");
		appendLine(out, "        var letter = String.fromCharCode(i);");
		appendLine(out, "        if (!modifyClassOfElement(id + letter, clsName, select)) { break; }");
		appendLine(out, "    }");
		appendLine(out, "}");
		appendLine(out, "");
		appendLine(out, "function modifyClassOfElement(id, clsName, select) {");
		appendLine(out, "    var found = false;");
		appendLine(out, "    var i = 0;");
		appendLine(out, "    var el = document.getElementById(id);");
		appendLine(out, "");
		appendLine(out, "    while (el) {");
		appendLine(out, "        if (select) {");
		appendLine(out, "            if (el.className.indexOf(clsName) < 0) {");
		appendLine(out, "                el.className = clsName + ' ' + el.className;");
		appendLine(out, "            }");
		appendLine(out, "        }");
		appendLine(out, "        else {");
		appendLine(out, "            el.className = el.className.replace(clsName, '');");
		appendLine(out, "        }");
		appendLine(out, "        i++;");
		appendLine(out, "        el = document.getElementById(id + '+' + i);");
		appendLine(out, "        found = true;");
		appendLine(out, "    }");
		appendLine(out, "");
		appendLine(out, "    return found;");
		appendLine(out, "}");
		appendLine(out, "");
		appendLine(out, "function isSelectableText(target) {");
		appendLine(out, "    return (target.className.indexOf('seltxt') >= 0);");
		appendLine(out, "}");
		appendLine(out, "");
		appendLine(out, "function isClickable(target) {");
		appendLine(out, "    return (target.tagName == 'A');");
		appendLine(out, "}");
		appendLine(out, "");
		appendLine(out, "function selectElements(id) {");
		appendLine(out, "    modifyClassOfElements(id, 'selected', true);");
		appendLine(out, "}");
		appendLine(out, "");
		appendLine(out, "function deselectElements(id) {");
		appendLine(out, "    modifyClassOfElements(id, 'selected', false);");
		appendLine(out, "}");
		appendLine(out, "");
		appendLine(out, "function deselectAllElements() {");
		appendLine(out, "    var els = document.getElementsByTagName('div');");
		appendLine(out, "    for (var i = 0; i < els.length; i++) {");
		appendLine(out, "        if (els[i].id != '') {");
		appendLine(out, "            els[i].className = els[i].className.replace('selected', '');");
		appendLine(out, "        }");
		appendLine(out, "    }");
		appendLine(out, "}");
		appendLine(out, "");
		appendLine(out, "function highlightElements(id, penIndex) {");
		appendLine(out, "    var styleName = 'hlp' + penIndex;");
		appendLine(out, "    modifyClassOfElements(id, styleName, true);");
		appendLine(out, "}");
		appendLine(out, "");
		appendLine(out, "function removeHighlightingFromElements(id) {");
		appendLine(out, "    for (var penIndex = 0; penIndex < 10; penIndex++) {");
		appendLine(out, "        var styleName = 'hlp' + penIndex;");
		appendLine(out, "        modifyClassOfElements(id, styleName, false);");
		appendLine(out, "    }");
		appendLine(out, "}");
		appendLine(out, "");
		appendLine(out, "function removeIdSuffixes(id) {");
		appendLine(out, "    if (id.indexOf('+') > 0) {");
		appendLine(out, "        id = id.substring(0, id.indexOf('+'));");
		appendLine(out, "    }");
		appendLine(out, "");
		appendLine(out, "    var num = id.match(/[0-9]+(-[0-9]+)?/)[0];");
		appendLine(out, "    if (num) {");
		appendLine(out, "        id = id.substring(0, id.indexOf(num) + num.length);");
		appendLine(out, "    }");
		appendLine(out, "");
		appendLine(out, "    return id;");
		appendLine(out, "}");
		appendLine(out, "");
		appendLine(out, "function addBookmark(sectionId, linkIndex) {");
		appendLine(out, "    var parentElement = document.getElementById('bookmarks' + sectionId);");
		appendLine(out, "    var bookmarkSpan = document.createElement('span');");
		appendLine(out, "    bookmarkSpan.id = 'bookmark' + linkIndex;");
		appendLine(out,
				"    bookmarkSpan.innerHTML = '<a href=\"B-' + linkIndex + '\">' + '<img src=\"ic_bookmark_24_red.png\" class=\"annotation-bookmark\"/>' + '</a>';");
		appendLine(out, "    parentElement.appendChild(bookmarkSpan);");
		appendLine(out, "}");
		appendLine(out, "");
		appendLine(out, "function removeBookmark(index) {");
		appendLine(out, "    var el = document.getElementById('bookmark' + index);");
		appendLine(out, "    el.parentNode.removeChild(el);");
		appendLine(out, "}");
		appendLine(out, "");
	}

	private String getSettingOrDefault(String key, String fallback) {
		return this.appSettings.getSettingsMap().getStringOrDefault(key, fallback);
	}

	private boolean isSettingEnabled(String key) {
		return this.appSettings.getSettingsMap().isEnabled(key);
	}

	private String renderWithContext(String value, String attribute, LinkIndex linkIndex) {
		this.context = linkIndex;
		return renderBlock(value, attribute);
	}

	private void writeVideoScript(StringBuilder out) {
		appendLine(out, "function playOnlineVideo(id, url) {");
		appendLine(out, "    var el = document.getElementById(id);");
		appendLine(out, "    var htmlVideo = \"\";");
		appendLine(out, "    if (url.includes(\".m3u8\")) {");
		appendLine(out, "        var videoId = \"video-\" + Date.now();");
		appendLine(out, "        htmlVideo = \"<video id='\" + videoId + \"' controls></video>\";");
		appendLine(out, "        el.innerHTML = htmlVideo;");
		appendLine(out, "        var video = document.getElementById(videoId);");
		appendLine(out, "        if (Hls.isSupported()) {");
		appendLine(out, "            var hls = new Hls();");
		appendLine(out, "            hls.loadSource(url);");
		appendLine(out, "            hls.attachMedia(video);");
		appendLine(out, "            hls.on(Hls.Events.MANIFEST_PARSED, function() { video.play(); });");
		appendLine(out, "        }");
		appendLine(out, "        else if (video.canPlayType(\"application/vnd.apple.mpegurl\")) {");
		appendLine(out, "            video.src = url;");
		appendLine(out, "            video.addEventListener(\"canplay\", function() { video.play(); });");
		appendLine(out, "        }");
		appendLine(out, "    } else {");
		appendLine(out, "        htmlVideo = \"<iframe src=\\\"\" + url + \"\\\" \" +");
		appendLine(out, "            \"frameborder=\\\"0\\\" \" +");
		appendLine(out, "            \"webkitallowfullscreen mozallowfullscreen allowfullscreen allow=\\\"autoplay\\\">\";");
		appendLine(out, "        el.innerHTML = htmlVideo;");
		appendLine(out, "    }");
		appendLine(out, "}");
		appendLine(out, "");
		appendLine(out, "function playVideoFile(id, filename) {");
		appendLine(out, "    var el = document.getElementById(id);");
		appendLine(out, "    var htmlVideo = \"<video controls autoplay>\";");
		appendLine(out, "    htmlVideo = htmlVideo + \"<source src=\\\"\" + filename + \"\\\" type=\\\"video/mp4\\\">\";");
		appendLine(out, "    htmlVideo = htmlVideo + \"</video>\";");
		appendLine(out, "    el.innerHTML = htmlVideo;");
		appendLine(out, "}");
		appendLine(out, "");
		appendLine(out, "function resetVideo(id, url) {");
		appendLine(out, "    var el = document.getElementById(id);");
		appendLine(out, "    el.innerHTML = \"\";");
		appendLine(out, "}");
	}

	// The book's own footer takes precedence over the footer of the bible
	private String renderFooter(Bible bible, Book scrBook) {
		if (bible != null) {
			Translation footer;
			if ((scrBook != null) && scrBook.hasFooter()) {
				footer = scrBook.getFooter();
			}
			else {
				footer = bible.getIntros();
			}
			if ((footer != null) && !footer.isEmpty()) {
				return renderBlock(this.book.expandPlaceholders(footer.getText()), "footer");
			}
		}
		return "";
	}

	private void loadAudioPhraseEndChars(Bible bible, Book scrBook) {
		this.audioPhraseEndChars = TextUtils.unescape(this.book.getStyleValue(bible, scrBook, "audio-phrase-end-chars"));
	}

	// Replaces ' //' markers with a space
	private String removeSlashMarkers(String s) {
		return s.replace(" // ", " ").replace(" //", " ");
	}

	private void appendVerses(int vivId, Book scrBook, Term chapter, Locator verseRef, String verseRangeStr, StringBuilder out, LinkIndex linkIndex) {
		String vClass = "verse-by-verse-verse verse-by-verse-" + vivId;
		LinkTarget verseLink = findAnchor(scrBook, chapter, verseRef, verseRangeStr);

		if ((verseLink != null) && (verseRangeStr.equals("1")) && (verseLink.getFirstVerse() == 0)) {
			LinkTarget nextLink = findAnchor(scrBook, chapter, verseRef, "2");
			if ((nextLink != null) && (nextLink.getFirstVerse() == 0)) {
				return;
			}
		}

		Term targetChapter = verseRef.getTerm();
		if ((verseLink != null) && verseLink.getChapter() != verseRef.getTerm().getNumber()) {
			targetChapter = verseRef.getBook().findPage(verseLink.getChapter());
			fireListener(verseRef.getBible(), verseRef.getBook(), targetChapter);
		}

		VerseRange targetVerseRange;

		if (verseLink != null) {
			verseRangeStr = verseLink.getVerseStart();
		}

		if (VerseRange.isValid(verseRangeStr)) {
			targetVerseRange = new VerseRange(verseRangeStr);
		}
		else {
			targetVerseRange = null;
		}

		out.append("<div class=\"").append(vClass).append("\">");
		divOpen = true;

		boolean firstIsOne = (verseRef.getDepth() <= 0);
		boolean isStartVerse = false;

		for (int j = verseRef.getDepth(); j < targetChapter.getItems().size(); j++) {
			Verse v = targetChapter.getItems().get(j);
			String tag = v.getMarker();
			EnumSet<ContentKind> kinds = StyleParser.parseKinds(getStyleMap().get(tag));
			boolean isInRange = false;

			if (isStartVerse && (!v.hasVerseNumber())) {
				isInRange = true;
			}
			else if (!isInRange && kinds.contains(ContentKind.VERSE_NUMBER)) {
				String verseNum = v.getValue();

				if (verseNum.equals(verseRangeStr)) {
					isInRange = true;
				}
				else if (verseNum.contains("-")) {
					VerseRange vr2 = new VerseRange(verseNum);

					if (targetVerseRange == null) {
						targetVerseRange = new VerseRange(verseRangeStr);
						isInRange = targetVerseRange.contains(vr2);
					}
					else {
						isInRange = vr2.overlaps(targetVerseRange);
					}
				}
				else {
					if (targetVerseRange != null) {
						VerseRange vr2 = new VerseRange(verseNum);
						isInRange = vr2.contains(targetVerseRange);
					}
				}
				firstIsOne = false;
			}
			else {
				// 'Introduction' chapters have no verses (only paragraphs), and thus no VERSE_NUMBER element
				if ((verseRangeStr.equals("0") || verseRangeStr.equals("1")) &&
						firstIsOne &&
						(kinds.contains(ContentKind.PARAGRAPH) || tag.equals("d"))) {
					isInRange = true;
				}
			}

			if (isInRange) {
				// Section headings are skipped, except top-level headings ('d').
				if (kinds.contains(ContentKind.SECTION_HEADING) && !tag.equals("d")) {
					// Do not show headings
				}
				else if (!kinds.contains(ContentKind.BLANK_LINE)) {
					// Start a new block if a new paragraph starts.
					if (kinds.contains(ContentKind.PARAGRAPH) || kinds.contains(ContentKind.POETRY) || kinds.contains(ContentKind.LIST)) {
						out.append("</div>");
						out.append("<div class=\"");
						out.append(vClass);
						out.append("\">");
					}

					String verseText = v.getText();
					if (StringUtils.isNotEmpty(verseText)) {
						out.append(expandMacros(verseRef.getBible(), verseRef.getBook(), verseText, linkIndex));
					}
				}
				isStartVerse = true;
			}
			else if (isStartVerse) {
				verseRef.setDepth(j);
				break;
			}
		}

		closeDivIfOpen(out);
	}

	private String footnoteCaller(String s) {
		return formatFootnoteCaller(s, this.footnoteMode, this.footnoteSymbol);
	}

	/*
	Return true if any block was appended, else return false.
	 */
	private boolean appendAllBlocks(HookPoint hook, StringBuilder out, LinkIndex linkIndex, Bible scrBible, Book scrBook, Term term, String verseRangeStr) {
		boolean a = appendMarkedItems(hook, out, linkIndex, scrBible, scrBook, term, verseRangeStr);
		boolean b = appendMatchedBlocks(hook, out, linkIndex, scrBible, scrBook, term, verseRangeStr);
		return (a || b);
	}

	private String processLinks(String input, LinkIndex linkIndex, Bible bible, Book scrBook) {
		String ret;

		if (!this.scriptureRefsEnabled) {
			ret = renderPlainLinks(input);
		}
		else {
			// With scripture references on, the shown text is the link-href attribute when present,
			// otherwise group 2. The group-2 value is passed on only when a link-href exists.
			Matcher m = linkPattern().matcher(input);
			StringBuffer sb = new StringBuffer(input.length());

			while (m.find()) {
				String caption = m.group(2);
				String attributes = m.group(3);
				TagAttributes as = new TagAttributes(attributes, "link-href");
				String linkHref = as.getValue("link-href");
				String text = StringUtils.isNotEmpty(linkHref) ? linkHref : caption;

				if (!StringUtils.isNotEmpty(linkHref)) {
					caption = null;
				}
				m.appendReplacement(sb, Matcher.quoteReplacement(linkReferences(text, linkIndex, bible, scrBook, caption)));
			}
			m.appendTail(sb);
			ret = sb.toString();
		}
		return ret;
	}

	private void appendNavigation(StringBuilder out, Book scrBook, Term scrChapter, String navigationClass) {
		appendNavigationBar(out, scrBook, scrChapter, navigationClass, getPreviousBookLink(), getPreviousChapterLink(), getNextBookLink(), getNextChapterLink());
	}

	private Pattern footnotePattern() {
		if (footnotePattern == null) {
			footnotePattern = compilePattern("\\\\(f[a-z]+\\*?|xt\\*?)(.*?)(?=\\\\f|\\\\xt|$)");
		}
		return footnotePattern;
	}

	// Embed CSS links
	private String inlineCssLinks(String s, Book scrBook) {
		// <link href="Base.css" rel="stylesheet" type="text/css">
		// <link rel="stylesheet" href="Base.css" type="text/css" />
		// <link href="Base.css" rel="stylesheet" type="text/css"></link>
		// <link type="text/css" rel="stylesheet" href="Base.css" />
		Matcher m = compilePattern("<link.*?(?:href|HREF)=[\"'](.*?)[\"'].*?>(</link>)?").matcher(s);
		StringBuffer sb = new StringBuffer(s.length());

		while (m.find()) {
			String cssLink = m.group(1);
			String ext = StringUtils.getExtension(cssLink);
			StringBuilder rep = new StringBuilder();

			if (ext.equalsIgnoreCase("css")) {
				String cssFilename = StringUtils.getFileName(cssLink);

				SourceEntry cssFile = scrBook.getAttachments().findByFileName(cssFilename);

				if ((cssFile != null) && isAlwaysEnabled(cssFilename)) {
					if (usesInlineStyles()) {
						rep.append("<style>");
						rep.append(Html.NEWLINE);
						if (cssFile.hasSourceUrl()) {
							rep.append(cssFile.getSourceUrl());
						}
						rep.append("</style>");
						rep.append(Html.NEWLINE);
					}
					else {
						rep.append("<link rel=\"stylesheet\" ");
						rep.append("href=\"");
						rep.append("css/");
						rep.append(cssFilename);
						rep.append("\" type=\"text/css\" />");
					}
				}
				else {
					rep.append(m.group(0));
				}
			}
			else {
				rep.append(m.group(0));
			}
			m.appendReplacement(sb, Matcher.quoteReplacement(rep.toString()));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	private String processRuby(String input) {
		String src;

		if (!input.contains("\\rb") && !input.contains("\\+rb")) {
			src = input;
		}
		else {
			Matcher m = rubyPattern().matcher(input);
			StringBuffer sb = new StringBuffer(input.length());

			while (m.find()) {
				String baseElement = m.group(3) != null ? m.group(3) : "";
				String rep = baseElement;
				String gl;
				String parms = m.group(5);
				TagAttributes tagAttrs = new TagAttributes(parms, "gloss");

				if (tagAttrs.hasValue("gloss")) {
					String val = tagAttrs.getValue("gloss");

					StringBuilder rb = new StringBuilder();
					rb.append("<ruby>");

					if (val.contains(":")) {
						List<String> glosses = StringUtils.split(val, ':');
						for (int i=0; i < baseElement.length(); i++) {
							rb.append(baseElement.charAt(i));
							if (i < glosses.size()) {
								gl = glosses.get(i);
								rb.append("<rp>(</rp><rt>");
								rb.append(gl);
								rb.append("</rt><rp>)</rp>");
							}
						}
					}
					else {
						rb.append(baseElement);
						rb.append("<rp>(</rp><rt>");
						rb.append(val);
						rb.append("</rt><rp>)</rp>");
					}
					rb.append("</ruby>");
					rep = rb.toString();
				}

				m.appendReplacement(sb, Matcher.quoteReplacement(rep));
			}
			m.appendTail(sb);
			src = sb.toString();
		}
		return src;
	}

	/**
	 * Appends the book and chapter navigation bar.
	 */
	public static void appendNavigationBar(StringBuilder out, Book scrBook, Term scrChapter, String navigationClass, String previousBookLink, String previousChapterLink, String nextBookLink, String nextChapterLink) {
		String bookTitle = scrBook.getTitle();

		// Determine whether the book label is a clickable hyperlink
		boolean hasBooks = false;
		if (StringUtils.isNotEmpty(previousBookLink)) {
			hasBooks = true;
		}
		if (StringUtils.isNotEmpty(nextBookLink)) {
			hasBooks = true;
		}
		boolean hasChapters = false;
		if (StringUtils.isNotEmpty(previousChapterLink)) {
			hasChapters = true;
		}
		if (StringUtils.isNotEmpty(nextChapterLink)) {
			hasChapters = true;
		}

		out.append("<div class=\"");
		out.append(navigationClass);
		out.append("\">");
		out.append(Html.NEWLINE);

		if (hasBooks) {
			out.append("  ");
			Html.appendElement(out, "button",
					"<a href='" +
							previousBookLink +
							"' " +
							"title='" +
							Html.translate("Navigation_Previous_Book") +
							"'>" +
							"&nbsp;" +
							"&lt;&lt;" +
							"&nbsp;" +
							"</a>"
			);
			out.append(Html.NEWLINE);
		}

		if (hasChapters) {
			out.append("  ");
			Html.appendElement(out, "button",
					"<a href='" +
							previousChapterLink +
							"' " +
							"title='" +
							Html.translate("Navigation_Previous_Chapter") +
							"'>" +
							"&nbsp;" +
							"&nbsp;" +
							"&lt;" +
							"&nbsp;" +
							"&nbsp;" +
							"</a>"
			);
			out.append(Html.NEWLINE);
		}

		out.append("  ");
		String bookLabel = "&nbsp;" + "&nbsp;" + bookTitle + "&nbsp;" + "&nbsp;";

		if (hasBooks) {
			out.append("<span id=\"book-selector\">");
			out.append("<a href=\"#\" onclick=\"toggleBookMenu(); return false;\">");
			out.append(bookLabel);
			out.append("</a>");
			out.append("</span>");
		}
		else {
			out.append("<span id=\"book-selector\">");
			out.append(bookLabel);
			out.append("</span>");
		}
		out.append(Html.NEWLINE);

		if (scrChapter != null) {
			String chapterLabel;

			if (scrChapter.isIntroduction()) {
				chapterLabel = "&nbsp;" + "&nbsp;" + "i" + "&nbsp;" + "&nbsp;";
			}
			else {
				chapterLabel = "&nbsp;" + "&nbsp;" + scrChapter.getLabel() + "&nbsp;" + "&nbsp;";
			}

			if (hasChapters) {
				out.append("<span id=\"chapter-selector\">");
				out.append("<a href=\"#\" onclick=\"toggleChapterMenu(chapters, hasIntro, baseRef); return false;\">");
				out.append(chapterLabel);
				out.append("</a>");
				out.append("</span>");
			}
			else {
				out.append("<span id=\"chapter-selector\">");
				out.append(chapterLabel);
				out.append("</span>");
			}
			out.append(Html.NEWLINE);
		}

		if (hasChapters) {
			out.append("  ");
			Html.appendElement(out, "button",
					"<a href='" +
							nextChapterLink +
							"' " +
							"title='" +
							Html.translate("Navigation_Next_Chapter") +
							"'>" +
							"&nbsp;" +
							"&nbsp;" +
							"&gt;" +
							"&nbsp;" +
							"&nbsp;" +
							"</a>"
			);
			out.append(Html.NEWLINE);
		}

		if (hasBooks) {
			out.append("  ");
			Html.appendElement(out, "button",
					"<a href='" +
							nextBookLink +
							"' " +
							"title='" +
							Html.translate("Navigation_Next_Book") +
							"'>" +
							"&nbsp;" +
							"&gt;&gt;" +
							"&nbsp;" +
							"</a>"
			);
			out.append(Html.NEWLINE);
		}

		out.append("</div>");
		out.append(Html.NEWLINE);
	}

	// Appends the annotations attached to the given hook point that match the verse range
	private boolean appendMatchedBlocks(HookPoint hook, StringBuilder out, LinkIndex linkIndex, Bible bible, Book scrBook, Term chapter, String verseRangeStr) {
		boolean empty = this.annotationGroups.isEmpty();
		boolean found = false;

		if (!empty && showsAnnotations(scrBook)) {
			VerseRange range = new VerseRange(verseRangeStr);

			for (AnnotationGroup group : this.annotationGroups) {
				for (Annotation annotation : group.getAnnotations()) {
					if (annotation.getHookPoint() == hook) {
						LinkTarget target = annotation.getTarget();

						if (isAnnotationVisible(bible, scrBook, chapter, annotation) && isPositionAllowed(hook, range, target)) {
							appendSeparator(out);
							String label = annotation.hasLabel() ? annotation.getLabel() : "";
							out.append(buildAnnotationHtml(linkIndex, "", group.getName(), label, ""));
							found = true;
						}
					}
				}
			}
		}
		return found;
	}

	private String resolveLinks(String s, LinkIndex linkIndex, Bible bible, Book scrBook) {
		return linkReferences(s, linkIndex, bible, scrBook, null);
	}

    private void appendWebAppLinks(StringBuilder buffer) {
        appendLine(buffer, "");
        appendLine(buffer, "<link rel=\"manifest\" href=\"./manifest.webmanifest\" />");
        appendLine(buffer, "<link rel=\"apple-touch-icon\" href=\"./icons/apple-touch-icon.png\" />");
        appendLine(buffer, "");
    }

    private String renderText(Bible book, ContentItem context, LinkIndex linkIndex, String html) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.setLength(0);
        html = replaceGlossaryTerms(book, html, linkIndex);
        this.currentBook = book;
        return stringBuilder.append(cleanText(html, linkIndex)).toString();
    }

    private String inlineScripts(String html, Book book) {
        Pattern scriptPattern = compilePattern("<script.*?(?:src|SRC)=[\"\'](.*?)[\"\'].*?></script>");
        Matcher scriptMatcher = scriptPattern.matcher(html);
        StringBuffer result = new StringBuffer(html.length());
        while (scriptMatcher.find()) {
            String scriptUrl = scriptMatcher.group(1);
            String extension = StringUtils.getExtension(scriptUrl);
            String replacement;
            if (extension.equalsIgnoreCase("js")) {
                SourceEntry asset = book.getAttachments().findByFileName(StringUtils.getFileName(scriptUrl));
                if (asset != null) {
                    StringBuilder scriptHtml = new StringBuilder();
                    scriptHtml.append("<script>");
                    scriptHtml.append(Html.NEWLINE);
                    if (asset.hasSourceUrl()) {
                        scriptHtml.append(asset.getSourceUrl());
                    }
                    scriptHtml.append("</script>");
                    scriptHtml.append(Html.NEWLINE);
                    replacement = scriptHtml.toString();
                } else {
                    replacement = scriptMatcher.group(0);
                }
            } else {
                replacement = scriptMatcher.group(0);
            }
            scriptMatcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
        }
        scriptMatcher.appendTail(result);
        return result.toString();
    }

    private String linkReferences(String html, LinkIndex linkIndex, Bible bible, Book book, String caption) {
        // Runs only with scripture references on, a link index and non-blank text. Book names that
        // could not be resolved in the first pass are handed to linkWords as search words for a
        // second pass.
        if (scriptureRefsEnabled && linkIndex != null && !isBlank(html)) {
            Pattern referencePattern = getReferencePattern(bible);
            SearchState searchState = new SearchState();
            searchState.setWholeWord(true);
            String result = replaceReferences(referencePattern, html, linkIndex, searchState, bible, book, caption);
            if (searchState.hasWords()) {
                html = linkWords(linkIndex, bible, book, caption, result, searchState);
            } else {
                html = result;
            }
        }
        return html;
    }

    private void writeStyleBlock(Bible book, Book chapter) {
        appendText("<style type=\"text/css\">");
        appendStyles(styleBuilder, book, chapter);
        appendText("</style>");
    }

    private void appendBookmarks(StringBuilder html, LinkIndex linkIndex, String hookId) {
        boolean anchorsEnabled = StringUtils.hasText(hookId);
        if (anchorsEnabled) {
            html.append("<span id=\"bookmarks");
            html.append(hookId);
            html.append("\">");
        }
        if (this.bookmarkList != null) {
            for (Annotation bookmark : this.bookmarkList) {
                int index = linkIndex.register(bookmark);
                String icon = "<img src=\"ic_bookmark_24_red.png\" class=\"annotation-bookmark\"/>";
                String link = "<a href=\"B-" + index + "\">" + icon + "</a>";
                html.append("<span id=\"bookmark");
                html.append(index);
                html.append("\">");
                html.append(link);
                html.append("</span>");
            }
            this.bookmarkList = null;
        }
        if (anchorsEnabled) {
            html.append("</span>");
        }
    }

    private String resolveLink(String targetId, Bible bible, Book chapter) {
        if (bible != null && chapter != null && this.allIds != null) {
            String prefix = BibleReader.buildRefPrefix(bible, chapter);
            if (this.allIds.contains(prefix + targetId)) {
                targetId = prefix + targetId;
            }
        }
        return escapeHtml(targetId);
    }

    private String wrapContent(String html, Book book, Term term) {
        Pattern bodyPattern = compilePattern("<body.*?>");
        Matcher bodyMatcher = bodyPattern.matcher(html);
        StringBuffer result = new StringBuffer(html.length());
        while (bodyMatcher.find()) {
            StringBuilder bodyBlock = new StringBuilder();
            bodyBlock.append(bodyMatcher.group(0));
            bodyBlock.append(Html.NEWLINE);
            appendToolbars(bodyBlock, book, term);
            bodyBlock.append("<div id=\"content\">");
            bodyBlock.append(Html.NEWLINE);
            bodyMatcher.appendReplacement(result, Matcher.quoteReplacement(bodyBlock.toString()));
        }
        bodyMatcher.appendTail(result);
        return result.toString().replace("</body>", "</div>\n</body>");
    }

    private String replaceReferences(Pattern pattern, String html, LinkIndex linkIndex, SearchState searchState, Bible bible, Book book, String caption) {
        Matcher referenceMatcher = pattern.matcher(html);
        StringBuffer result = new StringBuffer(html.length());
        String previousCode = book != null ? book.getBookId() : "";
        while (referenceMatcher.find()) {
            boolean excluded = StringUtils.isExcluded(referenceMatcher.group(0));
            String codeText = referenceMatcher.group(2);
            String actualCode;
            if (!excluded) {
                if (StringUtils.hasText(codeText)) {
                    actualCode = bible.findCodeByName(codeText);
                    if (!searchState.isSearchAll()) {
                        if (bible.countSuffixMatches(codeText) > 1) {
                            actualCode = null;
                        }
                        if (actualCode == null) {
                            searchState.getWords().add(codeText);
                        }
                    }
                    previousCode = null;
                } else if (searchState.isWholeWord()) {
                    // a reference without a book name refers to the previous book
                    actualCode = previousCode;
                    codeText = "";
                } else {
                    actualCode = null;
                }
            } else {
                actualCode = null;
            }
            if (actualCode != null) {
                String replacement;
                codeText = StringUtils.isBlank(codeText) ? "" : codeText + " ";
                String prefix = StringUtils.orEmpty(referenceMatcher.group(1));
                String suffix = StringUtils.orEmpty(referenceMatcher.group(13));
                if (referenceMatcher.group(3) != null) {
                    String startChapter = referenceMatcher.group(4);
                    String startVerse = referenceMatcher.group(5);
                    String verseSeparator = referenceMatcher.group(6);
                    String endVerse = referenceMatcher.group(7);
                    String filter = referenceMatcher.group(8);
                    int chapter = StringUtils.toInt(startChapter);
                    int endChapter = StringUtils.toInt(endVerse);
                    LinkTarget linkTarget = new LinkTarget(actualCode, chapter, startVerse);
                    linkTarget.setEndChapter(endChapter);
                    linkTarget.setSuffix(filter);
                    searchState.addResult(linkTarget);
                    String originalText = prefix + codeText + startChapter + this.chapterVerseSeparator + startVerse + verseSeparator + endVerse + this.chapterVerseSeparator + filter + suffix;
                    String targetId = resolveLinkTarget(bible, linkTarget, linkIndex);
                    replacement = wrapInLink(targetId, originalText, caption);
                } else if (referenceMatcher.group(9) != null) {
                    String chapterText = referenceMatcher.group(10);
                    int chapter = StringUtils.toInt(chapterText);
                    String chapterSeparator = StringUtils.orEmpty(referenceMatcher.group(11));
                    if (chapterSeparator.equals("\u2011") && this.verseRangeDash.equals("-")) {
                        chapterSeparator = "-";
                    }
                    String endChapterText = referenceMatcher.group(12);
                    int bookChapterCount = BookCatalog.getChapterCount(actualCode);
                    String leadingText;
                    if (bookChapterCount == 1) {
                        // in a single-chapter book the numbers are verses of chapter 1
                        if (endChapterText != null) {
                            if (chapterSeparator.equals(this.verseRangeDash)) {
                                chapterText = chapterText + chapterSeparator + endChapterText;
                            } else {
                                chapterText = endChapterText;
                            }
                        }
                        leadingText = "";
                        chapter = 1;
                    } else {
                        leadingText = chapterText;
                        chapterText = endChapterText;
                    }
                    if (chapterText == null) {
                        LinkTarget linkTarget = new LinkTarget(actualCode, chapter, "");
                        searchState.addResult(linkTarget);
                        String displayText = prefix + codeText + leadingText + suffix;
                        String targetId = resolveLinkTarget(bible, linkTarget, linkIndex);
                        replacement = wrapInLink(targetId, displayText, caption);
                    } else if (chapterSeparator.equals(this.rangeDash) && bookChapterCount > 1) {
                        replacement = appendLinks(html, linkIndex, searchState, bible, caption, actualCode, codeText, prefix, suffix, leadingText + this.rangeDash + chapterText);
                    } else if (chapterSeparator.equals(this.chapterVerseSeparator) || bookChapterCount == 1) {
                        replacement = linkReferencesInRange(html, linkIndex, searchState, bible, caption, actualCode, codeText, prefix, suffix, leadingText, chapter, chapterText);
                    } else {
                        replacement = "";
                    }
                } else {
                    replacement = "";
                }
                referenceMatcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
                previousCode = actualCode;
            } else {
                referenceMatcher.appendReplacement(result, Matcher.quoteReplacement(referenceMatcher.group(0)));
            }
        }
        referenceMatcher.appendTail(result);
        return result.toString();
    }

    private void appendToolbars(StringBuilder html, Book book, Term term) {
        if (isOutputEnabled()) {
            html.append("<div id=\"book-menu\"></div>");
            html.append(Html.NEWLINE);
            html.append("<div id=\"chapter-menu\"></div>");
            html.append(Html.NEWLINE);
            html.append(Html.NEWLINE);
            html.append("<div id=\"toolbar-top\">");
            html.append(Html.NEWLINE);
            appendNavigation(html, book, term, "navigation-top");
            html.append("</div>");
            html.append(Html.NEWLINE);
            html.append(Html.NEWLINE);
        }
    }

    private void appendAnnotations(StringBuilder html, LinkIndex linkIndex, String hookId) {
        appendNotes(html, linkIndex);
        appendBookmarks(html, linkIndex, hookId);
    }

    private String readContent(IndexGroup group) {
        String text = group.getThumbnail();
        if (StringUtils.hasText(text) && this.outputFormat == OutputFormat.HTML) {
            text = escapeHtml(text);
        }
        return text;
    }

    private String insertAfterBody(String html, String insertedHtml) {
        Pattern bodyPattern = compilePattern("<body.*?>");
        Matcher bodyMatcher = bodyPattern.matcher(html);
        StringBuffer result = new StringBuffer(html.length());
        while (bodyMatcher.find()) {
            String bodyTag = bodyMatcher.group(0);
            bodyMatcher.appendReplacement(result, Matcher.quoteReplacement(bodyTag + Html.NEWLINE + insertedHtml + Html.NEWLINE));
        }
        bodyMatcher.appendTail(result);
        return result.toString();
    }

    private String expandVerseRefs(Bible bible, Book book, String html) {
        if (html.contains("\\v")) {
            Pattern verseMarkerPattern = compilePattern("\\\\v (\\d+(-\\d+)?)");
            Matcher verseMarkerMatcher = verseMarkerPattern.matcher(html);
            StringBuffer result = new StringBuffer(html.length());
            while (verseMarkerMatcher.find()) {
                String verseNumber = verseMarkerMatcher.group(1);
                StringBuilder builder = new StringBuilder();
                appendVerseNumber(bible, book, verseNumber, builder);
                verseMarkerMatcher.appendReplacement(result, Matcher.quoteReplacement(builder.toString()));
            }
            verseMarkerMatcher.appendTail(result);
            html = result.toString();
        }
        return html;
    }

    private void appendVerseBlocks(Book book, Term term, String locationId, StringBuilder html, LinkIndex linkIndex) {
        if (elements != null && elements.length > 0) {
            openBlock(html, "verse-by-verse-block");
            int verseIndex = 1;
            for (Locator element : elements) {
                if (element != null && element.hasBook()) {
                    appendVerses(verseIndex, book, term, element, locationId, html, linkIndex);
                }
                verseIndex++;
            }
            closeBlock(html);
        }
    }

    private void appendNotes(StringBuilder html, LinkIndex linkIndex) {
        if (this.noteList != null) {
            for (Annotation note : this.noteList) {
                int index = linkIndex.register(note);
                String icon = "<img src=\"" + noteIconName() + "\" class=\"annotation-note\"/>";
                String link = "<a href=\"N-" + index + "\">" + icon + "</a>";
                html.append(wrapWithClass("note", link));
            }
            this.noteList = null;
        }
    }

    private boolean appendMarkedItems(HookPoint hook, StringBuilder html, LinkIndex linkIndex, Bible bible, Book book, Term term, String locationId) {
        // videoEntries must not be null. The method returns false without inserting anything when
        // there are no options or video is hidden for this book.
        if (this.videoEntries.isEmpty() || !isVideoVisible(book)) {
            return false;
        }
        LinkScanner scanner = new LinkScanner(locationId);
        boolean inserted = false;
        for (IndexGroup group : this.videoEntries) {
            for (IndexTerm indexTerm : group.getChildList()) {
                if (indexTerm.getHook() == hook) {
                    LinkTarget linkTarget = (LinkTarget) indexTerm.getEntry();
                    if (isCachedMatch(bible, book, term, indexTerm) && isPositionAllowed(hook, scanner, linkTarget)) {
                        closeParagraphIfOpen(html);
                        appendVideoBlock(html, group, linkIndex);
                        inserted = true;
                    }
                }
            }
        }
        return inserted;
    }

    private void appendTableRow(Bible bible, Book book, LineList lines, StringBuilder html, LinkIndex linkIndex, String line, int row) {
        closeDivIfOpen(html);
        closeParagraphIfOpen(html);
        if (!tableOpen) {
            html.append(Html.NEWLINE);
            html.append(Html.NEWLINE);
            html.append("<table cellpadding=\"5\">");
            html.append(Html.NEWLINE);
            tableOpen = true;
        }
        html.append("<tr>");
        Pattern tablePattern = compilePattern("\\\\((?:t[c|h]r?(\\d))(?:-(\\d))?)(.*?)(?=$|\\\\t)");
        Matcher tableMatcher = tablePattern.matcher(line);
        StringBuffer rowHtml = new StringBuffer(line.length());
        while (tableMatcher.find()) {
            String align = tableMatcher.group(1);
            int startColumn;
            if (StringUtils.hasText(tableMatcher.group(2))) {
                startColumn = StringUtils.toInt(tableMatcher.group(2));
            } else {
                startColumn = 1;
            }
            int endColumn;
            if (StringUtils.hasText(tableMatcher.group(3))) {
                endColumn = StringUtils.toInt(tableMatcher.group(3));
            } else {
                endColumn = startColumn;
            }
            String cellText = tableMatcher.group(4).trim();
            cellText = expandMacros(bible, book, cellText, linkIndex);
            cellText = expandVerseRefs(bible, book, cellText);
            cellText = resolveLinks(cellText, linkIndex, bible, book);
            String colSpanAttrs;
            if (endColumn > startColumn) {
                int span = endColumn - startColumn + 1;
                colSpanAttrs = " colspan=\"" + span + "\"";
                int index = align.indexOf('-');
                align = align.substring(0, index);
            } else {
                colSpanAttrs = "";
            }
            String cell = "<td class=\"" + align + "\"" + colSpanAttrs + ">" + cellText + "</td>";
            tableMatcher.appendReplacement(rowHtml, Matcher.quoteReplacement(cell));
        }
        tableMatcher.appendTail(rowHtml);
        html.append(rowHtml);
        html.append("</tr>");
        html.append(Html.NEWLINE);
        Verse nextVerse;
        if (row < lines.size() - 1) {
            nextVerse = lines.get(row + 1);
        } else {
            nextVerse = null;
        }
        if (nextVerse == null || !nextVerse.getMarker().equals("tr")) {
            html.append("</table>");
            html.append(Html.NEWLINE);
            this.tableOpen = false;
        }
    }

    private void appendVerseNumber(Bible bible, Book book, String verseNumber, StringBuilder html) {
        // When verse numbers are off, nothing is written for the verse number, including the spacer.
        if (verseNumbersOn) {
            String display = bible.lookUpIn(book, verseNumber);
            PropertyBag settings = bible.scopeOf(book);
            boolean hasDash = display.contains("-");
            String cssClass = "v";
            // End-of-ayah style puts a right-to-left mark and the end-of-ayah sign before the
            // number and again after each dash. "3-5" becomes
            // "&#x200f;&#x06dd;3&#x200f;-&#x06dd;5".
            if (settings.getVerseNumberStyle() == VerseNumberStyle.END_OF_AYAH) {
                display = "&#x200f;&#x06dd;" + display;
                if (hasDash) {
                    display = display.replace("-", display.contains("&#x200f;-") ? "-&#x06dd;" : "&#x200f;-&#x06dd;");
                }
                cssClass = "v" + " ayah";
            } else if (settings.isActive() && settings.getNumeralSystem() == NumeralSystem.DEFAULT) {
                display = "&#x200f;" + display;
                if (hasDash && !display.contains("&#x200f;-")) {
                    display = display.replace("-", "&#x200f;-");
                }
            }
            boolean app = this.outputFormat == OutputFormat.APP;
            if (app) {
                html.append("<a href=\"V-");
                html.append(verseNumber);
                html.append("\" class=\"verse-link\">");
            }
            html.append(wrapWithClass(cssClass, display));
            if (app) {
                html.append("</a>");
            }
            html.append(spacerHtml());
        }
    }

    public void appendMenuStyles(StringBuilder builder) {
        appendLine(builder, "#book-menu {");
        appendLine(builder, "    position: absolute;");
        appendLine(builder, "    visibility: hidden;");
        appendLine(builder, "    overflow: auto;");
        appendLine(builder, "    border: 1px solid #D0D0D0;");
        appendLine(builder, "    background-color: #F9F9F9;");
        appendLine(builder, "    padding: 5px;");
        appendLine(builder, "    -webkit-box-shadow: 2px 2px 5px 0px #e0e0e0;");
        appendLine(builder, "    -moz-box-shadow: 2px 2px 5px 0px #e0e0e0;");
        appendLine(builder, "    box-shadow: 2px 2px 5px 0px #e0e0e0;");
        appendLine(builder, "    z-index: 999;");
        appendLine(builder, "}");
        appendLine(builder, "#chapter-menu {");
        appendLine(builder, "    position: absolute;");
        appendLine(builder, "    visibility: hidden;");
        appendLine(builder, "    overflow: auto;");
        appendLine(builder, "    border: 1px solid #D0D0D0;");
        appendLine(builder, "    background-color: #F9F9F9;");
        appendLine(builder, "    padding: 5px;");
        appendLine(builder, "    -webkit-box-shadow: 2px 2px 5px 0px #e0e0e0;");
        appendLine(builder, "    -moz-box-shadow: 2px 2px 5px 0px #e0e0e0;");
        appendLine(builder, "    box-shadow: 2px 2px 5px 0px #e0e0e0;");
        appendLine(builder, "    z-index: 999;");
        appendLine(builder, "}");
        appendLine(builder, ".book-menu-item {");
        appendLine(builder, "    color: black;");
        appendLine(builder, "    padding-left: 6px;");
        appendLine(builder, "    padding-right: 6px;");
        appendLine(builder, "    padding-top: 4px;");
        appendLine(builder, "    padding-bottom: 4px;");
        appendLine(builder, "}");
        appendLine(builder, ".book-menu-item a {");
        appendLine(builder, "    text-decoration:none;");
        appendLine(builder, "    color: inherit;");
        appendLine(builder, "    width: 100%;");
        appendLine(builder, "    display: block;");
        appendLine(builder, "}");
        appendLine(builder, ".book-menu-item:hover {");
        appendLine(builder, "    background-color: #EEEEEE;");
        appendLine(builder, "    cursor: pointer;");
        appendLine(builder, "}");
        appendLine(builder, ".chapter-table {");
        appendLine(builder, "    table-layout: fixed;");
        appendLine(builder, "    width: 100%;");
        appendLine(builder, "    border: none;");
        appendLine(builder, "}");
        appendLine(builder, ".chapter-menu-cell {");
        appendLine(builder, "    padding-left: 2px;");
        appendLine(builder, "    padding-right: 2px;");
        appendLine(builder, "}");
        appendLine(builder, ".chapter-menu-item {");
        appendLine(builder, "    text-align: center;");
        appendLine(builder, "    color: black;");
        appendLine(builder, "    background-color: #EEEEEE;");
        appendLine(builder, "    width: 100%;");
        appendLine(builder, "    display: block;");
        appendLine(builder, "    border: 1px solid #E0E0E0;");
        appendLine(builder, "    padding: 6px 0px 6px 0px;");
        appendLine(builder, "}");
        appendLine(builder, ".chapter-menu-item a {");
        appendLine(builder, "    text-decoration:none;");
        appendLine(builder, "    color: inherit;");
        appendLine(builder, "    width: 100%;");
        appendLine(builder, "    display: block;");
        appendLine(builder, "}");
        appendLine(builder, ".chapter-menu-item:hover {");
        appendLine(builder, "    background-color: #DDDDDD;");
        appendLine(builder, "    cursor: pointer;");
        appendLine(builder, "}");
        appendLine(builder, ".intro-menu-item {");
        appendLine(builder, "    color: black;");
        appendLine(builder, "    background-color: #EEEEEE;");
        appendLine(builder, "    text-align: center;");
        appendLine(builder, "    border: 1px solid #E0E0E0;");
        appendLine(builder, "    padding: 4px 6px 4px 6px;");
        appendLine(builder, "    margin: 2px 2px 2px 4px;");
        appendLine(builder, "}");
        appendLine(builder, ".intro-menu-item a {");
        appendLine(builder, "    text-decoration:none;");
        appendLine(builder, "    color: inherit;");
        appendLine(builder, "    width: 100%;");
        appendLine(builder, "    display: block;");
        appendLine(builder, "}");
        appendLine(builder, ".intro-menu-item:hover {");
        appendLine(builder, "    background-color: #DDDDDD;");
        appendLine(builder, "    cursor: pointer;");
        appendLine(builder, "}");
    }

    public String renderChapter(Bible bible, Book chapter, Term term) {
        this.currentBook = bible;
        this.currentChapter = chapter;
        this.footnotesCollected = term != null && !term.getSettings().isEmpty();
        String content;
        if (term != null && term.isHtml()) {
            content = renderChapterPage(bible, chapter, term, term.getText());
        } else {
            if (chapter.isGlossary() && bible.getGlossaryEntries().isEmpty()) {
                renderChapterParts(bible, chapter);
            }
            this.reset();
            if (term != null) {
                String cachedHtml = term.getCachedText();
                if (cachedHtml != null) {
                    content = cachedHtml;
                } else {
                    content = buildBodyHtml(bible, chapter, term);
                    if (isCacheEnabled()) {
                        term.setCachedText(content);
                    }
                }
                writeHead(bible, chapter, term);
                appendText(content);
            }
            finishPage();
            content = buildOutput();
        }
        return content;
    }

    // =========================================================================
    // Top-level render entry points
    // =========================================================================

    public String buildCrossReference(Bible bible, ExtraText xref, LinkIndex map) {
        return renderNotePage(bible, xref, renderExtraText(xref, map, bible), "crossref", map);
    }

    public String renderFootnote(Bible bible, Footnote note, LinkIndex map) {
        return renderNotePage(bible, note, formatFootnote(note, map, bible), "footnote", map);
    }

    /**
     * Writes the script that selects or deselects text when it is clicked.
     */
    protected void appendClickScript(StringBuilder sb) {
        appendLine(sb, "function onClickText(e) {");
        appendLine(sb, "    var target = e.target;");
        appendLine(sb, "");
        appendLine(sb, "    while (!isSelectableText(target) && !isClickable(target)) {");
        appendLine(sb, "        target = target.parentNode;");
        appendLine(sb, "    }");
        appendLine(sb, "");
        appendLine(sb, "    if (isSelectableText(target)) {");
        appendLine(sb, "        var id = removeIdSuffixes(target.id);");
        appendLine(sb, "");
        appendLine(sb, "        if (target.className.indexOf('selected') < 0) {");
        appendLine(sb, "            window.location.href = 'SELECT-' + id;");
        appendLine(sb, "        }");
        appendLine(sb, "        else {");
        appendLine(sb, "            window.location.href = 'DESELECT-' + id;");
        appendLine(sb, "        }");
        appendLine(sb, "    }");
        appendLine(sb, "}");
        appendLine(sb, "");
    }

    public String renderNotePage(Bible bible, ContentItem note, String text, String bodyClass, LinkIndex map) {
        startDocument();
        beginDocument(bible);

        addLine("<body class='" + bodyClass + "'>");
        addLine("<div>");
        addLine(renderText(bible, note, map, text));
        addLine("</div>");

        closeBody();
        closeDocument();

        return getContent();
    }

    public String buildGlossaryEntry(Bible bible, Bookmark entry, LinkIndex map) {
        startDocument();
        beginDocument(bible);

        addLine("<body class=\"glossary\">");

        clearFootnotes(map);

        appendContent(entry.getVerses(), bible, null, null, htmlBuffer, map);

        closeBody();
        closeDocument();

        return getContent();
    }

    /**
     * Replaces matched character-style markup with styled HTML; runs two passes.
     * @param text The text to convert.
     * @return The converted text.
     */
    public String expandMarkup(String text) {
        Matcher m = getMarkupMatcher();
        int i = 0;

        while ((i++) < 2) {
            m.reset(text);
            StringBuffer sb = new StringBuffer(text.length());

            while (m.find()) {
                String open = m.group(2);
                String replacement;

                if (open.equals("vp")) {
                    replacement = wrapSpan("v", m.group(3));
                } else if (open.equals("fv")) {
                    replacement = wrapSpan("fv", m.group(3));
                } else if (open.equals("va")) {
                    replacement = wrapSpan("va", "(" + m.group(3) + ")");
                } else if (open.equals("sup")) {
                    replacement = "<sup>" + m.group(3) + "</sup>";
                } else {
                    replacement = wrapSpan(open, m.group(3));
                }

                m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
            }

            m.appendTail(sb);
            text = sb.toString();
        }

        return text;
    }

    // =========================================================================
    // Chapter/page rendering
    // =========================================================================

    public String renderChapter(Bible bible, Book c) {
        currentBook = bible;
        currentChapter = c;

        startDocument();

        Term term = c.getFrontMatter();

        writeHead(bible, c, term);

        addLine(buildDefaultBodyHtml(bible, c));

        closeDocument();

        return getContent();
    }

    public String renderScaled(Bible bible, LinkTarget ref, LinkIndex map) {
        startDocument();

        int originalLevel = appSettings.getZoomLevel();
        appSettings.setZoomLevel((int) (0.9 * originalLevel));

        beginDocument(bible);

        appSettings.setZoomLevel(originalLevel);

        addLine(buildPopupBody(bible, ref, map));

        closeDocument();

        return getContent();
    }

    // =========================================================================
    // Setters and link lookup
    // =========================================================================

    /**
     * The background colour the page's body gets; null for the style's own.
     */
    public void setBackgroundColor(String color) {
        this.backgroundColor = color;
    }

    public void setSourceName(String path) {
        this.sourceName = path;
    }

    public void setCallback(RenderListener listener) {
        this.callback = listener;
    }

    public String resolveLink(String link) {
        return findMatchingId(link, currentBook, currentChapter);
    }

    public void setIds(List<String> ids) {
        this.allIds = ids;
    }

    public String findMatchingId(String link, Bible bible, Book chapter) {
        if ((allIds == null) || !StringUtils.isNotEmpty(link)) {
            return null;
        }

        String normalizedLink = StringUtils.normalize(link);

        String searchId = BibleReader.buildRefPrefix(bible, chapter) + normalizedLink;

        for (String item : allIds) {
            String normalizedItem = StringUtils.normalize(item);

            if (normalizedItem.equalsIgnoreCase(searchId) || normalizedItem.equalsIgnoreCase(normalizedLink)) {
                return buildLink(item);
            }
        }

        return null;
    }

    // =========================================================================
    // Configuration + accessors
    // =========================================================================

    public boolean isNoteMode() {
        return useReferenceStyles;
    }

    public void setNoteMode(boolean flag) {
        useReferenceStyles = flag;
    }

    public void setBookConfig(BibleReader config) {
        book = config;
        appSettings = config.getAppSettings();
    }

    public boolean isRightToLeft() {
        int dir = book.getAppSettings().getStatePrefs().getInt("layout-direction", View.LAYOUT_DIRECTION_LTR);

        return dir == View.LAYOUT_DIRECTION_RTL;
    }

    public boolean isPending() {
        return pending;
    }

    public String getHeaderText() {
        return headerText;
    }

    public String getFooterText() {
        return footerText;
    }

    public String getSidebarText() {
        return sidebarText;
    }

    public String getNavText() {
        return navText;
    }

    public String getTitle() {
        return title;
    }

    public String joinReferences(Bible bible, LinkTarget ref) {
        LineList lines = new LineList();
        ElementTypeMap styleMap = book.getAppSettings().getElementTypeMap();

        Book b = bible.findBook(ref.getBookCode());

        if (b != null) {
            b.findPage(ref.getChapter()).collectLines(lines, styleMap, ref.getFirstVerse(), ref.getLastVerse());
        }

        StringBuilder sb = new StringBuilder();

        for (Verse sl : lines) {
            String styleCode = styleMap.get(sl.getMarker());
            EnumSet<ContentKind> sk = StyleParser.parseKinds(styleCode);

            if (sb.length() > 0) {
                sb.append(" ");
            }

            if (isTextOnly(sk)) {
                sb.append(stripMarkup(sl.getText()));
            }
        }

        String content = sb.toString();

        return balanceQuotes(content, bible, b);
    }

    public void renderChapterParts(Bible bible, Book chapter) {
        if (chapter == null) {
            return;
        }

        bible.getGlossaryEntries().clear();

        if (chapter.hasFrontMatter()) {
            renderChapter(bible, chapter);
        }

        for (Term term : chapter.getPages()) {
            buildBodyHtml(bible, chapter, term);
        }
    }

    public String renderChapterPage(Bible bible, Book chapter, Term termIn, String htmlIn) {
        String styleCode;

        boolean asHtml = (outputFormat == OutputFormat.HTML);
        boolean asEpub = (outputFormat == OutputFormat.EPUB);

        String html = rewriteImageSources(bible, chapter, htmlIn);
        html = inlineCssLinks(html, chapter);

        StringBuilder head = new StringBuilder();

        if (usesInlineStyles()) {
            head.append("<style>");
            head.append(Html.NEWLINE);
            appendStyles(head, bible, chapter);
            styleCode = "</style>";
        } else {
            head.append("<link rel=\"stylesheet\" href=\"");
            head.append(cssFileName);
            styleCode = "\" type=\"text/css\" />";
        }

        head.append(styleCode);
        head.append(Html.NEWLINE);

        String injectedHead = "";

        if (asHtml) {
            writeScriptIncludes(head);
        }

        writeScripts(head, bible, chapter, termIn);
        injectedHead = head.append("</head>").toString();
        // replaceFirst reads '$' and '\' in its replacement as special, so the head markup must
        // be quoted to be inserted literally.
        if (injectedHead.contains("$") || injectedHead.contains("\\")) {
            injectedHead = Matcher.quoteReplacement(injectedHead);
        }

        html = html.replaceFirst("</head>", injectedHead);

        html = inlineScripts(html, chapter);

        // Inline full-page picture: add a centred div containing an img tag.
        String diagramFilename = null;
        if ((asHtml || asEpub) && chapter.isPictureStory() && (termIn != null) && termIn.hasLabel()) {
            diagramFilename = termIn.getLabel();
            diagramFilename = resolveImagePath(diagramFilename, bible, chapter);

            html = insertAfterBody(html, "<div align=\"center\"><img src=\"" + diagramFilename + "\" /></div>");
        }

        if (asHtml) {
            html = wrapContent(html, chapter, termIn);
        }

        return html;
    }

    protected void beginDocument(Bible bible) {
        writeHead(bible, null, null);
    }

    public List<LinkTarget> findRefs(String text, Bible bible, boolean expandWords) {
        loadReferenceSettings(bible);

        LinkIndex map = new LinkIndex();
        Pattern pattern = getReferencePattern(bible);
        List<LinkTarget> list;
        String result = "";

        SearchState criteria = new SearchState();
        criteria.setWholeWord(true);

        result = replaceReferences(pattern, text, map, criteria, bible, null, null);
        list = criteria.getResults();

        if (criteria.hasWords()) {
            if (expandWords) {
                StringUtils.sort(criteria.getWords());

                for (String word : criteria.getWords()) {
                    List<String> keys = bible.searchCodes(word);

                    for (String code : keys) {
                        String source = text.replace(word, code);

                        list.add(new LinkTarget(source));
                    }
                }
            } else {
                String line = linkWords(map, bible, null, null, result, criteria);
                list.clear();

                String linkPattern = "<a href=\"R-(\\d+)\">";
                Pattern p = Pattern.compile(linkPattern);
                Matcher m = p.matcher(line);

                while (m.find()) {
                    int id = StringUtils.toInt(m.group(1));
                    LinkTarget ref = map.getTarget(id);

                    if (ref != null) {
                        list.add(ref);
                    }
                }
            }
        }

        return list;
    }

    public String expandMacros(Bible bible, Book chapter, String textIn, LinkIndex context) {
        String text = textIn;

        if (text.contains("<")) {
            text = text.replaceAll("<", "&lt;");
        }

        if (text.contains("\\")) {
            if (text.contains("\\f") || text.contains("\\ef")) {
                text = replaceFootnotes(text, chapter, context);
            }

            if (text.contains("\\x") || text.contains("\\ex")) {
                text = replaceCrossReferences(text, chapter, context);
            }

            if (text.contains("\\xt") || text.contains("\\+xt")) {
                text = processLinks(text, context, bible, chapter);
            }

            if (text.contains("\\w") || text.contains("\\+w")) {
                text = replaceGlossaryTerms(bible, text, context);
            }

            if (text.contains("\\jmp") || text.contains("\\+jmp")) {
                text = replaceJumpLinks(bible, text, context);
            }

            if (text.contains("\\rb") || text.contains("\\+rb")) {
                text = processRuby(text);
            }

            if (text.contains("\\rq") || text.contains("\\+rq")) {
                text = replaceRqSpans(bible, chapter, text, context);
            }
        }

        text = cleanText(text, context);

        return text;
    }

    public int computeFontSize(Bible bible, Book chapter) {
        int baseSize = book.getFirstBook().getScope().getSize();
        int bookFontSize = bible.getScope().getSize();
        int chapterFontSize;

        if ((chapter == null) || chapter.getPropertyBag().isEmpty()) {
            chapterFontSize = bookFontSize;
        } else {
            chapterFontSize = chapter.getPropertyBag().getSize();
        }

        double scaling = (double) chapterFontSize / (double) baseSize;
        double baseValue = appSettings.getZoomLevel();
        double outValue = scaling * baseValue;

        return (int) outValue;
    }

    public String renderNotes(Bible bible, Book chapter, Term term, SortedNameList names) {
        StringBuilder sb = new StringBuilder();
        boolean addLineBreak = false;
        EnumSet<ContentKind> kinds;
        String lastVerseNumber = "";
        String currentVerseNumber = "";

        for (Verse sl : term.getItems()) {
            if (sl.getMarker().equals("v")) {
                currentVerseNumber = sl.getValue();
            }

            if (names.containsName(currentVerseNumber)) {
                String styleCode = getStyleMap().get(sl.getMarker());
                kinds = StyleParser.parseKinds(styleCode);

                if (sb.length() > 0) {
                    if (StringUtils.isNotEmpty(lastVerseNumber) && !lastVerseNumber.equals(currentVerseNumber)) {
                        int prev = StringUtils.parseRangeEnd(lastVerseNumber);
                        int curr = StringUtils.parseRangeStart(currentVerseNumber);

                        if (curr > (prev + 1)) {
                            addLineBreak = true;
                        }
                    }

                    if (kinds.contains(ContentKind.PARAGRAPH) || kinds.contains(ContentKind.POETRY) || kinds.contains(ContentKind.LIST)) {
                        addLineBreak = true;
                    }
                }

                if (isParagraphText(sl, kinds)) {
                    String text = stripMarkup(sl.getText());

                    if (text.contains("//")) {
                        text = text.replace(" // ", "\n").replace(" //", "\n");
                    }

                    if (sb.length() > 0) {
                        if (addLineBreak) {
                            sb.append("\n");
                            addLineBreak = false;
                        } else {
                            sb.append(" ");
                        }
                    }

                    sb.append(text);
                }

                lastVerseNumber = currentVerseNumber;
            }
        }

        return balanceQuotes(sb.toString(), bible, chapter);
    }

    protected void appendSupplement(StringBuilder sb) {
        writeFadeScript(sb);

        if (!book.getEntryList().isEmpty()) {
            appendLine(sb, "");

            writeVideoScript(sb);
        }
    }

    public String renderNotesWithSummary(Bible ds, Book chapter, Term term, SortedNameList verses) {
        String text = renderNotes(ds, chapter, term, verses);
        LinkTarget ref = buildRangeSummary(ds, chapter, term, verses);

        return text + "\n" + book.formatReference(ds, ref);
    }

    /**
     * Builds a link target whose verse text summarises the given verses as ranges.
     * @param verses The verses to summarize.
     * @return The link target with its verse list set.
     */
    public LinkTarget buildRangeSummary(Bible book, Book chapter, Term term, SortedNameList verses) {
        LinkTarget result = new LinkTarget(book.getName(), chapter.getBookId(), term.getNumber());
        String s = "";

        int last = 0;
        int num = 0;

        for (NamedValue verse : verses) {
            if (num != 0) {
                if (StringUtils.parseRangeStart(verse.getName()) != (last + 1)) {
                    if (StringUtils.isNotEmpty(s)) {
                        s += ", ";
                    }

                    s += num;

                    if (last > num) {
                        s += "-" + last;
                    }

                    num = StringUtils.parseRangeStart(verse.getName());
                }
            } else {
                num = StringUtils.parseRangeStart(verse.getName());
            }

            last = StringUtils.parseRangeEnd(verse.getName());
        }

        if (StringUtils.isNotEmpty(s)) {
            s += ", ";
        }

        s += num;

        if (last > num) {
            s += "-" + last;
        }

        result.setVerses(s);

        return result;
    }

    public List<Book> getChapters() {
        return chapterList;
    }

    public void appendChapterScript(StringBuilder sb, Bible b, Book c, int verseIndex, String section) {
        StringBuilder chapters = new StringBuilder();
        List<Term> chapterTerms = c.getVisiblePages();

        if (chapterTerms != null) {
            Term last = c.getLastPage();

            int start = -1;
            int prev = -1;
            boolean missing = false;
            int pendingEnd = -1;

            for (Term term : chapterTerms) {
                boolean flush = true;

                if (start < 0) {
                    start = term.getNumber();
                    prev = pendingEnd;
                } else if (term.getNumber() != (prev + 1)) {
                    missing = true;
                } else {
                    prev = pendingEnd;
                }

                if (term == last) {
                    if (missing) {
                        appendRange(chapters, start, prev);
                        start = term.getNumber();
                    }

                    prev = term.getNumber();
                } else {
                    flush = missing;
                }

                if (flush) {
                    appendRange(chapters, start, prev);
                    start = term.getNumber();
                    missing = false;
                    pendingEnd = -1;
                } else {
                    pendingEnd = prev;
                    missing = flush;
                }

                prev = term.getNumber();
            }
        }

        String baseRef = "";

        if (StringUtils.isNotEmpty(section)) {
            baseRef = section + "-";
        }

        baseRef += StringUtils.padNumber(verseIndex, 2) + "-" + c.getBookId() + "-";

        appendLine(sb, "");
        appendLine(sb, "// Chapters");
        appendLine(sb, "var chapters = [" + chapters + "];");
        appendLine(sb, "var hasIntro = " + (c.hasFrontMatter() ? "true;" : "false;"));
        appendLine(sb, "var baseRef  = \"" + baseRef + "\";");
        appendLine(sb, "");
    }

    /**
     * Renders a footnote, returning just the text.
     * @param bible The bible being displayed.
     * @param note The footnote to format.
     * @param ctx The link context.
     * @return The rendered footnote text.
     */
    public String renderFootnoteOnly(Bible bible, Footnote note, LinkIndex ctx) {
        String text = formatFootnote(note, ctx, bible);

        return renderText(bible, note, ctx, text);
    }

    @Override
    protected String resolveAnchor(String caption, String href) {
        LinkTarget ref = new LinkTarget(href);

        if (isRequiredFor(ref, currentBook)) {
            String link = resolveLinkTarget(currentBook, ref, context);

            if (StringUtils.isNotEmpty(link)) {
                return wrapLink(link, caption);
            }

        }

        return null;
    }

    public String renderAboutPage(String content, LinkIndex map) {
        content = renderWithContext(content, "about-", map);
        content = replaceImageLinks(content);

        String[] lines = content.split("[\r]*\n");

        startDocument();
        writeContents();

        addLine("<body class=\"about\">");

        for (String line : lines) {
            if (StringUtils.isBlank(line)) {
                addLine("<div style='line-height:50%'>" + spacer + "</div>");
            } else if (isSeparatorLine(line)) {
                addLine("<hr/>");
            } else {
                line = formatParagraph("", line);

                addLine(line);
            }
        }

        closeBody();
        closeDocument();

        return getContent();
    }
}
