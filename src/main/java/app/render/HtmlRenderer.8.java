package app.render;

import i3.NumberParser;
import i3.SourceFormat;
import i3.StringUtils;

import j3.EntryList;
import j3.HookPoint;
import j3.IndexGroup;
import j3.IndexTerm;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import k3.OutputFormat;
import o3.Annotation;
import o3.AnnotationList;
import app.settings.AppSettings;
import app.settings.PropertyBag;
import app.settings.VerseNumbering;
import app.bible.Bible;
import app.bible.BibleReader;
import app.bible.Book;
import app.bible.BookCatalog;
import app.bible.ChapterContext;
import app.bible.LineList;
import app.bible.LinkIndex;
import app.bible.LinkScanner;
import app.bible.LinkTarget;
import app.bible.Locator;
import app.bible.Term;
import app.bible.Verse;
import app.caption.SourceEntry;
import app.search.SearchState;

/**
 * Renders chapters to HTML, linking scripture references, verse numbers, tables, notes and
 * bookmarks. Much of its state (tableOpen, pending notes and bookmarks) carries from one call to
 * the next.
 */
public class HtmlRenderer extends BaseExporter {

    private Bible currentBook = null;
    private Book currentChapter = null;
    private Locator[] elements;
    private int blockIndex;
    private boolean endnotesEnabled;
    private boolean collapsed;
    private String listSeparator;
    private String rangeDash;
    private String lastText;
    private Pattern cachedPattern = null;
    /**
     * True between the first and last row of a run of "tr" lines.
     */
    private boolean tableOpen = false;
    private BibleReader book;
    private AppSettings contentProvider;
    private boolean linkEnabled = true;
    private List<String> availableLinks = null;
    private String headerText2 = "";
    private String footerText = "";
    private String defaultSuffix = "";
    private boolean footnotesCollected = false;
    /**
     * Pending bookmarks, written and cleared by appendBookmarks.
     */
    private AnnotationList bookmarkList = null;
    /**
     * Pending notes, written and cleared by appendNotes.
     */
    private AnnotationList endNotes = null;
    private boolean bookmarksEnabled = true;
    private boolean notesEnabled = true;
    private EntryList imageOptions;
    private final DecimalFormat numberFormat;

    private void appendWebAppLinks(StringBuilder buffer) {
        appendLine(buffer, "");
        // Paths are relative to the page, so the manifest and icons must sit beside the generated
        // HTML.
        appendLine(buffer, "<link rel=\"manifest\" href=\"./manifest.webmanifest\" />");
        appendLine(buffer, "<link rel=\"apple-touch-icon\" href=\"./icons/apple-touch-icon.png\" />");
        appendLine(buffer, "");
    }

    private String renderText(Bible book, ChapterContext context, LinkIndex linkIndex, String html) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.setLength(0);
        // Glossary terms are replaced before the text is cleaned, so the cleaning also covers the
        // inserted markup.
        html = replaceGlossaryTerms(book, html, linkIndex);
        this.currentBook = book;
        return stringBuilder.append(cleanText(html, linkIndex)).toString();
    }

    private String inlineScripts(String html, Book book) {
        // Matches only script tags that have a src attribute in either quote style. Only ".js"
        // sources whose base name is an attachment are replaced; everything else keeps the
        // original tag.
        Pattern scriptPattern = compile("<script.*?(?:src|SRC)=[\"\'](.*?)[\"\'].*?></script>");
        Matcher scriptMatcher = scriptPattern.matcher(html);
        StringBuffer result = new StringBuffer(html.length());
        while (scriptMatcher.find()) {
            String scriptUrl = scriptMatcher.group(1);
            String extension = StringUtils.getExtension(scriptUrl);
            String replacement;
            if (extension.equalsIgnoreCase("js")) {
                SourceEntry asset = book.getAttachments().find(StringUtils.getBaseName(scriptUrl));
                if (asset != null) {
                    StringBuilder scriptHtml = new StringBuilder();
                    scriptHtml.append("<script>");
                    scriptHtml.append(k3.Html.LINE_BREAK);
                    // The text from getSourceUrl becomes the script body. Without it, an empty
                    // script element is written.
                    if (asset.hasSourceUrl()) {
                        scriptHtml.append(asset.getSourceUrl());
                    }
                    scriptHtml.append("</script>");
                    scriptHtml.append(k3.Html.LINE_BREAK);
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

    private String linkReferences(String html, LinkIndex linkIndex, Bible bible, Book book, String locationId) {
        // Runs only on collapsed output with a link index and non-blank text. Book names that
        // could not be resolved in the first pass are handed to linkWords as search words for a
        // second pass.
        if (collapsed && linkIndex != null && !isBlank(html)) {
            Pattern referencePattern = getReferencePattern(bible);
            SearchState searchState = new SearchState();
            searchState.setWholeWord(true);
            String result = replaceReferences(referencePattern, html, linkIndex, searchState, bible, book, locationId);
            if (searchState.hasWords()) {
                html = linkWords(linkIndex, bible, book, locationId, result, searchState);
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
        // The wrapping span is written only when a hook id has text.
        boolean anchorsEnabled = StringUtils.hasText(hookId);
        if (anchorsEnabled) {
            html.append("<span id=\"bookmarks");
            html.append(hookId);
            html.append("\">");
        }
        // Pending bookmarks are written once and the list is then cleared, so a later call writes
        // none. The link index number is used both in the "B-" href and in the span id.
        if (this.bookmarkList != null) {
            for (Annotation bookmark : (ArrayList<Annotation>) this.bookmarkList) {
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
        if (bible != null && chapter != null && this.availableLinks != null) {
            String prefix = BibleReader.buildRefPrefix(bible, chapter);
            // The book and chapter prefix is added only when the prefixed id is a known link.
            // Otherwise the bare id is kept. The id is escaped either way.
            if (this.availableLinks.contains(prefix + targetId)) {
                targetId = prefix + targetId;
            }
        }
        return escapeHtml(targetId);
    }

    private String wrapContent(String html, Book book, Term term) {
        Pattern bodyPattern = compile("<body.*?>");
        Matcher bodyMatcher = bodyPattern.matcher(html);
        StringBuffer result = new StringBuffer(html.length());
        // Every body tag gets the toolbars and an opening content div. The closing body tag is
        // later rewritten to close that div first.
        while (bodyMatcher.find()) {
            StringBuilder bodyBlock = new StringBuilder();
            bodyBlock.append(bodyMatcher.group(0));
            bodyBlock.append(k3.Html.LINE_BREAK);
            appendToolbars(bodyBlock, book, term);
            bodyBlock.append("<div id=\"content\">");
            bodyBlock.append(k3.Html.LINE_BREAK);
            bodyMatcher.appendReplacement(result, Matcher.quoteReplacement(bodyBlock.toString()));
        }
        bodyMatcher.appendTail(result);
        return result.toString().replace("</body>", "</div>\n</body>");
    }

    /**
     * Rewrites each scripture reference matched by the pattern into a link. Groups used: 1 prefix,
     * 2 book name, 3 to 8 the chapter:verse form, 9 to 12 the chapter-only form, 13 suffix.
     * Matches that are excluded or whose book can't be resolved are copied back unchanged.
     */
    private String replaceReferences(Pattern pattern, String html, LinkIndex linkIndex, SearchState searchState, Bible bible, Book book, String separator) {
        Matcher referenceMatcher = pattern.matcher(html);
        StringBuffer result = new StringBuffer(html.length());
        // A reference without a book name takes the book of the last linked reference, starting
        // with the current book. After a named reference it is null until that reference is
        // linked.
        String previousCode = book != null ? book.getBookId() : "";
        while (referenceMatcher.find()) {
            boolean excluded = StringUtils.isExcluded(referenceMatcher.group(0));
            String codeText = referenceMatcher.group(2);
            String actualCode;
            if (!excluded) {
                if (StringUtils.hasText(codeText)) {
                    actualCode = bible.findCodeByName(codeText);
                    if (!searchState.isSearchAll()) {
                        // When not searching all books, a name that matches more than one book is
                        // treated as unresolved, and it is recorded as a search word along with
                        // names that have no match.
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
                codeText = StringUtils.isBlankText(codeText) ? "" : codeText + " ";
                String prefix = StringUtils.nullToEmpty(referenceMatcher.group(1));
                String suffix = StringUtils.nullToEmpty(referenceMatcher.group(13));
                if (referenceMatcher.group(3) != null) {
                    String startChapter = referenceMatcher.group(4);
                    String startVerse = referenceMatcher.group(5);
                    String verseSeparator = referenceMatcher.group(6);
                    String endVerse = referenceMatcher.group(7);
                    String filter = referenceMatcher.group(8);
                    int chapter = StringUtils.parseNumber(startChapter);
                    int endChapter = StringUtils.parseNumber(endVerse);
                    LinkTarget linkTarget = new LinkTarget(actualCode, chapter, startVerse);
                    linkTarget.setEndChapter(endChapter);
                    linkTarget.setSuffix(filter);
                    searchState.addResult(linkTarget);
                    String originalText = prefix + codeText + startChapter + this.lastText + startVerse + verseSeparator + endVerse + this.lastText + filter + suffix;
                    String targetId = resolveLinkTarget(bible, linkTarget, linkIndex);
                    replacement = wrapInLink(targetId, originalText, separator);
                } else if (referenceMatcher.group(9) != null) {
                    String chapterText = referenceMatcher.group(10);
                    int chapter = NumberParser.parse(chapterText);
                    String chapterSeparator = StringUtils.nullToEmpty(referenceMatcher.group(11));
                    // A non-breaking hyphen is turned into "-" when that is the range dash, so the
                    // range test below still matches it.
                    if (chapterSeparator.equals("\u2011") && this.rangeDash.equals("-")) {
                        chapterSeparator = "-";
                    }
                    String endChapterText = referenceMatcher.group(12);
                    int bookChapterCount = BookCatalog.getChapterCount(actualCode);
                    String leadingText;
                    // A single-chapter book has no chapter numbers, so the numbers are verses of
                    // chapter 1. "5-7" keeps the whole range when the separator is the range dash;
                    // with any other separator only the end number is kept.
                    if (bookChapterCount == 1) {
                        // in a single-chapter book the numbers are verses of chapter 1
                        if (endChapterText != null) {
                            if (chapterSeparator.equals(this.rangeDash)) {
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
                    // No second number means the link targets the whole chapter, with an empty
                    // verse.
                    if (chapterText == null) {
                        LinkTarget linkTarget = new LinkTarget(actualCode, chapter, "");
                        searchState.addResult(linkTarget);
                        String displayText = prefix + codeText + leadingText + suffix;
                        String targetId = resolveLinkTarget(bible, linkTarget, linkIndex);
                        replacement = wrapInLink(targetId, displayText, separator);
                    } else if (chapterSeparator.equals(this.listSeparator) && bookChapterCount > 1) {
                        replacement = linkChapterList(html, linkIndex, searchState, bible, separator, actualCode, codeText, prefix, suffix, leadingText + this.listSeparator + chapterText);
                    } else if (chapterSeparator.equals(this.lastText) || bookChapterCount == 1) {
                        replacement = linkReferencesInRange(html, linkIndex, searchState, bible, separator, actualCode, codeText, prefix, suffix, leadingText, chapter, chapterText);
                    } else {
                        replacement = "";
                    }
                } else {
                    replacement = "";
                }
                // quoteReplacement stops "$" or "\" in the generated HTML from being read as group
                // references by appendReplacement.
                referenceMatcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
                // Only a linked reference updates the book used by later references that have no
                // book name.
                previousCode = actualCode;
            } else {
                referenceMatcher.appendReplacement(result, Matcher.quoteReplacement(referenceMatcher.group(0)));
            }
        }
        referenceMatcher.appendTail(result);
        return result.toString();
    }

    private void appendToolbars(StringBuilder html, Book book, Term term) {
        // Nothing is written when output is disabled. The menu divs are written empty.
        if (isOutputEnabled()) {
            html.append("<div id=\"book-menu\"></div>");
            html.append(k3.Html.LINE_BREAK);
            html.append("<div id=\"chapter-menu\"></div>");
            html.append(k3.Html.LINE_BREAK);
            html.append(k3.Html.LINE_BREAK);
            html.append("<div id=\"toolbar-top\">");
            html.append(k3.Html.LINE_BREAK);
            writeNavigation(html, book, term, "navigation-top");
            html.append("</div>");
            html.append(k3.Html.LINE_BREAK);
            html.append(k3.Html.LINE_BREAK);
        }
    }

    private void appendAnnotations(StringBuilder html, LinkIndex linkIndex, String hookId) {
        // Notes are written before bookmarks.
        appendNotes(html, linkIndex);
        appendBookmarks(html, linkIndex, hookId);
    }

    private String readContent(IndexGroup group) {
        String text = group.getContent();
        // Group content is escaped only for HTML output. Other formats get the text as stored.
        if (StringUtils.hasText(text) && this.outputFormat == OutputFormat.HTML) {
            text = escapeHtml(text);
        }
        return text;
    }

    private String insertAfterBody(String html, String insertedHtml) {
        Pattern bodyPattern = compile("<body.*?>");
        Matcher bodyMatcher = bodyPattern.matcher(html);
        StringBuffer result = new StringBuffer(html.length());
        while (bodyMatcher.find()) {
            String bodyTag = bodyMatcher.group(0);
            bodyMatcher.appendReplacement(result, Matcher.quoteReplacement(bodyTag + k3.Html.LINE_BREAK + insertedHtml + k3.Html.LINE_BREAK));
        }
        bodyMatcher.appendTail(result);
        return result.toString();
    }

    private String expandVerseRefs(Bible bible, Book book, String html) {
        // A cheap contains check skips the regex when there are no "\v" markers. Matches are "\v
        // 12" or "\v 12-14".
        if (html.contains("\\v")) {
            Pattern verseMarkerPattern = compile("\\\\v (\\d+(-\\d+)?)");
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
            // The index is advanced for skipped and null entries too, so it always equals the
            // element's position plus one.
            int verseIndex = 1;
            for (Locator element : elements) {
                if (element != null && element.hasPage()) {
                    appendVerseItem(verseIndex, book, term, element, locationId, html, linkIndex);
                }
                verseIndex++;
            }
            closeBlock(html);
        }
    }

    private void appendNotes(StringBuilder html, LinkIndex linkIndex) {
        // Like bookmarks, pending notes are consumed and cleared after being written, and they are
        // linked as "N-" plus their index number.
        if (this.endNotes != null) {
            for (Annotation note : (ArrayList<Annotation>) this.endNotes) {
                int index = linkIndex.register(note);
                String icon = "<img src=\"" + noteIconName() + "\" class=\"annotation-note\"/>";
                String link = "<a href=\"N-" + index + "\">" + icon + "</a>";
                html.append(wrapWithClass("note", link));
            }
            this.endNotes = null;
        }
    }

    private boolean appendMarkedItems(HookPoint hook, StringBuilder html, LinkIndex linkIndex, Bible bible, Book book, Term term, String locationId) {
        // imageOptions must not be null. The method returns false without inserting anything when
        // there are no options or video is hidden for this book.
        if (this.imageOptions.isEmpty() || !isVideoVisible(book)) {
            return false;
        }
        LinkScanner scanner = new LinkScanner(locationId);
        boolean inserted = false;
        for (IndexGroup group : this.imageOptions) {
            for (IndexTerm term2 : group.getTerms()) {
                if (term2.getHook() == hook) {
                    // Every term attached to this hook must carry a LinkTarget payload, or the
                    // cast throws.
                    LinkTarget linkTarget = (LinkTarget) term2.getPayload();
                    if (isCachedMatch(bible, book, term, term2) && isPositionAllowed(hook, scanner, linkTarget)) {
                        // The open paragraph is closed before each inserted block, so video blocks
                        // never sit inside a paragraph. More than one group can insert at the same
                        // hook.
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
        // tableOpen carries over between calls, so consecutive "tr" lines share one table. Any
        // open div or paragraph is closed first so the table is not nested inside it.
        if (!tableOpen) {
            html.append(k3.Html.LINE_BREAK);
            html.append(k3.Html.LINE_BREAK);
            html.append("<table cellpadding=\"5\">");
            html.append(k3.Html.LINE_BREAK);
            tableOpen = true;
        }
        html.append("<tr>");
        // Group 1 is the cell tag (e.g. "tc2-4"), group 2 the start column, group 3 the optional
        // end column, and group 4 the cell text up to the next "\t" marker or the end of the line.
        Pattern tablePattern = compile("\\\\((?:t[c|h]r?(\\d))(?:-(\\d))?)(.*?)(?=$|\\\\t)");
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
            // Cell text is expanded in a fixed order: macros, then "\v" verse markers, then inline
            // text.
            cellText = expandMacros(bible, book, cellText, linkIndex);
            cellText = expandVerseRefs(bible, book, cellText);
            cellText = renderInlineText(cellText, linkIndex, bible, book);
            String colSpanAttrs;
            // A column range becomes a colspan. For "tc2-4" the span is 4 - 2 + 1 = 3, and the
            // class is cut back to "tc2".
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
        html.append(k3.Html.LINE_BREAK);
        Verse nextVerse;
        if (row < lines.size() - 1) {
            nextVerse = lines.get(row + 1);
        } else {
            nextVerse = null;
        }
        // The table is closed on the last line, or when the next line is not a table row. This
        // resets tableOpen for the next table.
        if (nextVerse == null || !nextVerse.getTag().equals("tr")) {
            html.append("</table>");
            html.append(k3.Html.LINE_BREAK);
            this.tableOpen = false;
        }
    }

    private void appendVerseNumber(Bible bible, Book book, String verseNumber, StringBuilder html) {
        // When linking is disabled, nothing is written for the verse number, including the spacer.
        if (linkEnabled) {
            String display = bible.lookUpIn(book, verseNumber);
            PropertyBag settings = bible.getSettings(book);
            // Checked before any marks are prepended, so it only reflects a dash in the looked-up
            // verse text.
            boolean hasDash = display.contains("-");
            String cssClass = "v";
            // End-of-ayah style puts a right-to-left mark and the end-of-ayah sign before the
            // number and again after each dash. "3-5" becomes
            // "&#x200f;&#x06dd;3&#x200f;-&#x06dd;5".
            if (settings.getStyle() == VerseNumbering.END_OF_AYAH) {
                display = "&#x200f;&#x06dd;" + display;
                if (hasDash) {
                    display = display.replace("-", display.contains("&#x200f;-") ? "-&#x06dd;" : "&#x200f;-&#x06dd;");
                }
                cssClass = "v" + " ayah";
            } else if (settings.isPrefixed() && settings.getFormat() == SourceFormat.DEFAULT) {
                display = "&#x200f;" + display;
                // Adds the right-to-left mark before a dash only if one is not already there.
                if (hasDash && !display.contains("&#x200f;-")) {
                    display = display.replace("-", "&#x200f;-");
                }
            }
            boolean app = this.outputFormat == OutputFormat.APP;
            // In APP output the verse link carries the raw verse number, not the formatted display
            // text.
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

    /**
     * Both menus start hidden and absolutely positioned, with a high z-index so they appear above
     * the page content when shown.
     */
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
        // Footnote collection is decided per call from the term's settings and is false when there
        // is no term.
        this.footnotesCollected = term != null && term.getSettings().isEnabled();
        String content;
        // A term that is being rendered produces its page directly from its source text and
        // bypasses the cache and page assembly below.
        if (term != null && term.isRendering()) {
            content = renderChapterPage(bible, chapter, term, term.getSourceText());
        } else {
            // A glossary chapter is split into parts only while the book has no bookmarks.
            if (chapter.isGlossary() && bible.getBookmarks().isEmpty()) {
                renderChapterParts(bible, chapter);
            }
            // reset() clears the page before the header and body are written.
            this.reset();
            if (term != null) {
                String cachedHtml = term.getCachedText();
                if (cachedHtml != null) {
                    content = cachedHtml;
                } else {
                    content = buildBodyHtml(bible, chapter, term);
                    // The built body is stored on the term only when caching is enabled. Otherwise
                    // it is rebuilt on every call.
                    if (isCacheEnabled()) {
                        term.setCachedText(content);
                    }
                }
                // The header is written before the content even though the body was built first.
                writeHeader(bible, chapter, term);
                appendText(content);
            }
            finishPage();
            content = buildOutput();
        }
        return content;
    }
}
