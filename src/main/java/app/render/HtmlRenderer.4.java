package app.render;

import app.annotation.Annotation;
import app.annotation.AnnotationList;
import app.bible.AudioItem;
import app.bible.AudioTrack;
import app.bible.Bible;
import app.bible.BibleReader;
import app.bible.Book;
import app.bible.LineList;
import app.bible.LinkIndex;
import app.bible.Locator;
import app.bible.MarkerLevel;
import app.bible.Sidebar;
import app.bible.Term;
import app.bible.Verse;
import app.caption.Chapter;
import app.hook.EntryList;
import app.hook.HookPoint;
import app.output.Html;
import app.output.OutputFormat;
import app.settings.AppSettings;
import app.settings.HeadingPosition;
import app.settings.SettingMode;
import app.style.ContentKind;
import app.style.StyleParser;
import app.util.StringUtils;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class HtmlRenderer extends BaseExporter {

    private int audioStopTime;
    private boolean inlineCss;
    private Locator[] elements;
    private LinkIndex context;
    private RenderListener callback;
    private Chapter bookInfo;
    private EntryList imageOptions;
    private int blockIndex;
    private boolean endnotesEnabled;
    private BibleReader book;
    private AppSettings contentProvider;

    private String headerText = null;
    private boolean anchorWritten = false;
    private boolean inlineMode = false;
    private boolean pendingBreak = false;
    private boolean linkEnabled = true;
    private int headingLevel = 0;
    private int lastIndex = 0;
    private AudioTrack audioCache = null;
    private String cssFileName = "stylesheet.css";
    private String headerText2 = "";
    private List<Book> chapterList = null;
    private AnnotationList cssCache = null;
    private AnnotationList endNotes = null;
    private boolean autoBreak = true;
    private boolean escapeOutput = true;
    private boolean inParagraph = false;
	private final List<String> openTags;
	private final List<Integer> listCounters;

    // Renders the lines of a chapter (or of a sidebar) into the builder.
    private void appendContent(LineList lineList, Bible bible, Book bookData, Term term, StringBuilder builder, LinkIndex linkIndex) {
		// Renders the lines of a chapter or sidebar into the builder, one marker-dispatched branch
		// per line. It also sets instance fields (inlineMode, pendingBreak, blockIndex, inlineCss,
		// currentStyleClass, headingLevel, lastIndex, audioCache, cssCache, endNotes) that the
		// helper methods read. A nested sidebar call resets these fields and does not restore
		// them.
		MarkerLevel audioLevel = MarkerLevel.NONE;

        AudioTrack audioTrack;
        String verseIdPrefix;
        String phraseTiming;

        audioTrack = findAudioList(bookData, term);
        audioCache = audioTrack;
        boolean hasAudio = false;
        if ((null != audioTrack) && (!audioTrack.isEmpty()))
            hasAudio = true;

        boolean timedHeadings = (null != audioTrack) && (audioTrack.includesHeadings());

        boolean hasContent = lineList.hasVerses();
		List<String> seenStyles = new ArrayList<>();
		loadReferenceSettings(bible);

		boolean hideEmptyVerses = hasResource("hide-empty-verses");
		boolean hideVerseNumberOne = hasResource("hide-verse-number-1");

        // See if we're working with a "Verse by verse" layout.
        inlineMode = (contentProvider.getLayoutMode() == LayoutMode.VERSE_BY_VERSE);
        // Any "verse-layout" value containing "one" wraps each verse in a "verse-block" div,
        // unless verse-by-verse mode applies first.
        pendingBreak = contentProvider.getProperties().getValue("verse-layout").contains("one");

        blockIndex = 1; // For "Verse by verse" -- used for div naming.
        inlineCss = false;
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
        HeadingPosition headingPosition = getChapterNumberFormat(bookData);
        EnumSet<ContentKind> flags;

        // Global defaults
        AnnotationList annotations = (null != term) ? term.getAnnotations() : new AnnotationList();

        computeParallelVerses(bookData, term);

        bookInfo = collectIllustrations(bible, bookData, term);
        imageOptions = collectMatchingEntries(bible, bookData, term);

        headingLevel = 0;
        lastIndex = 0;
        // Only a single-file book gets a verse id prefix, the term id, so its ids stay distinct
        // across terms. Without verses, timings are taken as phrase level.
        if (hasAudio) {
            if (Book.isSingleFileBook(bookData)) {
                verseIdPrefix = term.getId();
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

        appendAllBlocks(HookPoint.TOP, builder, linkIndex, bible, bookData, term, null);

		int lineCounter = 0;

        for (int i = 0, n = lineList.size() ; i < n ; i++) {
            current = lineList.get(i);
            currentStyle = current.getMarker();
            currentText = current.getText();

            flags = getStyleFlags(currentStyle);

            // A heading with blank text does not match here and falls through to the later
            // branches.
            if ((flags.contains(ContentKind.SECTION_HEADING) || flags.contains(ContentKind.MAJOR_TITLE))
                    && StringUtils.isNotBlank(currentText)) {
                closeDivIfOpen(builder);
                flushPendingParagraph(builder, bible, bookData, term, currentVerse, linkIndex);
                closeParagraphIfOpen(builder);
                // Only "mr" headings in PSA are converted, and only when isConvertible accepts the
                // text.
                if (currentStyle.equals("mr") && isConvertible(currentText) && (bookData != null) && bookData.getBookId().equals("PSA"))
                    currentText = convert(currentText);

                String headingText = expandMacros(bible, bookData, currentText, linkIndex);

                if (flags.contains(ContentKind.REFERENCE) && (!currentStyle.equals("mr")))
                    headingText = renderText(headingText, linkIndex, bible, bookData);

                String styleClass = normalizeStyleName(currentStyle);
                // Adds a blank line only before the first "s" heading of a run.
                if (styleClass.equals("s") && (!currentStyleClass.equals("s")))
                    builder.append(Html.NEW_LINE);
                appendStartDiv(builder, styleClass);

                boolean useAudioId = timedHeadings && (!flags.contains(ContentKind.REFERENCE));
                // Digits are stripped, so "s1" and "s2" share the base "s". The base is added
                // before counting, so the count includes this heading: a third "s"-style heading
                // gets id "s3".
                String baseStyle = currentStyle.replaceAll("\\d", "");
				seenStyles.add(baseStyle);
                int count = countOccurrences(seenStyles, baseStyle);
                String sectionId = baseStyle + count;
                if (useAudioId) {
                    if (Book.isSingleFileBook(bookData)) {
						sectionId = term.getId() + sectionId;
                    }
                    // An audio-timed heading div is opened with openDiv and must be closed with
                    // closeDivIfOpen, not endDiv.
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
                // Peeks at the next line's marker. If it is "cl", that label prints the number, so
                // nothing is written here.
                String partLabel = getPartLabel(term, i + 1);
                boolean chapterLabelMatch = partLabel.equals("cl");
                if (!chapterLabelMatch) { // Don't duplicate chapter label and number
                    chapterText = term.getLabel();
                    if (StringUtils.isBlank(chapterText)) {
                        chapterText = bible.lookUpIn(bookData, current.getNumber());
                    }
                    // With a creator, the number is written at once as a "cl" heading. Clearing
                    // chapterText means no drop cap or "m" indent follows.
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
                            // Positions other than top of page keep chapterText pending, to be
                            // drawn as a drop cap before the next verse or paragraph. It is
                            // cleared instead when chapter numbers are hidden.
                            default:
                                if (!showChapterNumbers(bookData))
                                    chapterText = "";
                                break;
                        }
                    }
                }
                // No content has followed the chapter number yet, so verse 1's number may be
                // hidden under a drop cap.
                previousContent = false;
            } else if ((currentStyle.equals("cl")) &&  (bookData.hasCreator() == false)) { // Chapter label
                // It's only interpreted as a chapter label if there's no creator
                appendChapterNumber(builder, bookData, expandMacros(bible, bookData, currentText, linkIndex), "cl");
                // A chapter label takes the place of a drop cap for the rest of this call.
                headingPosition = HeadingPosition.TOP_OF_PAGE;
                previousContent = false;
            } else if (flags.contains(ContentKind.HORIZONTAL_LINE)) { // Should be a "hr", not a paragraph
                closeParagraphIfOpen(builder);
                builder.append("<hr/>");
            } else if (flags.contains(ContentKind.INVISIBLE)) {  // Should be ignored
                closeParagraphIfOpen(builder);
            } else if (flags.contains(ContentKind.SIDEBAR)) {  // Should be sidebar
                closeParagraphIfOpen(builder);
                // A sidebar-flagged line that is not a Sidebar object only closes the paragraph.
                if (current instanceof Sidebar) {
                    Sidebar sidebar = (Sidebar) current;
                    builder.append(Html.NEW_LINE).append(startDiv("sidebar"));
                    if (sidebar.hasTitle())
                        builder.append(Html.NEW_LINE).append(divWithContent("sidebar-title", sidebar.getTitle()));
                    builder.append(Html.NEW_LINE).append(startDiv("sidebar-contents"));
                    // Nested call with a null term: no annotations, and introduction reference
                    // parsing follows the book alone.
                    appendContent(sidebar.getLines(), bible, bookData, null, builder, linkIndex);
                    builder.append(Html.NEW_LINE).append(endDiv());
                    builder.append(Html.NEW_LINE).append(endDiv());
                    builder.append(Html.NEW_LINE);
                    previousContent = true;
                }
            } else if (flags.contains(ContentKind.TABLE)) {
                appendTableRow(bible, bookData, lineList, builder, linkIndex, currentText, i);
                previousContent = true;
            } else if (!flags.contains(ContentKind.VIDEO)) {
                if (flags.contains(ContentKind.VERSE_NUMBER)) { // This is where the Good Stuff -- Verse Numbers
                    closeDivIfOpen(builder);
                    flushPendingParagraph(builder, bible, bookData, term, currentVerse, linkIndex);
                    boolean followedByEmpty = isFollowedByEmpty(lineList, currentText, i);
                    // With hide-empty-verses on, a verse is shown only when isFollowedByEmpty is
                    // true. Its pending paragraph and hooks are still handled.
                    boolean displayVerse = (!hideEmptyVerses || followedByEmpty);

                    if (displayVerse) {
                        currentVerse = current.getNumber();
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
                            headingLevel = 0;
                            // Whole-verse timings apply only at verse level. Phrase level is
                            // handled through audioLevel.
                            if (audioLevel == MarkerLevel.VERSE_LEVEL)
                                useTimings = audioTrack.hasTimingFor(currentVerse, "");
                            else
                                useTimings = false;
                        }

                        if (inlineMode) {
                            String blockId = "block" + blockIndex;
                            builder.append(Html.NEW_LINE).append("<div class=\"").append(blockId).append("\" id=\"verseblock-").append(currentVerse).append("\" >");
                        } else if (pendingBreak)
                            appendStartDiv(builder, "verse-block");
                        else if (inlineCss)
                            builder.append(" ");

                        switch (outputFormat) {
                            case EPUB:
                            case HTML: {
                                // Only HTML and EPUB get the "v" anchor. For example, verse "3"
                                // gets id "v3", with the number passed through toIdentifier.
                                String anchorId = "v" + StringUtils.toIdentifier(currentVerse);
                                builder.append("<a id=\"").append(anchorId).append("\"></a>");
                                break;
                            }
                            default:
                                break;
                        }
                        anchorWritten = true;

                    }
                    // A paragraph div queued by an empty paragraph line is emitted here, in front
                    // of the verse.
                    if (StringUtils.isNotBlank(pendingDiv)) {
                        builder.append(pendingDiv);
                        inlineCss = true;
                        pendingDiv = "";
                    }
                    appendAllBlocks(HookPoint.BEFORE, builder, linkIndex, bible, bookData, term, currentVerse);
                    // The drop cap is drawn once, before the first verse number after the chapter
                    // marker.
                    if ((headingPosition == HeadingPosition.DROP_CAP) && StringUtils.isNotBlank(chapterText)) {
                        appendDropCap(builder, bookData, chapterText);
                        chapterText = "";
                        previousContent = false;
                    }
                    if (displayVerse) {
                        Annotation annotation = annotations.getAnnotation(currentVerse);
                        // These fields are set per verse for helpers that run later.
                        cssCache = annotations.getCss(currentVerse);
                        endNotes = annotations.getEndNotes(currentVerse);
                        // Phrase-level ids take a unique suffix, so one verse can open several
                        // divs.
                        if (audioLevel == MarkerLevel.PHRASE_LEVEL) {
                            openDivWithId(builder, AudioItem.makeId(currentVerse, nextUniqueId()), annotation);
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

                        // The number is left out only when all four hold: verse "1", nothing shown
                        // since the chapter marker, drop-cap position, and hide-verse-number-1
                        // set.
                        if (!currentVerse.equals("1") || previousContent || (headingPosition != HeadingPosition.DROP_CAP) || !hideVerseNumberOne)
                            appendVerseNumber(bible, bookData, displayedVerseNum, builder);
                        // Restarts the "+n" line ids for each verse.
                        lineCounter = 0;
                    }
                } else if (flags.contains(ContentKind.BLANK_LINE)) { // Blank Line
                    closeDivIfOpen(builder);
                    closeParagraphIfOpen(builder);
                    builder.append(divWithContent(currentStyle, blankLineText));
                    currentStyleClass = currentStyle;
                } else if (flags.contains(ContentKind.LIST_ITEM_SETTINGS) && StringUtils.isNotBlank(currentText)) {
					int currentLevel = StringUtils.extractInt(currentStyle);
					int countValue = StringUtils.extractInt(currentText);
                    // A setting line overrides the counter of a level already open. A deeper level
                    // is ignored. The text is cleared so the setting line itself is not written.
                    if (listCounters.size() >= currentLevel) {
                        listCounters.set(currentLevel - 1, countValue);
                    }
                    currentText = null;
                } else if (flags.contains(ContentKind.LIST_ITEM)) {
                    closeDivIfOpen(builder);
                    closeParagraphIfOpen(builder);
					int currentLevel = StringUtils.extractInt(currentStyle); // Levels are 1..n

                    // Close the tags and drop the counters of levels deeper than this item. After
                    // a level-3 list, a level-2 item closes one tag, so a later level-3 list
                    // restarts at 1.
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


                    // New levels start counting at 1.
                    while (listCounters.size() < currentLevel) {
                        listCounters.add(1);
                    }

                    while (openTags.size() < currentLevel) {
                        if (currentStyle.startsWith("zoli")) {
                            openTags.add("ol");
							// The start attribute comes from this level's counter, so a list set
							// to 5 opens as start="5".
							int counter = listCounters.get(openTags.size() - 1);
                            builder.append(Html.NEW_LINE).append("<ol start=\"").append(counter).append("\">");
                        } else if (currentStyle.startsWith("zuli")) {
                            openTags.add("ul");
                            builder.append(Html.NEW_LINE).append("<ul>");
                        }
                    }
                    builder.append(Html.NEW_LINE).append("  <li class=\"").append(currentStyle).append("\">");
                    // The counter advances after each item. It is the count the next ol at this
                    // level starts from.
                    listCounters.set(currentLevel - 1, listCounters.get(currentLevel - 1) + 1);
                    currentStyleClass = currentStyle;
                } else if (flags.contains(ContentKind.PARAGRAPH) || flags.contains(ContentKind.LIST) || flags.contains(ContentKind.POETRY)) {
                    closeDivIfOpen(builder);
                    // At the end of a block, annotations for the current verse are written before
                    // the paragraph closes.
                    if (isBlockEnd(lineList, i))
                        appendAnnotations(builder, linkIndex, currentVerse);
                    closeParagraphIfOpen(builder);
                    indent = normalizeStyleName(currentStyle);

                    // See if we have a CSS class(es)
                    if (!flags.contains(ContentKind.POETRY) && (!flags.contains(ContentKind.LIST))) {
                        // A plain "p" right after a still-pending chapter number uses the
                        // unindented "m" class.
                        if (StringUtils.isNotBlank(chapterText)  && (indent.equals("p")))
                            indent = "m"; // Just use the m indent
                    } else {
                        // An empty poetry or list line followed by a verse gets a "-v" suffix, or
                        // "-vv" when the verse number has more than one character. For example,
                        // "q1" before verse 12 becomes "q1-vv".
                        boolean linkLine = (linkEnabled && StringUtils.isBlank(currentText));
                        if (linkLine) {
							int nextIndex = i + 1;
                            String indentLookup = getPartLabel(term, nextIndex);
                            boolean doubleVerseNum = indentLookup.equals("v");
                            if (doubleVerseNum) {
								String styleName = indent;
                                doubleVerseNum = term.getLines().get(nextIndex).getNumber().length() > 1;
                                indent = doubleVerseNum ? styleName + "-vv" : styleName + "-v";
                            }
                        }
                        if (StringUtils.isNotBlank(chapterText))
                            indent = "m";
                        // Extra top spacing is added unless the previous class was "b", "li…" or
                        // "q…".
                        if ((!currentStyleClass.equals("b")) && (!currentStyleClass.startsWith("li")) && (!currentStyleClass.startsWith("q")))
                            indent += " top-spacing";
                    }

                    String marker = Html.NEW_LINE + "<div class=\"" + indent + "\">";

                    // A div still queued from an earlier empty line is closed before the new one
                    // is appended. The queue is written only when a line has text, or at the next
                    // verse.
                    if (StringUtils.isNotBlank(pendingDiv))
						pendingDiv = pendingDiv + "</div>";
                    pendingDiv = pendingDiv + marker;
                    currentStyleClass = indent;
                    if( StringUtils.isNotBlank(currentText)) {
                        builder.append(pendingDiv);

                        if (headingPosition == HeadingPosition.DROP_CAP) {
                            if (StringUtils.isNotBlank(chapterText)) {
                                appendDropCap(builder, bookData, chapterText);
                                chapterText = "";
                            }
                        }

                        String plainText = stripMarkup(currentText);

                        if (!StringUtils.isBlank(plainText)) {
                            // Line ids need a known verse, except in content without verses.
                            boolean phraseStartElligible = StringUtils.isNotBlank(currentVerse) || (!hasContent);
                            if (phraseStartElligible) {

                                Annotation annotation = annotations.getAnnotation(currentVerse);
                                if (audioLevel == MarkerLevel.PHRASE_LEVEL) {
                                    openDivWithId(builder, AudioItem.makeId(verseIdPrefix + currentVerse, nextUniqueId()), annotation);
                                } else {
									lineCounter++;
                                    // Ids take the form prefix + verse + "+" + line count. For
                                    // example, the second line of verse 5 gets "5+2".
                                    openDivWithId(builder, verseIdPrefix + currentVerse + "+" + lineCounter, annotation);
                                }
                            }
                        }

                        inlineCss = true;
                        if ((hasContent(bookData)) && currentText.contains("\\k"))
                            appendKeywordSpan(bible, currentText, lineList, i);
                        pendingDiv = "";
                    }
                }

                if (StringUtils.isNotBlank(currentText)) {
                    currentText = expandMacros(bible, bookData, currentText, linkIndex);
                    // Phrase markers are inserted only at phrase level or when the verse has
                    // timings.
                    if ((audioLevel == MarkerLevel.PHRASE_LEVEL) || (useTimings)) {
                        Annotation annotation = annotations.getAnnotation(currentVerse);
                        currentText = insertLineBreaks(currentText, verseIdPrefix + currentVerse, audioTrack, phraseTiming, annotation);
                    }
					boolean prepDoRenderParagraphText;
                    if ((null != term) && (term.isIntroduction()) && (bible != null) && bible.getTables().isEnabled("ref-parse-introductions"))
                        prepDoRenderParagraphText = true;
                    else
                        prepDoRenderParagraphText = false;
                    // Lines of a sidebar (null term) or of an introduction book are also
                    // reference-parsed when the table enables it.
                    if (((term == null) || bookData.isIntroductionBook()) && bible.getTables().isEnabled("ref-parse-introductions"))
                        prepDoRenderParagraphText = true;

                    if (prepDoRenderParagraphText)
                        currentText = renderText(currentText, linkIndex, bible, bookData);

                    // Only the "d" class gets a span wrapper.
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
                if (flags.contains(ContentKind.LIST_ITEM)) {
                    builder.append("</li>");
                    // All open list tags close once the next line's marker is non-blank and not a
                    // list item. With a blank next marker they remain open.
                    String peekTag = getPartLabel(term, i + 1);
                    if (StringUtils.isNotBlank(peekTag) && (!StyleParser.parseFlags(getStyleMap().lookup(peekTag)).contains(ContentKind.LIST_ITEM))) {
                        while (openTags.size() > 0) {
                            builder.append(Html.NEW_LINE).append("</").append(openTags.get(openTags.size() - 1)).append(">");
                            openTags.remove(openTags.size() - 1);
                        }
                    }
                }
            } else {
                closeParagraphIfOpen(builder);
                appendVideoLink(builder, currentText, linkIndex);
                previousContent = true;
            }
        }
        // Close anything still open before the bottom hooks, so hook output lands outside the last
        // paragraph.
        closeDivIfOpen(builder);
        flushPendingParagraph(builder, bible, bookData, term, currentVerse, linkIndex);
        closeParagraphIfOpen(builder);

        appendAllBlocks(HookPoint.BOTTOM, builder, linkIndex, bible, bookData, term, null);
    }

    // note icon name
    private String noteIconName() {
        return (book.getSettings2().isDarkTheme() ? "ic_note_24_white.png" : "ic_note_24_black.png");
    }

    // video play icon
    private String videoPlayIconName() {
        // HTML resolves the icon through imageUrl. Other formats use the bare file name.
        return (outputFormat == OutputFormat.HTML) ? imageUrl("video_play_01.png") : "video_play_01.png";
    }

    private boolean isVideoVisible(Book bookData) {
        SettingMode setting = SettingMode.fromValue(resolveText("display-videos-in-bible-text", SettingMode.NORMAL.getValue()));
        // Videos are always shown for a book without a valid id, whatever the setting.
        return (!Book.hasValidBookId(bookData)) ||
                (setting != SettingMode.HIDDEN);
    }

    private void appendPwaScript(StringBuilder builder) {
        // The PWA script is added only to HTML output, and only when isPending is true.
        if ((outputFormat == OutputFormat.HTML) && isPending())
            appendLine(builder, "<script type='text/javascript' src='./pwa-main.js'></script>");
    }

    private String buildDefaultBodyHtml(Bible bible, Book bookData) {
        return buildBodyHtml(bible, bookData, bookData.getFrontMatter());
    }

  private String buildBodyHtml(Bible bible, Book bookData, Term term) {
        boolean isHTML = (outputFormat == OutputFormat.HTML);
        boolean isEPUB = (outputFormat == OutputFormat.EPUB);
        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.setLength(0);

        setAudioPhraseEndChars(bible, bookData);

        // Reset the term's link list before rendering, so notes collected during this body start
        // from a reset list.
        term.getLinks().reset();

        String page = pageType(bookData);
        String direction = contentProvider.getStyles().getStyle("body").getProperty("direction");
        String dir = " dir=\"" + direction +"\"";
        String bodyLanguage = langAttribute(bible, bookData);

        stringBuilder.append("<body class=\"").append(page).append("\"").append(dir).append(bodyLanguage).append(">");
        stringBuilder.append(Html.NEW_LINE).append(Html.NEW_LINE);

		// The content wrapper exists only in HTML. Its closing tag is written under the same
		// condition below.
		if (isHTML) {
			appendToolbars(stringBuilder, bookData, term);
			stringBuilder.append("<div id=\"content\">").append(Html.NEW_LINE);
		}

        if ((isHTML || isEPUB) && bookData.showImages() && term.hasImage()) {
			String source = resolveLink(term.getImage(), bible, bookData);
            stringBuilder.append("<img src=\"").append(source).append("\" />").append(Html.NEW_LINE);
        }

        flushFootnotes(term.getLinks());
        // Note links are written only for the first term (index 0 or 1).
        if (term.getIndex() <= 1)
            appendNoteLinks(bible, bookData, stringBuilder, term.getLinks());
        if (term.isIntroduction()) {
            writeBodyContent(bible, bookData, stringBuilder);
        } else
             appendTermContent(bible, bookData, term, stringBuilder);
        if (shouldShowNotes())
            appendNoteSections(bible, term, stringBuilder);
        appendFooters(bible, bookData, stringBuilder);
        stringBuilder.append(Html.NEW_LINE);
		if (isHTML) {
			stringBuilder.append("</div>").append(Html.NEW_LINE);
			appendBottomToolbar(stringBuilder, bookData, term);
		}
		if (hasSelectionScript()) {
			stringBuilder.append("<script>").append(Html.NEW_LINE);
			writeSelectionScript(stringBuilder);
			stringBuilder.append("</script>").append(Html.NEW_LINE);
		}
		appendPwaScript(stringBuilder);
        stringBuilder.append("</body>");

        return stringBuilder.toString();
    }

    private void fireListener(Bible bible, Book bookData, Term term) {
        if (null != callback)
            callback.onRender(bible, bookData, term);
    }

    private void appendFooters(Bible bible, Book bookData, StringBuilder stringBuilder) {
		List<String> displayedFooters = new ArrayList<>();

		String footer = buildFooter(bible, bookData);
		if (StringUtils.isNotBlank(footer)) {
			// Footers of any Bible other than the primary get the extra "footer-pane2" class.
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
				String customFooter = buildFooter(locator.getBible(), locator.getPage());
				// A footer identical to one already written is skipped. Each additional footer is
				// preceded by an hr.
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


 }
