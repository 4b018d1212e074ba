package app.render;

import app.util.StringUtils;
import app.output.Html;
import app.output.OutputFormat;
import app.annotation.AnnotationList;
import app.style.ContentKind;
import app.style.StyleParser;

import app.settings.AppSettings;
import app.settings.NoteMode;
import app.caption.BookOptions;
import app.caption.Chapter;
import app.search.SearchState;
import app.bible.AudioTrack;
import app.bible.Bible;
import app.bible.BibleReader;
import app.bible.Book;
import app.bible.Bookmark;
import app.bible.ContentItem;
import app.bible.ExtraText;
import app.bible.Footnote;
import app.bible.LineList;
import app.bible.LinkIndex;
import app.bible.Locator;
import app.bible.Term;
import app.bible.Verse;
import app.video.EntryList;
import app.video.IndexGroup;
import app.video.VideoType;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HtmlRenderer
extends BaseExporter {

    /**
     * Orders strings so that longer ones come first.
     */
    public class LengthDescComparator
    implements Comparator<String> {
        /**
         * Strings of equal length compare as 0, so a stable sort keeps their original order.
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
    private boolean inlineCss;
    private Locator[] elements;
    private LinkIndex context;
    private RenderListener callback;
    private Chapter chapter;
    private EntryList entryList;
    private int indentLevel;
    private boolean endnotesEnabled;
    private boolean footnotesEnabled;
    private boolean collapsed;
    private boolean showWordJumps;
    private boolean lemmaLookupEnabled;
    private NoteMode endnoteMode;
    private NoteMode footnoteMode;
    private String localeName;
    private String footnoteRegex;
    private String titleText;
    private String jumpLinkMarker;
    private String middlePunctuation;
    private String lineBreakChars;
    private String lastText;
    private String listSeparator;
    private String rangeDash;
    private String footnoteFormat;
    private String chapterPrefix;
    private BibleReader book;
    private boolean wordFlag;
    private AppSettings contentProvider;
    private Book currentBook = null;
    private Bible currentBible = null;
    private Pattern footnotePattern = null;
    private Pattern markerPattern = null;
    private Pattern footnotePattern2 = null;
    private Pattern linkPattern = null;
    private Pattern imagePattern = null;
    private Pattern videoPattern = null;
    private Pattern referencePattern = null;
    private String pendingText = null;
    private boolean tableOpen = false;
    private boolean divOpen = false;
    private boolean inlineMode = false;
    private boolean pendingBreak = false;
    private boolean anchorWritten = false;
    private boolean autoBreak = true;
    private boolean chapterNumbersOn = true;
    private boolean linkEnabled = true;
    private boolean inlineBlocksEnabled = false;
    private boolean allowWordBreaks = false;
    private List<String> pendingWords = null;
    private int footnoteCounter = 0;
    private int crossRefCounter = 0;
    private AudioTrack audioTrack = null;
    private int imageCounter = 0;
    private String stylesheetName = "stylesheet.css";
    private String headerText = "";
    private String footerText = "";
    private String customCss = "";
    private String customScript = "";
    private List<Book> books = null;
    private boolean footnotesInline = false;
    private AnnotationList annotations = null;
    private AnnotationList secondaryAnnotations = null;
    private boolean compactMode = false;
    private boolean firstParagraph = true;
    private boolean escapeOutput = true;
    private boolean inPoetry = false;
    private String currentTitle = null;
    private final DecimalFormat numberFormat;
    private final String leadingChars;
    private final String closingBrackets;
    private final List<String> openTags;
    private final List<Integer> listCounters;

    public HtmlRenderer(BibleReader book, OutputFormat target) {
        super(target);
        setBookConfig(book);
        loadSettings();
        // Formats with at most two decimals and no trailing zeros: 2.0 gives "2" and 1.234 gives
        // "1.23".
        numberFormat = new DecimalFormat("#.##");
        leadingChars = ".-\'\u2019";
        closingBrackets = ".,:-;";
        setQuoteChars(null);
        openTags = new ArrayList<>();
        listCounters = new ArrayList<>();
    }

    private boolean isLastLineBreakAllowed() {
        return escapeOutput;
    }

    /**
     * Each search word is expanded to its suffix matches, and every key is replaced in turn. Keys
     * run longest first, so a longer key is linked before a shorter key that could match inside
     * it.
     */
    private String linkWords(LinkIndex context, Bible collection, Book b, String link, String html, SearchState search) {
        StringUtils.sortInPlace(search.getWords());
        search.setSearchAll(true);
        LengthDescComparator comparator = new LengthDescComparator();
        for (String word : search.getWords()) {
            List<String> keys = collection.suffixMatches(word);
            Collections.sort(keys, comparator);
            int matchFlag = 0;
            for (String key : keys) {
                // Dots are escaped so that a key such as "1.2" matches a literal dot rather than
                // any character.
                key = key.replace(".", "\\.");
                Pattern p = buildPattern(key + "|\\w", collection);
                // Only the last key, which is the shortest after the sort, is matched as a whole
                // word. The post-increment makes the test true only on the final pass: with 3
                // keys, it is true for the third only.
                search.setWholeWord(matchFlag++ == keys.size() - 1);
                String newHtml = replaceReferences(p, html, context, search, collection, b, link);
                html = newHtml;
            }
        }
        return html;
    }

    private void appendVideoBlock(StringBuilder out, IndexGroup vid, LinkIndex context) {
        if (vid == null) {
            return;
        }
        int index = context.videoIndex(vid);
        String uid = "VIDEO" + index;
        String thumb = readContent(vid);
        String icon = videoPlayIconName();
        out.append(Html.newLine);
        out.append(Html.newLine);
        out.append(this.openBlock("video-block"));
        out.append(Html.newLine);
        String cls = "video-container";
        VideoType type = vid.getType();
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
            // The Jesus film class depends on whether calc is enabled. Types not listed keep the
            // plain "video-container" class.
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
        // The thumbnail sits inside a single-quoted CSS url within a double-quoted HTML attribute.
        // It is escaped for the quoted string first and for the attribute second.
        String styleAttr = " style=\"background-image:url('" + escapeAttribute(escapeQuoted(thumb)) + "');\"";
        String withStyle = " class=\"" + cls + "\"";
        // This raw div is closed by the first closeBlock below. The second closeBlock closes the
        // outer video-block.
        out.append("<div");
        out.append(withStyle);
        out.append(idAttr);
        out.append(styleAttr);
        out.append(">");
        out.append(Html.newLine);
        // For local video, the link targets "VIDEO-" plus the index instead of calling a script.
        if (this.isLocalVideo()) {
            String fileId = "VIDEO-" + index;
            String id = "href=\"" + fileId + "\"";
            out.append("<a " + id + "><img src=\"" + icon + "\"/></a>");
            out.append(Html.newLine);
        } else if (vid.isOnline()) {
            String source = vid.getSource();
            // Online video that is not stored locally plays a URL built for the book's locale.
            // Otherwise it plays the source as a file.
            String href = !vid.isStoredLocally() ? "href=\"#\" onClick=\"playOnlineVideo('" + uid + "', '" + escapeAttribute(escapeQuoted(IndexGroup.buildUrl(vid.getSource(), true, this.book.getSettings2().getLocale()))) + "'); return false;\"" : "href=\"#\" onClick=\"playVideoFile('" + uid + "', '" + escapeAttribute(escapeQuoted(source)) + "'); return false;\"";
            out.append("<a " + href + "><img src=\"" + icon + "\"/></a>");
            out.append(Html.newLine);
        } else if (vid.isFile()) {
            String source = "video/" + vid.getFormat();
            String href = "href=\"#\" onClick=\"playVideoFile('" + uid + "', '" + escapeAttribute(escapeQuoted(source)) + "'); return false;\"";
            out.append("<a " + href + "><img src=\"" + icon + "\"/></a>");
            out.append(Html.newLine);
        }
        out.append(this.closeBlock());
        out.append(Html.newLine);
        if (vid.hasTitle() && this.hasResource("video-show-titles")) {
            out.append(this.openBlock("video-title"));
            out.append(this.wrap("video-title", vid.getTitle()));
            out.append(this.closeBlock());
            out.append(Html.newLine);
        }
        out.append(this.closeBlock());
        out.append(Html.newLine);
    }

    private static String escapeQuoted(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled before quotes are escaped. In the reverse order, the backslash
        // added in front of each quote would be doubled again.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    private static String escapeAttribute(String value) {
        if (value == null) {
            return null;
        }
        // The ampersand goes first so that the entities added by the later replacements are not
        // escaped a second time.
        return value.replace("&", "&amp;").replace("\"", "&quot;").replace("'", "&#39;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private void renderRange(Term term, LineList out, int start, int end) {
        term.render(out, this.getStyleMap(), start, end);
    }

    private boolean isClosingPunctuation(char ch) {
        return this.lineBreakChars.indexOf(ch) >= 0;
    }

    private void loadReferenceSettings(Bible section) {
        if (section != null) {
            BookOptions options = section.getTables();
            this.collapsed = options.getBoolean("show-scripture-refs");
            this.lastText = options.getString("ref-chapter-verse-separator", ":");
            this.listSeparator = options.getString("ref-chapter-range-separator", "\u2014");
            this.rangeDash = options.getString("ref-verse-range-separator", "-");
            this.footnoteFormat = options.getString("ref-verse-list-separator", ",");
            this.chapterPrefix = options.getString("ref-extra-material", "");
            // Word sorting and regex escaping happen only when extra material is set. Quote
            // characters are set even when section is null.
            if (StringUtils.hasText(this.chapterPrefix)) {
                this.sortWordsByLength();
                this.escapeRegexChars();
            }
        }
        this.setQuoteChars(section);
    }

    private void appendVideoLink(StringBuilder out, String link, LinkIndex context) {
        link = link.trim();
        IndexGroup vid = this.book.getVideoIndex().findVideo(link);
        if (vid != null) {
            this.appendVideoBlock(out, vid, context);
        } else {
            String uid = IndexGroup.buildUrl(link, false, this.book.getSettings2().getLocale());
            out.append(Html.newLine);
            out.append(Html.newLine);
            out.append(this.openBlock("video-block"));
            out.append(this.openBlock("video-container video-16-9"));
            out.append(Html.newLine);
            out.append("  <iframe width=\"420\" src=\"");
            out.append(escapeAttribute(uid));
            out.append("\" ");
            out.append("frameborder=\"0\" webkitallowfullscreen mozallowfullscreen allowfullscreen>");
            out.append("</iframe>");
            out.append(Html.newLine);
            out.append(this.closeBlock());
            out.append(this.closeBlock());
            out.append(Html.newLine);
        }
    }

    /**
     * Each line of the footer gets its own footer-line div.
     */
    private void appendFooterLines(StringBuilder out, String footer2) {
        for (String line : StringUtils.splitLines(footer2)) {
            out.append("<div class=\"footer-line\">");
            out.append("<span class=\"footer\">");
            out.append(line);
            out.append("</span>");
            out.append("</div>");
        }
    }

    private boolean isOpeningPunctuation(char ch) {
        return this.jumpLinkMarker.indexOf(ch) >= 0;
    }

    private void loadSettings() {
        this.chapterNumbersOn = this.hasResource("show-chapter-numbers");
        this.linkEnabled = this.hasResource("show-verse-numbers");
        this.inlineBlocksEnabled = this.hasResource("show-illustrations");
        this.endnotesEnabled = this.hasResource("show-footnotes");
        this.footnotesEnabled = this.hasResource("show-cross-refs");
        // Word jumps require both resources to be present.
        this.showWordJumps = this.hasResource("wj-enabled") && this.hasResource("show-red-letters");
        this.lemmaLookupEnabled = this.hasResource("show-glossary-words");
        this.allowWordBreaks = !this.contentProvider.getFormatSettings().getWrapping().isDisabled();
        this.endnoteMode = this.contentProvider.getEndnoteMode();
        this.localeName = this.applyTextFormatting("footnote-caller-symbol");
        this.footnoteMode = this.contentProvider.getFootnoteMode();
        this.footnoteRegex = this.applyTextFormatting("crossref-caller-symbol");
    }

    private boolean isMiddlePunctuation(char ch) {
        return this.middlePunctuation.indexOf(ch) >= 0;
    }

    // Drops trailing lines that are section headings or do not start a paragraph.
    private void trimTrailingSections(LineList lines) {
        if (lines.size() > 0) {
            int i = lines.size();
            // The index is reset to the current size on every pass, so the loop always looks at
            // the last line. It stops at the first line from the end that starts a paragraph and
            // is not a heading, or once the list is empty.
            while (true) {
                i--;
                Verse v = lines.get(i);
                EnumSet<ContentKind> flags = this.getStyleMap().getKinds(v.getTag());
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

    private void appendKeywordSpan(Bible b, String html, List<Verse> lines, int i) {
        if (this.footnotePattern2 == null) {
            // The pattern is compiled on first use and reused afterwards. Group 1 is the keyword
            // between \k and \k*, and group 2 is everything after it.
            this.footnotePattern2 = this.compilePattern("\\\\k ([\\s\\S]*?)\\\\k\\*([\\s\\S]*)");
        }
        Matcher matcher = this.footnotePattern2.matcher(html);
        if (matcher.find()) {
            String keyword = matcher.group(1);
            Bookmark bk = b.getBookmarks().getOrCreate(keyword.trim());
            // The first bookmark entry holds the full text of the matching line, markers included,
            // under the "m" tag.
            Verse v = new Verse("m", "", lines.get(i).getText());
            bk.getVerses().add(v);
            ++i;
            // Following lines are copied until the next line containing \k or the end of the list.
            // Advancing i here does not move the caller's position.
            while (i < lines.size() && !lines.get(i).getText().contains("\\k")) {
                Verse copy = new Verse(lines.get(i));
                bk.getVerses().add(copy);
                ++i;
            }
            Verse last = bk.getVerses().last();
            if (last != null) {
                EnumSet<ContentKind> flags = StyleParser.parseKinds(this.getStyleMap().getKind(last.getTag()));
                // Only a single trailing section heading is removed from the bookmark.
                if (flags.contains(ContentKind.SECTION_HEADING)) {
                    bk.getVerses().remove(last);
                }
            }
        }
    }

    private boolean isAlwaysEnabled(String id) {
        // The id is ignored; every id counts as enabled.
        return true;
    }

    private void appendFootnoteScript(StringBuilder out, Bible section, List<?> iterator, String type, String alias) {
        // An empty list writes no script at all.
        if (iterator.size() > 0) {
            this.appendLine(out, "var " + type + " = {");
            LinkIndex context = this.newFootnotes();
            int index = 0;
            for (Object item : iterator) {
                String html = null;
                int noteId;
                if (item instanceof ContentItem) {
                    ContentItem note = (ContentItem)item;
                    html = note instanceof Footnote ? this.formatFootnote((Footnote)note, context, section) : (note instanceof ExtraText ? this.renderExtraText((ExtraText)note, context, section) : null);
                    html = this.renderText(section, note, null, html);
                    // For notes, the key number is the count of entries already written, not the
                    // position in the list.
                    noteId = index;
                } else if (item instanceof Integer) {
                    noteId = (Integer)item;
                    Bookmark bk = section.getBookmarks().get(noteId);
                    StringBuilder ctx = new StringBuilder();
                    this.appendContent(bk.getVerses(), section, null, null, ctx, context);
                    html = ctx.toString();
                } else {
                    // Any other item type leaves html null, so the entry is not written at all.
                    noteId = 0;
                }
                if (StringUtils.hasText(html)) {
                    // Line breaks are removed so that each entry stays a single-line JavaScript
                    // string literal.
                    String clean = html.replaceAll("\\r?\n", "");
                    // The 15 characters of `<div class="m">` are swapped for a bare `<div>`.
                    if (clean.startsWith("<div class=\"m\">")) {
                        clean = "<div>" + clean.substring(15);
                    }
                    // With alias "f" and noteId 3, the key is "f-3".
                    String jsKey = alias + "-" + noteId;
                    // Double quotes are escaped because the entry is written inside a
                    // double-quoted JavaScript string.
                    clean = clean.replace("\"", "\\\"");
                    String var = "    \"" + jsKey + "\": \"" + clean + "\"";
                    if (++index < iterator.size()) {
                        var = var + ",";
                    }
                    this.appendLine(out, var);
                }
            }
            this.appendLine(out, "};");
            this.appendLine(out, "");
            // The script calls initFootnotes only after the object literal has been closed.
            this.appendLine(out, "initFootnotes(" + type + ");");
            this.appendLine(out, "");
        }
    }

    private String appendImageBlock(LinkIndex context, String cls, String path, String content, String credit) {
        String html = "";
        String url = this.resolveLink(path);
        // Returns an empty string when the path does not resolve.
        if (url != null) {
            int index = context.fileIndex(url);
            String image;
            if (this.target == OutputFormat.APP) {
                // For the app target, the image links to "I-" plus its file index, unless the
                // class marks it as an audio link.
                image = cls.contains("audio-link") ? "<img src=\"" + url + "\" />" : "<a href=\"I-" + index + "\"><img src=\"" + url + "\" /></a>";
            } else {
                image = "<img src=\"" + url + "\" />";
            }
            if (StringUtils.hasText(content) || this.isSkipped()) {
                // A pending inline div is closed before the block opens, and the flag is cleared
                // so that the div is not closed twice.
                if (this.inlineCss) {
                    html = html + "</div>";
                    this.inlineCss = false;
                }
                html = html + this.openBlock("image-block");
                html = html + this.wrap("image", image);
                if (StringUtils.hasText(content)) {
                    if (StringUtils.hasText(credit)) {
                        // With content "Map" and credit "Author", the caption reads "Map
                        // (Author)".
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

    private boolean isParagraphText(Verse verse, EnumSet<ContentKind> flags) {
        String tag = StringUtils.normalizeTag(verse.getTag());
        // The tag is normalized before comparison. Start lines tagged qa, qd, sp or d never count
        // as paragraph text.
        return verse.isStart() && !flags.contains(ContentKind.SECTION_HEADING) && !tag.equals("qa") && !tag.equals("qd") && !tag.equals("sp") && !tag.equals("d");
    }

    private String rewriteImageSources(Bible b, Book c, String html) {
        StringBuffer sb = new StringBuffer(html.length());
        // Only a lowercase or an all-uppercase src attribute is matched.
        Matcher m = this.compilePattern("(?:src|SRC)=[\"\'](.*?)[\"\']").matcher(html);
        while (m.find()) {
            String src = m.group(1);
            String ext = StringUtils.fileExtension(src);
            // Only png, jpg, jpeg and gif sources are rewritten, compared case-insensitively. All
            // other matches are put back unchanged. A rewritten source is always written with
            // double quotes.
            String repl = ext.equalsIgnoreCase("png") || ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("jpeg") || ext.equalsIgnoreCase("gif") ? "src=\"" + this.resolveImagePath(StringUtils.normalizePath(src), b, c) + "\"" : m.group(0);
            // quoteReplacement keeps any '$' or '\' in a path from being read as a group reference
            // by appendReplacement.
            m.appendReplacement(sb, Matcher.quoteReplacement(repl));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
