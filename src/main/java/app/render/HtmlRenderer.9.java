package app.render;

import app.bible.Bible;
import app.bible.BibleReader;
import bible.Book;
import bible.CrossReference;
import bible.Footnote;
import bible.GlossaryEntry;
import app.bible.LineList;
import app.bible.LinkIndex;
import app.bible.LinkTarget;
import bible.NoteEntry;
import app.bible.Term;
import app.bible.Verse;
import format.Html;
import format.OutputFormat;
import notes.AnnotationList;
import app.search.NamedValue;
import app.search.SearchState;
import app.search.SortedNameList;
import app.settings.AppSettings;
import style.ContentKind;
import style.ElementTypeMap;
import style.StyleParser;
import util.StringUtils;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Renders Bible content as HTML pages.
 */
public class HtmlRenderer extends BaseExporter {

    private int index;
    private boolean enabled;
    private LinkIndex context;
    private RenderListener callback;
    private int level;
    private boolean active;
    private String label;

    private BibleReader book;
    private AppSettings contentProvider;

    private Book currentChapter = null;
    private Bible currentBook = null;
    private String headerText = null;
    private List<String> allIds = null;
    private int count = 0;
    private String cssFileName = "stylesheet.css";
    private String headerText2 = "";
    private String footerText = "";
    private String defaultClass = "";
    private String bodyPrefix = "";
    private List<Book> chapterList = null;

    private AnnotationList endNotes = null;

    private boolean useReferenceStyles = false;
    private boolean pending = false;
    private String sourceName = null;

    // =========================================================================
    // Top-level render entry points
    // =========================================================================

    public String renderCrossref(Bible bible, CrossReference xref, LinkIndex map) {
        return renderNotePage(bible, xref, formatCrossReference(xref, map, bible), "crossref", map);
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

    public String renderNotePage(Bible bible, NoteEntry note, String text, String bodyClass, LinkIndex map) {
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

    public String renderGlossary(Bible bible, GlossaryEntry entry, LinkIndex map) {
        startDocument();
        beginDocument(bible);

        addLine("<body class=\"glossary\">");

        flushFootnotes(map);

        appendContent(entry.getLines(), bible, null, null, htmlBuffer, map);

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

        // The body runs exactly twice, so markup exposed by the first pass's replacements, such as
        // one level of nesting, is converted in the second pass. Anything that would need a third
        // pass stays as markup.
        while ((i++) < 2) {
            m.reset(text);
            StringBuffer sb = new StringBuffer(text.length());

            while (m.find()) {
                // Group 2 is the marker name and group 3 the enclosed text. Markers not listed
                // below become a span named after the marker itself.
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

                // The replacement may contain '$' or '\', which appendReplacement would otherwise
                // read as group references or escapes.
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
        // Kept so that resolveLink and resolveAnchor work against the chapter being rendered.
        currentBook = bible;
        currentChapter = c;

        startDocument();

        Term term = c.getFrontMatter();

        writeHeader(bible, c, term);

        addLine(buildDefaultBodyHtml(bible, c));

        closeDocument();

        return getContent();
    }

    public String renderScaled(Bible bible, LinkTarget ref, LinkIndex map) {
        startDocument();

        // The zoom is cut to 90% only while the header is written and is restored before the body.
        // For example, 100 gives 90, and 15 truncates to 13.
        int originalLevel = contentProvider.getZoomLevel();
        contentProvider.setZoomLevel((int) (0.9 * originalLevel));

        beginDocument(bible);

        contentProvider.setZoomLevel(originalLevel);

        addLine(buildPopupBody(bible, ref, map));

        closeDocument();

        return getContent();
    }

    // =========================================================================
    // Setters and link lookup
    // =========================================================================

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
        // Returns null when no ids are set or the link is empty.
        if ((allIds == null) || !StringUtils.isNotEmpty(link)) {
            return null;
        }

        String tmp = StringUtils.normalize(link);

        String searchId = BibleReader.buildRefPrefix(bible, chapter) + tmp;

        for (String item : allIds) {
            String tmp2 = StringUtils.normalize(item);

            // A stored id matches either the chapter-prefixed link or the bare link, ignoring
            // case. The first match in list order wins.
            if (tmp2.equalsIgnoreCase(searchId) || tmp2.equalsIgnoreCase(tmp)) {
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
        contentProvider = config.getSettings2();
    }

    public boolean isRightToLeft() {
        // A stored "layout-direction" of 1 means right-to-left. A missing value defaults to 0.
        int dir = book.getSettings2().getStatePrefs().getInt("layout-direction", 0);

        return dir == 1;
    }

    public boolean isPending() {
        return pending;
    }

    public String getHeaderText() {
        return headerText2;
    }

    public String getFooterText() {
        return footerText;
    }

    public String getSidebarText() {
        return defaultClass;
    }

    public String getNavText() {
        return bodyPrefix;
    }

    public String getTitle() {
        return headerText;
    }

    public String joinReferences(Bible bible, LinkTarget ref) {
        LineList lines = new LineList();
        ElementTypeMap styleMap = book.getSettings2().getElementTypeMap();

        Book b = bible.findPage(ref.getBookId());

        // If the page is not found, no lines are collected, and an empty string is passed on with
        // a null book.
        if (b != null) {
            b.getTerm(ref.getTermNumber()).collectLines(lines, styleMap, ref.getFirstVerse(), ref.getLastVerse());
        }

        StringBuilder sb = new StringBuilder();

        for (Verse sl : lines) {
            String styleCode = styleMap.getStyle(sl.getMarker());
            EnumSet<ContentKind> sk = StyleParser.parseKinds(styleCode);

            if (sb.length() > 0) {
                sb.append(" ");
            }

            if (isTextOnly(sk)) {
                sb.append(stripMarkup(sl.getText()));
            }
        }

        String content = sb.toString();

        return applyQuoteStyle(content, bible, b);
    }

    public void renderChapterParts(Bible bible, Book chapter) {
        if (chapter == null) {
            return;
        }

        // Bookmarks are cleared before the chapter's pages are rendered again. A null chapter
        // returns first and leaves them untouched.
        bible.getBookmarks().clear();

        if (chapter.hasFrontMatter()) {
            renderChapter(bible, chapter);
        }

        for (Term term : chapter.getPages()) {
            buildBodyHtml(bible, chapter, term);
        }
    }

    public String renderChapterPage(Bible configurationIn, Book chapter, Term termIn, String htmlIn) {
        String styleCode;

        boolean asHtml = (outputFormat == OutputFormat.HTML);
        boolean asEpub = (outputFormat == OutputFormat.EPUB);

        String html = rewriteImageSources(configurationIn, chapter, htmlIn);
        html = inlineCssLinks(html, chapter);

        StringBuilder head = new StringBuilder();

        if (useInlineStyles()) {
            head.append("<style>");
            head.append(Html.NEWLINE);
            appendStyles(head, configurationIn, chapter);
            // styleCode holds the closing text for whichever branch ran. It is appended after the
            // branch.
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

        writeScripts(head, configurationIn, chapter, termIn);
        injectedHead = head.append("</head>").toString();
        // replaceFirst reads '$' in its replacement as a group reference, so any '$' in the head
        // markup must be escaped to be inserted literally.
        if (injectedHead.contains("$")) {
            injectedHead = injectedHead.replace("$", "\\$");
        }

        // Only the first "</head>" is replaced. If the page has none, the built head is dropped
        // and the page is left as it was.
        html = html.replaceFirst("</head>", injectedHead);

        html = inlineScripts(html, chapter);

        // Inline full-page picture: add a centred div containing an img tag.
        String diagramFilename = null;
        // The full-page picture is added only for HTML or EPUB output, for a picture-story chapter
        // whose term has an image.
        if ((asHtml || asEpub) && chapter.isPictureStory() && (termIn != null) && termIn.hasImage()) {
            diagramFilename = termIn.getImagePath();
            diagramFilename = resolveImagePath(diagramFilename, configurationIn, chapter);

            html = insertAfterBody(html, "<div align=\"center\"><img src=\"" + diagramFilename + "\" /></div>");
        }

        if (asHtml) {
            // Only HTML output gets the extra wrapping.
            html = wrapContent(html, chapter, termIn);
        }

        return html;
    }

    protected void beginDocument(Bible configIn) {
        writeHeader(configIn, null, null);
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

        // With expandWords, each found word is replaced throughout the whole text by each of its
        // codes, and a target is parsed from each rewritten text. Otherwise the earlier results
        // are discarded and rebuilt from the "R-<id>" anchors that linkWords writes.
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

                    // Anchors whose id has no stored target are skipped. The list keeps the
                    // anchors' order in the text.
                    if (ref != null) {
                        list.add(ref);
                    }
                }
            }
        }

        return list;
    }

    public String expandMacros(Bible configIn, Book cin, String textIn, LinkIndex context) {
        String text = textIn;

        // Literal '<' in the source is escaped before any macro runs, so markup the macros insert
        // later is left intact. Moving this step later would escape the generated tags.
        if (text.contains("<")) {
            text = text.replaceAll("<", "&lt;");
        }

        // These substring tests only pre-filter. A test such as "\\f" also matches longer markers
        // that start with it, and the called method does the real matching.
        if (text.contains("\\")) {
            if (text.contains("\\f") || text.contains("\\ef")) {
                text = replaceEndnotes(text, cin, context);
            }

            if (text.contains("\\x") || text.contains("\\ex")) {
                text = replaceFootnotes(text, cin, context);
            }

            if (text.contains("\\xt") || text.contains("\\+xt")) {
                text = processLinks(text, context, configIn, cin);
            }

            if (text.contains("\\w") || text.contains("\\+w")) {
                text = replaceGlossaryTerms(configIn, text, context);
            }

            if (text.contains("\\jmp") || text.contains("\\+jmp")) {
                text = replaceJumpLinks(configIn, text, context);
            }

            if (text.contains("\\rb") || text.contains("\\+rb")) {
                text = processRuby(text);
            }

            if (text.contains("\\rq") || text.contains("\\+rq")) {
                text = replaceRqSpans(configIn, cin, text, context);
            }
        }

        text = cleanText(text, context);

        return text;
    }

    public int computeFontSize(Bible configIn, Book cin) {
        int scale100 = book.getFirstBook().getPropertyBag().getSize();
        int bookFontSize = configIn.getPropertyBag().getSize();
        int chapterFontSize;

        // A null chapter, or one with no size set, falls back to the book's size.
        if ((cin == null) || cin.getPropertyBag().isUnset()) {
            chapterFontSize = bookFontSize;
        } else {
            chapterFontSize = cin.getPropertyBag().getSize();
        }

        // The size is relative to the first book's size and then scaled by zoom. For example,
        // chapter size 12, base size 10 and zoom 100 give 120.
        double scaling = (double) chapterFontSize / (double) scale100;
        double baseValue = contentProvider.getZoomLevel();
        double outValue = scaling * baseValue;

        return (int) outValue;
    }

    public String renderNotes(Bible bible, Book chapter, Term term, SortedNameList names) {
        StringBuilder sb = new StringBuilder();
        boolean addLineBreak = false;
        EnumSet<ContentKind> kinds;
        String lastVerseNumber = "";
        String currentVerseNumber = "";

        for (Verse sl : term.getVerses()) {
            // The verse number carries over to the lines that follow a verse marker, so headings
            // and paragraphs count as part of the last verse seen. Lines before the first verse
            // use "".
            if (sl.getMarker().equals("v")) {
                currentVerseNumber = sl.getValue();
            }

            if (names.containsName(currentVerseNumber)) {
                String styleCode = getStyleMap().getStyle(sl.getMarker());
                kinds = StyleParser.parseKinds(styleCode);

                if (sb.length() > 0) {
                    if (StringUtils.isNotEmpty(lastVerseNumber) && !lastVerseNumber.equals(currentVerseNumber)) {
                        int prev = StringUtils.getRangeEnd(lastVerseNumber);
                        int curr = StringUtils.getRangeStart(currentVerseNumber);

                        // A gap in numbering forces a line break. For example, "3-4" followed by
                        // "6" breaks because 6 > 5, while "5" would not break.
                        if (curr > (prev + 1)) {
                            addLineBreak = true;
                        }
                    }

                    // Paragraph, poetry and list lines also start a new line, but never before the
                    // first text.
                    if (kinds.contains(ContentKind.PARAGRAPH) || kinds.contains(ContentKind.POETRY) || kinds.contains(ContentKind.LIST)) {
                        addLineBreak = true;
                    }
                }

                if (isParagraphText(sl, kinds)) {
                    String text = stripMarkup(sl.getText());

                    // " // " and a trailing " //" become newlines. A "//" without a leading space
                    // is kept.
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

        return applyQuoteStyle(sb.toString(), bible, chapter);
    }

    protected void appendSupplement(StringBuilder sb) {
        writeFadeScript(sb);

        if (!book.getVideoList().isEmpty()) {
            appendLine(sb, "");

            writeVideoScript(sb);
        }
    }

    public String renderNotesWithSummary(Bible ds, Book chapter, Term term, SortedNameList verses) {
        String text = renderNotes(ds, chapter, term, verses);
        LinkTarget ref = buildRangeSummary(ds, chapter, term, verses);

        // Here book is the field, not a parameter.
        return text + "\n" + book.formatReference(ds, ref);
    }

    /**
     * Builds a link target whose verse text summarises the given verses as ranges.
     * @param verses The verses to summarize.
     * @return The link target with its verse list set.
     */
    public LinkTarget buildRangeSummary(Bible book, Book chapter, Term term, SortedNameList verses) {
        // The parameter book is the Bible here and shadows the field. Verses are read in list
        // order and merged while each start follows the previous end. For example, 1, 2, 3, 5, 7-8
        // gives "1-3, 5, 7-8".
        LinkTarget result = new LinkTarget(book.getName(), chapter.getBookId(), term.getNumber());
        String s = "";

        int last = 0;
        int num = 0;

        for (NamedValue verse : verses) {
            if (num != 0) {
                if (StringUtils.getRangeStart(verse.getName()) != (last + 1)) {
                    if (StringUtils.isNotEmpty(s)) {
                        s += ", ";
                    }

                    s += num;

                    if (last > num) {
                        s += "-" + last;
                    }

                    num = StringUtils.getRangeStart(verse.getName());
                }
            } else {
                // num stays 0 until the first verse, so an empty list produces the text "0".
                num = StringUtils.getRangeStart(verse.getName());
            }

            last = StringUtils.getRangeEnd(verse.getName());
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

            // Consecutive page numbers are grouped into ranges. For example, pages 1, 2, 3, 5 with
            // 5 as the last page call appendRange with (1,3) and then (5,5). The final range is
            // written only when the last page is reached.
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

                    // On the last page the current range is closed at this page's number.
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

        // The reference base is the optional "section-" prefix, then the padded index, then the
        // book id, each followed by "-".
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

    /**
     * Sorts longer strings first. Equal lengths compare as equal, so a stable sort keeps their
     * original order.
     */
    public class LengthDescComparator implements Comparator<String> {
        @Override
        public int compare(String a, String b) {
            if (a.length() > b.length()) {
                return -1;
            } else if (a.length() < b.length()) {
                return 1;
            }

            return 0;
        }
    }

    @Override
    protected String resolveAnchor(String caption, String href) {
        LinkTarget ref = new LinkTarget(href);

        // Returns null when no link is needed or none resolves.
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

        // Splits on "\n" with any preceding '\r' characters. Trailing empty lines are dropped by
        // split.
        String[] lines = content.split("[\r]*\n");

        startDocument();
        writeContents();

        addLine("<body class=\"about\">");

        for (String line : lines) {
            if (StringUtils.isBlank(line)) {
                // A blank line becomes a half-height spacer rather than an empty paragraph.
                addLine("<div style='line-height:50%'>" + spacer + "</div>");
            } else if (isHorizontalRule(line)) {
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
