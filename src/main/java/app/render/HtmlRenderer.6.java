package app.render;

import app.bible.Audio;
import app.bible.AudioItem;
import app.bible.AudioTrack;
import app.bible.Bible;
import bible.Book;
import app.bible.Bookmarks;
import app.bible.LinkIndex;
import app.bible.LinkTarget;
import bible.Project;
import app.bible.Term;
import index.EntryList;
import index.IndexGroup;
import index.IndexTerm;
import markup.TagAttributes;
import app.caption.ContentType;
import app.settings.AppSettings;
import app.settings.NoteMode;
import util.StringUtils;

import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Converts chapter markup into HTML output (app, HTML and EPUB pages).
public class HtmlRenderer extends BaseExporter {

    private Project project;

    private AppSettings contentProvider;

    // The current chapter.
    private Book currentChapter = null;

    private boolean footnotesEnabled;
    private boolean crossReferencesEnabled;
    private boolean lemmaLookupEnabled;

    // Stored cross-reference pattern
    private Pattern xrefPatternCache = null;
    /**
     * Group 1 is the marker name, such as "xo", with an optional closing "*". Group 2 is its text,
     * taken lazily up to the next "\x" or the end of the input.
     */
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
    private String listSeparator;
    private Pattern cachedPattern = null;
    /**
     * Built from listSeparator on first use only, so later changes to listSeparator are not picked
     * up. Example with ",": "3,5" gives groups 3 and 5, "12" gives 12 with a null group 2, and
     * "1234" matches only "123" because each number has at most three digits.
     */
    private Pattern pageRangePattern() {
        if (cachedPattern == null) {
            String sep = listSeparator;
            // A plain hyphen separator also accepts U+2011, the non-breaking hyphen. sep goes into
            // a character class unescaped, so it must not hold characters special inside a class,
            // such as "]", "\" or a leading "^".
            if (sep.equals("-")) {
                sep = sep + "\\u2011";
            }
            cachedPattern = compilePattern(
                    "(\\d{1,3})" +               // group 1 -- first number
                            "(?:[\\u200f]?[" + sep + "]" +  // Optional right-to-left indicator, matches list separator
                            "(\\d{1,3}))?"               // group 2 -- second number, optional
            );
        }
        return cachedPattern;
    }

    private String rangeDash;
    private Pattern pageRangePatternCache = null;
    /**
     * Same rules as pageRangePattern, built from rangeDash instead. With "-", both "3-5" and 3,
     * U+2011, 5 match.
     */
    private Pattern secondaryPageRangePattern() {
        if (pageRangePatternCache == null) {
            String sep = rangeDash;
            if (sep.equals("-")) {
                sep = sep + "\\u2011";
            }
            pageRangePatternCache = compilePattern(
                    "(\\d{1,3})" +               // group 1 -- first number
                            "(?:[\\u200f]?[" + sep + "]" +  // Optional right-to-left indicator, matches range separator
                            "(\\d{1,3}))?"               // group 2 -- second number, optional
            );
        }
        return pageRangePatternCache;
    }

    private NoteMode footnoteMode;
    private String footnoteRegex;

    private NoteMode crossReferenceMode;
    private String audioPhraseEndChars;
    private String chapterPrefix;
    private String versePrefix;
    private boolean inlineBlocksEnabled = false;

    private List<String> availableLinks = null;

    private int headingLevel = 0;

    private int lastIndex = 0;
    private AudioTrack audioCache = null;

    private String cssFileName = "stylesheet.css";
    private boolean footnotesCollected = false;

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
            // A "-" caller in DEFAULT mode removes the note without registering it, so no id is
            // used up.
            if (caller.equals("-") && crossReferenceMode == NoteMode.DEFAULT) {
                // hidden caller: the note is dropped
            } else {
                String crossRefText = m.group(4);
                // The id is registered before the format switch. Formats other than APP and HTML
                // still record the cross reference but leave no marker in the text.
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

            // quoteReplacement keeps "$" and "\" in the generated HTML from being read as group
            // references.
            m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private String replaceFootnotes(String input, Book chapter, LinkIndex bookLinks) {
        if (!footnotesEnabled) {
            return removeFootnotes(input);
        }

        Matcher m = footnotePattern().matcher(input);
        StringBuffer sb = new StringBuffer(input.length());
        while (m.find()) {

            // "ef" marks an endnote. Endnotes get "E-" ids and footnotes get "F-" ids, the same
            // prefixes writeFootnoteSections uses for their script arrays.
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
                String output = formatWithStyle(caller);
                int id = bookLinks.addEndnote(output, endnoteText, chapter);
                // There is no default branch, so any other format registers the note but emits an
                // empty replacement.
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
                String output = formatWithStyle(caller);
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
        // Each tick is 50 ms. A time_elapsed of 1000 gives 20 steps, each moving every channel by
        // one twentieth of the start-to-end difference.
        appendLine(buf, "    var steps = time_elapsed / 50;");
        appendLine(buf, "    var red_change   = (startcolor[0] - endcolor[0]) / steps;");
        appendLine(buf, "    var green_change = (startcolor[1] - endcolor[1]) / steps;");
        appendLine(buf, "    var blue_change  = (startcolor[2] - endcolor[2]) / steps;");
        appendLine(buf, "");
        // currentcolor is the same array as startcolor, so the caller's start array changes as the
        // fade runs.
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
        // The last step sets finalcolor directly, so the end color does not depend on parseInt
        // rounding.
        appendLine(buf, "\t        element.style.backgroundColor = finalcolor;");
        appendLine(buf, "\t        clearInterval(timer);");
        appendLine(buf, "\t    }");
        appendLine(buf, "\t}, 50);");
        appendLine(buf, "}");
    }

    /**
     * Compute an image width in pixels: the configured image width, scaled by the
     * chapter's (or else the book's) size value relative to the first book's value.
     */
    private int computeImageWidth(Bible book, Book chapter) {
        int firstBookValue = this.project.getFirstBook().getScope().getValue();
        int bookValue = book.getScope().getValue();
        double chapterValue = bookValue;
        // The chapter's own value replaces the book's only when its property bag is set. A null
        // chapter uses the book's value.
        if (chapter != null && !chapter.getPropertyBag().isUnset()) {
            chapterValue = chapter.getPropertyBag().getValue();
        }

        // chapterValue is a double, so the ratio is not integer division. Example: image width
        // 600, chapter value 80 and first book value 100 give 600 * 0.8 = 480, whereas int
        // division 80/100 would give 0.
        double result = this.contentProvider.getImageWidth() * (chapterValue / firstBookValue);
        // The cast truncates toward zero, so 479.9 becomes 479. A first book value of 0 gives
        // Infinity, or NaN when the chapter value is also 0, and the cast turns these into
        // Integer.MAX_VALUE or 0.
        return (int) result;
    }


    /**
     * Replace terms with the appropriate glossary order number.
     * Terms without definitions are not marked up as glossary items.
     */
    private String replaceGlossaryTerms(Bible book, String input, LinkIndex bookLinks) {

        // Quick exit: without a "\w" or "\+w" marker the pattern has nothing to match.
        if (!input.contains("\\w") && !input.contains("\\+w")) {
            return input;
        }

        Bookmarks bookmarks = null;
        if (book != null) {
            bookmarks = book.getBookmarks();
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
                    // With no lemma attribute, the displayed word itself is the lookup key.
                    lookupKey = replacement;
                }

                id = bookmarks.findTerm(lookupKey);
            }

            // A negative id means no definition was found, and the markup is then replaced by the
            // bare word. Formats other than APP and HTML also get the bare word.
            if (id >= 0) {
                switch (outputFormat) {
                    case APP:
                        // The APP target carries the book's position in the project list as well
                        // as the term id. For example, "G-2-15" is term 15 of the third book.
                        int bookNum = project.getBooks().indexOf(book);
                        String target = "G-" + bookNum + "-" + id;
                        replacement = "<a href=\"" + target + "\">" + replacement + "</a>";
                        replacement = wrapWithClass("glossary", replacement);
                        break;
                    case HTML:
                        if (bookLinks != null) {
                            // HTML records the entry so that writeFootnoteSections later writes it
                            // to the glossary array.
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
        // Book indexes start at 0, so +1 numbers the first book as 1. The name is the book number,
        // the bookId and the chapter joined by "-", then ".xhtml" and an optional "#v" verse
        // anchor.
        result = StringUtils.padNumber(book.getBookIndex(target.getBookId()) + 1, 2) + "-" + target.getBookId() + "-" + result + ".xhtml";

        if (target.hasVerse()) {
            result += "#v" + target.getVerse();
        }
        return result;
    }

    private String currentPageLabel() {
        return AudioTrack.getLabel(headingLevel-1);
    }

    /**
     * Replaces image block markup with the generated image HTML.
     */
    private String replaceBlockMacros(String input, LinkIndex bookLinks) {

        if (inlineBlocksEnabled && showImages(currentChapter)) {

            Matcher blockmatcher = imageBlockPattern().matcher(input);

            int blocksStart = 0;

            StringBuffer blocksSb = new StringBuffer(input.length());
            while (blockmatcher.find()) {

                StringBuilder replacement = new StringBuilder();

                String blockType = blockmatcher.group(1);

                // Text between the previous block and this one
                String blockText = input.substring(blocksStart, blockmatcher.start());

                String image = "";
                String size  = "";
                String ref   = "";
                List<String> ibData = StringUtils.split(blockType, '|');

                if (ibData != null) {

                    // Attribute format: size|attributes
                    if (ibData.size() == 2 && (ibData.get(1).contains("="))) {
                        size = ibData.get(0);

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
                        // size and slot 6 the ref. Missing slots keep the empty defaults.
                        int svgIndex = 1;

                        if (ibData.size() > svgIndex) {
                            String candidate = ibData.get(svgIndex).trim();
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
                            size = ibData.get(captionIndex).trim();
                        }

                        int refIndex = 6;
                        if (ibData.size() > refIndex) {
                            ref = ibData.get(refIndex).trim();
                        }
                    }
                }

                replacement.append(
                        appendImageBlock(bookLinks, blockText, image, size, ref));
                blockmatcher.appendReplacement(blocksSb, Matcher.quoteReplacement(replacement.toString()));
                blocksStart = blockmatcher.end();
            }
            blockmatcher.appendTail(blocksSb);
            input = blocksSb.toString();
        }

        // Runs even when inline blocks are off or images are hidden.
        return finishBlockMacros(input);
    }

    private String replaceImageLinks(String input) {
        Pattern imagePattern = Pattern.compile("(\\w[\\w\\s-/:.]*)\\.(jpg|jpeg|JPG|JPEG|png|PNG)");
        StringBuffer sb = new StringBuffer(input.length());
        Matcher m = imagePattern.matcher(input);
        while (m.find()) {
            String match = m.group(0);
            // A name already used as an href target is not replaced here. The next
            // appendReplacement or appendTail copies it unchanged.
            if (!input.contains("href=\"" + match + "\"")) {
                match = resolveLink(StringUtils.getFileName(match));
                // A name that resolves to nothing is removed from the text.
                if (!StringUtils.isNotEmpty(match)) match = "";
                m.appendReplacement(sb, Matcher.quoteReplacement(match));
            }
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private int audioStartTime;
    private int audioStopTime;
    private String jumpLinkMarker;
    private int blockIndex;

    private void writeScriptIncludes(StringBuilder buf) {
        // jQuery is loaded first because the tooltipster plugin extends it.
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

        // -1 means no start has been seen yet, since 0 is a valid start time.
        audioStartTime = -1;
        audioStopTime  = 0;

        boolean singleFile = chapter.isSingleFileStory();
        int last = 0;
        for (AudioItem item : playlist) {

            // For single-file books, only the timings of this chapter are written.
            if (!singleFile || item.getChapter() == audioSectionTarget.getNumber()) {

                int startTime = item.getStart();
                int stopTime;
                // An end time not greater than the start counts as missing. Example: start 1000
                // and end 1100 give 850, which is then raised to 1000, so a phrase never stops
                // before it starts.
                if (item.getEnd() > item.getStart()) {
                    stopTime  = item.getEnd() - 250;    // stop 250 ms early, but not before the start
                    stopTime  = Math.max(stopTime, item.getStart());
                } else {
                    stopTime  = item.getStart() + 10000;  // 10 second duration when no end time is given
                }

                // In single-file mode audioStartTime keeps the first written start and
                // audioStopTime the last written stop. writeAudioControls reads both, so this
                // method must run before it.
                if (singleFile) {
                    if (audioStartTime < 0) {
                        audioStartTime = startTime;
                    }
                    audioStopTime = stopTime;
                }

                String start = formatSeconds(startTime);
                String stop  = formatSeconds(stopTime);

                String phrase = item.getLabel();
                // The label is placed inside a double-quoted JavaScript string, so it goes through
                // sanitizeId first.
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

    private int getLayoutWidth(Bible book, Book chapter) {
        return contentProvider.getLayoutWidth();
    }

    private void writeAudioControls(StringBuilder buf, Book chapter) {
        // Runs when a positive start time was recorded or the chapter is a single file. The times
        // are the ones left by the last writeAudioTimings call.
        if (audioStartTime > 0 || Book.isSingleFile(chapter)) {
            appendLine(buf, "// Audio start and stop times");
            appendLine(buf, "var startTime = " + formatSeconds(audioStartTime) + ";");
            appendLine(buf, "var stopTime  = " + formatSeconds(audioStopTime) + ";");
            appendLine(buf, "");
            appendLine(buf, "var audio = document.getElementById(\"audio\");");
            // Seeks forward to the chapter start once enough audio is buffered. The timeupdate
            // handler pauses and rewinds once playback passes the stop time, so the next play
            // starts at the chapter start again.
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

        // Only the listed level-1 markers collapse to their bare form, so "s1" and "s" share a
        // style. Other names ending in "1", such as "p1", pass through unchanged, and "st" becomes
        // "mt2".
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

            // The contents go through renderText before wrapping, so markup nested inside the span
            // is converted too.
            tokenText = renderText(tokenText, links, book, chapter);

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

                // Only non-empty hrefs that are neither "#" anchors nor image files become links.
                // Otherwise the marker is dropped and the plain text kept.
                if (StringUtils.isNotEmpty(linkHref) && !linkHref.startsWith("#") && !isImageFile(linkHref)) {
                    String linkTarget;
                    if (linkHref.startsWith("prj:")) {
                        // A "prj:" href holds the project code up to the first space and the
                        // target after it. When the book is found, its name is set as the link's
                        // collection.
                        int space = linkHref.indexOf(' ');
                        String prj   = linkHref.substring(0, space);
                        Bible prjBook = this.project.findBookByCode(prj);

                        String hrefTail = linkHref.substring(space+1);
                        LinkTarget t2 = new LinkTarget(hrefTail);
                        if (prjBook != null) {
                            t2.setCollection(prjBook.getName());
                        }

                        linkTarget = resolveLinkTarget(book, t2, links);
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

        // The link index must already be filled by the replace methods, or nothing is written.
        if (bookLinks.hasFootnotes() || bookLinks.hasCrossReferences() || bookLinks.hasEndnotes()) {
            appendLine(buf, "");
            appendLine(buf, "// Footnotes and Cross-references");

            if (bookLinks.hasFootnotes()) {
                appendFootnoteScript(buf, book, bookLinks.getFootnotes(), "footnotes", "F");
            }

            if (bookLinks.hasEndnotes()) {
                // Endnotes go into the same "footnotes" array as footnotes and differ only by the
                // "E" prefix.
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

    // Apply the settings' text formatting to the text.
    private String applyTextFormatting(String text) {
        return contentProvider.getTextFormatter().apply(text);
    }

    /**
     * Builds a list of the index groups that have a term matching this chapter.
     */
    private EntryList collectMatchingEntries(Bible book, Book chapter, Term refToCheck) {
        // Initialize the index list
        EntryList foundEntries = new EntryList();

        // A null chapter or reference gives an empty list, never null.
        if (chapter != null && refToCheck != null) {

            // Scan the index to see if any entries match this chapter
            for (IndexGroup group : this.project.getIndexGroups()) {

                if (group.isActive()) {
                    Iterator<IndexTerm> terms = group.getTerms().iterator();
                    while (terms.hasNext()) {
                        if (isCachedMatch(book, chapter, refToCheck, terms.next())) {
                            // A group is added once for each of its matching terms, so one group
                            // can appear more than once.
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
        // Matches a literal backslash followed by "zbr", including the start of any longer marker
        // that begins with "zbr".
        return input.replaceAll("\\\\zbr", "<br/>");
    }
}
