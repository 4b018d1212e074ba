/*
 * Shared base of the HTML writers. One StringBuilder holds the document, and a subclass builds a
 * page by calling startDocument, adding head, style and body lines through addLine, addStyle and
 * appendText, and then calling closeBody and closeDocument before reading the page back with
 * getContent. The output format chosen at construction decides the entity used for a space, the
 * XML prologue, and switches such as scripts, inline styles, caching and image paths. Static
 * patterns match the standard format markers, and the helpers built on them strip, render or drop
 * notes, references and figures. Most wrappers only return div, span or paragraph strings without
 * touching the buffer.
 */
package app.render;

import app.annotations.Annotation;
import app.bible.Bible;
import app.bible.Book;
import app.bible.LinkIndex;
import app.bible.LinkTarget;
import app.bible.Term;
import app.fonts.Config;
import app.fonts.Font;
import app.output.Html;
import app.output.OutputFormat;
import app.util.StringUtils;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Writes one HTML document at a time into a buffer, for the app's web view, for web pages or for
 * an e-book, with the helpers for the markup, styles and standard format markers that pages share.
 * Paragraphs and blocks are divs whose class names the marker, such as {@code <div class="p">};
 * the enclosed text of a block is usually a span of the same class.
 */
public abstract class BaseExporter {

    /**
     * A footnote "\f caller text\f*" or endnote "\ef ...\ef*": group 1 the marker, group 3 the
     * caller and group 4 the text.
     */
    private static final Pattern FOOTNOTE = Pattern.compile("\\\\(e?f)(\\s+(\\S+))?\\s(.*?)\\\\\\1\\*");
    /**
     * A cross reference "\x caller text\x*" (or "\ex"): group 3 the caller, group 4 the text, such
     * as "\xo 1:1 \xt Mrk 2:3".
     */
    private static final Pattern CROSS_REFERENCE = Pattern.compile("\\\\(e?x)(\\s+(\\S+))?\\s(.*?)\\\\\\1\\*");
    /**
     * All four come from characterPattern, so they share its groups: 3 is the text and 5 the
     * attributes after '|'.
     */
    private static final Pattern GLOSSARY = characterPattern("w");
    private static final Pattern RQ = characterPattern("rq");
    private static final Pattern JUMP = characterPattern("jmp");
    private static final Pattern RUBY = characterPattern("rb");
    /**
     * A reference "\xt text|attributes\xt*" (or "\+xt"): group 2 the text, group 3 the attributes.
     */
    private static final Pattern LINK = Pattern.compile("\\\\(\\+?xt)\\s+(.*?)(?:\\|(.*?))?\\\\\\1\\*");
    /**
     * A figure "\fig ...\fig*": group 1 its fields, such as "caption|src=\"map.jpg\" size=\"col\"".
     */
    private static final Pattern IMAGE_BLOCK = Pattern.compile("\\\\fig\\s+(.*?)\\\\fig\\*");
    /**
     * Any character marker "\nd text\nd*" or nested "\+nd text\+nd*": group 2 the marker name and
     * group 3 the enclosed text.
     */
    private static final Pattern MARKUP = Pattern.compile("\\\\(\\+?)(\\w+)\\s(.*?)\\\\\\1\\2\\*");
    /**
     * A link macro "[caption](target)" in configured texts: group 1 the caption, group 2 the target.
     */
    private static final Pattern LINK_MACRO = Pattern.compile("\\[([^\\]]+)\\]\\(([^)]+)\\)");
    /**
     * A digit, a hyphen with optional spaces, then a digit. For "1 - 41" the match is "1 - 4",
     * with group 1 "1" and group 2 "4", so convert leaves the remaining digit in place.
     */
    private static final Pattern NUMBER_RANGE = Pattern.compile("(\\d)\\s*-\\s*(\\d)");

    /**
     * Read by every format switch below.
     */
    protected OutputFormat outputFormat;
    /**
     * nbsp, spacer and blankLineText all hold the same entity, chosen by the output format.
     */
    protected final String nbsp;
    protected final String spacer;
    protected final String blankLineText;
    /**
     * The document being written.
     */
    protected final StringBuilder htmlBuffer = new StringBuilder();
    /**
     * Where addStyle writes: the document itself, so that rules written between the tags of a
     * style block (see appendText) end up inside it.
     */
    protected final StringBuilder styleBuilder = htmlBuffer;

    /**
     * Navigation targets that subclasses fill. This class only returns them, and they stay null
     * until set.
     */
    protected String previousBookLink;
    protected String previousChapterLink;
    protected String nextBookLink;
    protected String nextChapterLink;

    public BaseExporter(OutputFormat outputFormat) {
        this.outputFormat = outputFormat;
        // An e-book page is XHTML, which knows no named entities.
        nbsp = (outputFormat == OutputFormat.EPUB) ? "&#160;" : "&nbsp;";
        spacer = nbsp;
        blankLineText = nbsp;
    }

    /**
     * "\marker text|attributes\marker*" (or "\+marker"): group 3 the text, group 5 the attributes.
     */
    private static Pattern characterPattern(String marker) {
        // The marker is inserted unquoted, so it must hold no regex metacharacters. The
        // backreference \1 makes the closing marker repeat the opening one exactly, '+' included.
        // For "rq", the text "\rq a\rq*" matches, but "\rq a\+rq*" does not.
        return Pattern.compile("\\\\(\\+?" + marker + ")\\s+((.*?)(\\|(.*?))?)\\\\\\1\\*");
    }

    // Document buffer

    protected void appendLine(StringBuilder out, String line) {
        // Every line ends with Html.NEWLINE, so callers pass lines without a line end of their
        // own.
        out.append(line).append(Html.NEWLINE);
    }

    protected void addLine(String line) {
        appendLine(htmlBuffer, line);
    }

    /**
     * Adds the text as it is, without a line end.
     */
    protected void appendText(String text) {
        htmlBuffer.append(text);
    }

    protected StringBuilder output() {
        return htmlBuffer;
    }

    /**
     * Clears the buffer and opens a new document, up to the html tag.
     */
    protected void startDocument() {
        // Truncates the builder instead of replacing it, because styleBuilder refers to the same
        // object.
        htmlBuffer.setLength(0);
        if (outputFormat == OutputFormat.EPUB) {
            addLine("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            addLine("<!DOCTYPE html>");
            addLine("<html xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:epub=\"http://www.idpf.org/2007/ops\">");
        } else {
            addLine("<!DOCTYPE html>");
            addLine("<html>");
        }
    }

    /**
     * Same as startDocument, so any earlier document is discarded.
     */
    protected void reset() {
        startDocument();
    }

    protected void closeBody() {
        addLine("</body>");
    }

    protected void closeDocument() {
        addLine("</html>");
    }

    /**
     * Closes only the html element, so a subclass calling this must already have closed the body.
     */
    protected void finishPage() {
        closeDocument();
    }

    protected String getContent() {
        return htmlBuffer.toString();
    }

    protected String buildOutput() {
        return getContent();
    }

    protected void appendMetaTags() {
        addLine("<meta charset=\"utf-8\" />");
    }

    /**
     * The app's web view has a zoom of its own.
     */
    protected void appendAppHead() {
        addLine("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1, user-scalable=no\" />");
    }

    /**
     * E-book pages get no scripts.
     */
    protected boolean shouldWriteScripts() {
        return outputFormat != OutputFormat.EPUB;
    }

    // HTML

    protected String openBlock(String cls) {
        // cls is inserted unescaped, so callers must pass class names without quotes.
        return "<div class=\"" + cls + "\">";
    }

    protected String closeBlock() {
        return "</div>";
    }

    protected void openBlock(StringBuilder out, String cls) {
        out.append(openBlock(cls));
    }

    protected void closeBlock(StringBuilder out) {
        out.append(closeBlock());
    }

    protected void openTag(StringBuilder out, String cls) {
        openBlock(out, cls);
    }

    /**
     * Closes the innermost open div, whichever way it was opened.
     */
    protected void closeTag(StringBuilder out) {
        closeBlock(out);
    }

    protected String closeTag() {
        return closeBlock();
    }

    protected String startDiv(String cls) {
        return openBlock(cls);
    }

    protected String endDiv() {
        return closeBlock();
    }

    protected String iconDiv(String cls) {
        return openBlock(cls);
    }

    /**
     * Starts a div on a new line.
     */
    protected void appendStartDiv(StringBuilder out, String cls) {
        out.append(Html.NEWLINE).append(openBlock(cls));
    }

    protected void finishBlock(StringBuilder out) {
        closeBlock(out);
    }

    /**
     * Example: element("p", "x") gives <div class="p">x</div>. divWithContent, wrapSection and
     * wrapTag return the same string.
     */
    protected String element(String cls, String html) {
        return openBlock(cls) + html + closeBlock();
    }

    protected String divWithContent(String cls, String html) {
        return element(cls, html);
    }

    protected String wrapSection(String cls, String html) {
        return element(cls, html);
    }

    protected String wrapTag(String cls, String html) {
        return element(cls, html);
    }

    /**
     * Like element but with a span. wrap, wrapSpan and wrapWithClass make the same call.
     */
    protected String styledSpan(String cls, String html) {
        return "<span class=\"" + cls + "\">" + html + "</span>";
    }

    protected String wrap(String cls, String html) {
        return styledSpan(cls, html);
    }

    protected String wrapSpan(String cls, String html) {
        return styledSpan(cls, html);
    }

    protected String wrapWithClass(String cls, String html) {
        return styledSpan(cls, html);
    }

    protected String paragraphOpen(String cls) {
        // An empty class gives a bare <p> rather than an empty class attribute.
        return StringUtils.isEmpty(cls) ? "<p>" : "<p class=\"" + cls + "\">";
    }

    protected String paragraphClose() {
        return "</p>";
    }

    protected String formatParagraph(String cls, String html) {
        return paragraphOpen(cls) + html + paragraphClose();
    }

    protected String escapeHtml(String text) {
        // '&' is replaced first, because replacing it later would turn the &lt; just written into
        // &amp;lt;. Single quotes are left as they are.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    protected boolean isBlank(String text) {
        return StringUtils.isBlank(text);
    }

    protected Pattern compilePattern(String regex) {
        return Pattern.compile(regex);
    }

    // Styles

    protected void appendRule(StringBuilder out, String css) {
        // A rule is one line. Because styleBuilder points at the document, the rule lands wherever
        // the buffer currently ends.
        appendLine(out, css);
    }

    protected void addStyle(String css) {
        appendRule(styleBuilder, css);
    }

    /**
     * Declares each font of the app that has a file under its id; then, for each language in
     * overrides, the font family its text is shown in, falling back to defaultFont.
     */
    protected void appendFontFaces(Config fonts, String defaultFont, Map<String, String> overrides, StringBuilder out) {
        // Fonts without a family are skipped. getFamily serves as the file URL, and getId as the
        // family name that the rules refer to.
        for (Font font : fonts) {
            if (StringUtils.hasText(font.getFamily())) {
                // Example: the format "truetype" gives " format('truetype')", while no format
                // leaves the src without one.
                String format = StringUtils.hasText(font.getFormat()) ? " format('" + font.getFormat() + "')" : "";
                appendRule(out, "@font-face { font-family: '" + font.getId() + "'; src: url('" + font.getFamily() + "')" + format + "; }");
            }
        }
        for (Map.Entry<String, String> entry : overrides.entrySet()) {
            // Example: the entry "fa" to "X" with the default sans-serif gives :lang(fa) {
            // font-family: 'X', sans-serif; }.
            appendRule(out, ":lang(" + entry.getKey() + ") { font-family: '" + entry.getValue() + "', " + defaultFont + "; }");
        }
    }

    protected String getDefaultFont() {
        return "sans-serif";
    }

    /**
     * Put in front of each selector; rules apply to the whole page.
     */
    protected String getCssPrefix() {
        return "";
    }

    /**
     * E-book readers choose the text size and direction themselves.
     */
    protected boolean isPlainLayout() {
        return outputFormat == OutputFormat.EPUB;
    }

    /**
     * Pages for the app carry their styles; exported pages link to a style sheet.
     */
    protected boolean usesInlineStyles() {
        return outputFormat == OutputFormat.APP;
    }

    // Settings and paths

    /**
     * True when pages are exported rather than shown in the app.
     */
    protected boolean isEnabled() {
        return outputFormat != OutputFormat.APP;
    }

    /**
     * The app shows a page again and again; an export writes each page once.
     */
    protected boolean isCacheEnabled() {
        return outputFormat == OutputFormat.APP;
    }

    /**
     * Not every e-book reader knows CSS calc().
     */
    protected boolean isCalcEnabled() {
        return outputFormat != OutputFormat.EPUB;
    }

    /**
     * In the app, the app itself plays videos (through "VIDEO-" links).
     */
    protected boolean isLocalVideo() {
        return outputFormat == OutputFormat.APP;
    }

    /**
     * E-book pages carry their notes at the end.
     */
    protected boolean shouldShowNotes() {
        return outputFormat == OutputFormat.EPUB;
    }

    /**
     * Only the app selects verses on a tap.
     */
    protected boolean hasSelectionScript() {
        return outputFormat == OutputFormat.APP;
    }

    /**
     * Glossary books hold the "\k" keywords their entries are found by.
     */
    protected boolean isGlossaryBook(Book book) {
        return book != null && book.isGlossary();
    }

    /**
     * One of the app's own images: exports keep them in an "images" folder.
     */
    protected String imageUrl(String name) {
        // Example: "logo.png" stays "logo.png" in the app and becomes "images/logo.png" in an
        // export.
        return (outputFormat == OutputFormat.APP) ? name : "images/" + name;
    }

    /**
     * A path with a scheme or a leading '/' is kept. Exports keep images in one "images" folder;
     * in the app they are among the book's files.
     */
    protected String resolveImagePath(String path, Bible bible, Book book) {
        // A ':' anywhere counts as a scheme, so a URL is returned unchanged.
        if (path.contains(":") || path.startsWith("/")) {
            return path;
        }
        // Only the file name is kept, so any folders in the path are dropped before either
        // location is built.
        String name = StringUtils.getFileName(path);
        if (outputFormat != OutputFormat.APP) {
            return imageUrl(name);
        }
        // In the app the image is read from the assets, under the collection's name and the book's
        // id. This is the only branch that needs bible and book.
        return "file:///android_asset/books/" + bible.getName() + "/" + book.getBookId() + "/" + name;
    }

    /**
     * Safe in an element id and inside a quoted script string: every character other than a
     * letter, digit, '_' or '-' becomes '_'.
     */
    protected String sanitizeId(String id) {
        // Example: "GEN 1:1" becomes "GEN_1_1".
        return id.replaceAll("[^\\w-]", "_");
    }

    /**
     * The plain text: notes and figures are dropped, and markers and attributes are taken out.
     */
    protected String stripMarkup(String text) {
        // The order matters. Notes and figures are removed whole, with their text, before the
        // generic marker removal, which would otherwise keep their text as plain words.
        text = finishBlockMacros(removeCrossReferences(removeFootnotes(text)));
        // First, the attributes from a '|' up to a closing marker are removed, so "\w
        // grace|lemma="x"\w*" becomes "\w grace\w*". Then every closing marker and every opening
        // marker with one following space is removed, which leaves "grace".
        return text.replaceAll("\\|[^\\\\]*(?=\\\\\\+?\\w+\\*)", "").replaceAll("\\\\\\+?\\w+\\*|\\\\\\+?\\w+\\s?", "");
    }

    // Markup

    /**
     * Reset it with the text to convert.
     */
    protected Matcher getMarkupMatcher() {
        // MARKUP is lazy and uses backreferences. For example, "\nd Lord\nd*" gives group 2 "nd"
        // and group 3 "Lord", while nested markers of another name stay inside group 3 for the
        // caller to handle.
        return MARKUP.matcher("");
    }

    /**
     * The link to a page or file of the output, by its id.
     */
    protected String buildLink(String id) {
        return escapeHtml(id);
    }

    /**
     * The link for a caption and a target; subclasses resolve references. Null when there is none.
     */
    protected String resolveAnchor(String caption, String href) {
        // The caption is inserted as it is, and only the target is escaped. This base version
        // never returns null.
        return "<a href=\"" + escapeHtml(href) + "\">" + caption + "</a>";
    }

    /**
     * Expands the link macros "[caption](target)" of a configured text. Each becomes a span of the
     * given class holding its link, or only its caption when the target gives no link.
     */
    protected String renderBlock(String text, String cls) {
        Matcher m = LINK_MACRO.matcher(text);
        StringBuffer sb = new StringBuffer(text.length());
        // Example: "See [maps](m.html)" with the class "link" gives "See <span class="link"><a
        // href="m.html">maps</a></span>".
        while (m.find()) {
            String link = resolveAnchor(m.group(1), m.group(2));
            String html = styledSpan(cls, (link != null) ? link : m.group(1));
            // quoteReplacement keeps any '$' or '\' in the built HTML from being read as a group
            // reference.
            m.appendReplacement(sb, Matcher.quoteReplacement(html));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * "\xt" references shown as their text alone.
     */
    protected String renderPlainLinks(String text) {
        // Example: "\xt Mrk 2:3|link-href="MRK 2:3"\xt*" gives "Mrk 2:3". Without a '|', the whole
        // text is kept.
        return LINK.matcher(text).replaceAll("$2");
    }

    protected String removeFootnotes(String text) {
        // Group 1 is repeated in the closing marker, so "\f ...\f*" and "\ef ...\ef*" each end
        // only at their own marker, and the lazy text stops at the first one. A note that spans a
        // line break is left in place, because '.' does not cross line ends.
        return FOOTNOTE.matcher(text).replaceAll("");
    }

    protected String removeCrossReferences(String text) {
        return CROSS_REFERENCE.matcher(text).replaceAll("");
    }

    /**
     * Drops the figures that were not turned into images.
     */
    protected String finishBlockMacros(String text) {
        return IMAGE_BLOCK.matcher(text).replaceAll("");
    }

    /**
     * The mark shown for a note caller: "+" (a caller to be generated) gives "*"; any other caller
     * is shown as written.
     */
    protected String formatLabel(String caller) {
        return caller.equals("+") ? "*" : caller;
    }

    /**
     * True when the text holds a number range such as "1-41".
     */
    protected boolean isConvertible(String text) {
        // Example: "1-41" and "1 - 41" match, but "a-b" and "-4" do not, because a digit is needed
        // on each side.
        return NUMBER_RANGE.matcher(text).find();
    }

    /**
     * Number ranges take an en dash: "(1-41)" gives "(1–41)".
     */
    protected String convert(String text) {
        // Matches do not overlap, so "1-2-3" gives "1–2-3": the 2 is used up by the first range.
        return NUMBER_RANGE.matcher(text).replaceAll("$1\u2013$2");
    }

    protected String getPreviousBookLink() {
        return previousBookLink;
    }

    protected String getPreviousChapterLink() {
        return previousChapterLink;
    }

    protected String getNextBookLink() {
        return nextBookLink;
    }

    protected String getNextChapterLink() {
        return nextChapterLink;
    }

    // Annotations

    /**
     * Annotations are the reader's own, shown in the app only.
     */
    protected boolean showsAnnotations(Book book) {
        // Requires the app format and a book. Whether a given annotation belongs on the page is
        // checked separately by isAnnotationVisible.
        return outputFormat == OutputFormat.APP && book != null;
    }

    /**
     * True when the annotation's target is in this collection (or names none), book and chapter.
     */
    protected boolean isAnnotationVisible(Bible bible, Book book, Term term, Annotation annotation) {
        LinkTarget target = annotation.getTarget();
        // A missing target or chapter hides the annotation, while a target without a collection
        // matches any collection. book must not be null, and bible must not be null when the
        // target names a collection. Example: a target for book "JHN", chapter 3, shows only on
        // chapter 3 of that book.
        return target != null && term != null
                && (!target.hasCollection() || target.getCollectionId().equals(bible.getName()))
                && target.getBookCode().equals(book.getBookId()) && target.getChapter() == term.getNumber();
    }

    protected void appendSeparator(StringBuilder out) {
        out.append(Html.NEWLINE);
    }

    /**
     * An image block: the image, which in the app links to "I-" plus its file index, then the
     * caption with the credit in brackets, if any.
     */
    protected String buildAnnotationHtml(LinkIndex links, String cls, String path, String caption, String credit) {
        // path is escaped for the attribute, but the file index is looked up with the unescaped
        // path.
        String image = "<img src=\"" + escapeHtml(path) + "\" />";
        if (outputFormat == OutputFormat.APP) {
            // Example: an image at file index 4 links to "I-4".
            image = "<a href=\"I-" + links.fileIndex(path) + "\">" + image + "</a>";
        }
        String html = wrap("image", image);
        if (StringUtils.hasText(caption)) {
            // Example: the caption "Jerusalem" with the credit "public domain" gives "Jerusalem
            // (public domain)". A credit without a caption is not shown.
            html += wrapSection("caption", wrap("caption", StringUtils.hasText(credit) ? caption + " (" + credit + ")" : caption));
        }
        // trim drops the trailing space when cls is empty, which gives class="image-block".
        return element(("image-block " + cls).trim(), html);
    }

    // Patterns of the standard format markers

    protected Pattern crossReferencePattern() {
        return CROSS_REFERENCE;
    }

    /**
     * "\w word|attributes\w*" (or "\+w"): group 3 the word, group 5 the attributes.
     */
    protected Pattern glossaryPattern() {
        return GLOSSARY;
    }

    protected Pattern imageBlockPattern() {
        return IMAGE_BLOCK;
    }

    /**
     * "\rq text\rq*" (or "\+rq"): group 3 the text.
     */
    protected Pattern rqPattern() {
        return RQ;
    }

    /**
     * "\jmp text|attributes\jmp*" (or "\+jmp"): group 3 the text, group 5 the attributes.
     */
    protected Pattern jumpPattern() {
        return JUMP;
    }

    protected Pattern linkPattern() {
        return LINK;
    }

    /**
     * "\rb base|gloss\rb*" (or "\+rb"): group 3 the base text, group 5 the attributes.
     */
    protected Pattern rubyPattern() {
        return RUBY;
    }
}
