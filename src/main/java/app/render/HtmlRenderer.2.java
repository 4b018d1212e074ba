package app.render;

import app.bible.AudioTrack;
import app.bible.Bible;
import app.bible.BibleReader;
import bible.Book;
import app.bible.LineList;
import app.bible.LinkIndex;
import app.bible.LinkTarget;
import app.bible.Locator;
import bible.Segment;
import app.bible.Term;
import app.bible.Verse;
import bible.VerseFilter;
import index.EntryList;
import index.HookPoint;
import index.IndexTerm;
import media.MediaItem;
import media.MediaList;
import notes.Annotation;
import notes.AnnotationList;
import app.settings.AppSettings;
import app.settings.SettingMode;
import style.ContentKind;
import style.ElementTypeMap;
import style.StyleParser;
import util.StringUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

// Part 2 of 9 of the HtmlRenderer class. Members declared in the other parts and used here:
//   private boolean isCachedMatch(Bible bible, Book bookData, Term term, IndexTerm indexTerm)
//   private String expandFootnotes(TextSource textSource, LinkIndex linkIndex, Bible bible, Pattern pattern, String text)
//   private boolean isOutputEnabled()
//   private int findFileIndex(Bible bible, String code)
//   private String sanitizeId(String id)
//   private Pattern xrefPattern()
//   private String resolveText(String first, String second)
//   private boolean appendAllBlocks(HookPoint hook, StringBuilder builder, LinkIndex linkIndex, Bible bible, Book bookData, Term term, String text)
//   private void appendAnnotations(StringBuilder builder, LinkIndex linkIndex, String text)
//   private void appendVerseBlocks(Book bookData, Term term, String text, StringBuilder builder, LinkIndex linkIndex)
//   public void appendMenuStyles(StringBuilder builder)
//   public boolean isRightToLeft()
//   public boolean isPending()
public class HtmlRenderer extends BaseExporter {
	
	private boolean paragraphOpen;
	private Locator[] elements;
	private LinkIndex context;
	private RenderListener callback;
	private MediaList illustrations;
	private EntryList imageOptions;
	private int blockIndex;
	private boolean blockStarted;
	private String audioPhraseEndChars;
	private String jumpLinkMarker;
	private String lineBreakChars;
	private String closingBrackets;
	private String chapterPrefix;
	private BibleReader book;
	private AppSettings contentProvider;
	private Pattern cachedPattern = null;
	private boolean anchorWritten = false;
	private boolean divOpen = false;
	private boolean inlineMode = false;
	private boolean pendingBreak = false;
	private boolean atStart = true;
	private AudioTrack audioCache = null;
	private int noteCtr = 0;
	private String headerText2 = "";
	private String defaultClass = "";
	private AnnotationList cssCache = null;
	private AnnotationList endNotes = null;
	private boolean noteMode = false;
	private boolean escapeOutput = true;
	private boolean splitText = true;
	private boolean useQuotes = false;
	private String backgroundColor = null;
	
	/**
	 * Writes the page CSS: toolbars, content area, buttons, tooltips and the book and chapter selectors.
	 */
	private void appendPageStyles(StringBuilder builder, Bible localBible){
		boolean swapMargins = localBible != null && localBible.isScopeActive();
		boolean themed = isPending();
		String padding = "2px";
		String topBackground;
		String buttonMargin;
		String selectorMargin;
		String bottomBackground;
		// The themed body rule is written before the generic one. Both apply, because they set
		// different properties.
		if(themed){
			topBackground = book.getSettings2().getStyleProperty("ui.bar.action", "background-color");
			bottomBackground = book.getSettings2().getStyleProperty("ui.bar.audio", "background-color");
			String pageBackground = book.getSettings2().getStyleProperty("ui.background", "background-color");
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
		// The book and chapter selectors mirror each other. The wider margin is on the outer side
		// of the pair and 2px lies between them, and the sides swap when the scope is active.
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
		// Written last, so menu rules override earlier rules of equal specificity.
		appendMenuStyles(builder);
	}
	
	private boolean isTextOnly(EnumSet<ContentKind> kinds){
		// An empty set counts as text only.
		return !kinds.contains(ContentKind.REFERENCE) && !kinds.contains(ContentKind.SECTION_HEADING) &&
				!kinds.contains(ContentKind.ILLUSTRATION) && !kinds.contains(ContentKind.VIDEO);
	}
	
	private void resetNoteCounter(){
		noteCtr = 0;
	}
	
	private void appendRange(StringBuilder builder, int start, int end){
		// The comma is placed from the builder's length, so the builder must start empty and hold
		// only ranges. Two calls give " { start: 1, end: 4 }, { start: 7, end: 9 }".
		if (builder.length() > 0)
			builder.append(",");
		builder.append(" { start: ").append(start).append(", end: ").append(end).append(" }");
	}
	
	private boolean isFlaggedBook(Book selectedPart){
		return selectedPart != null && selectedPart.isFlagged();
	}
	
	/**
	 * Adds or removes one quote character so that opening and closing quotes balance.
	 */
	private String balancePair(String text, char open, char close){
		// Only one character is ever added or removed. For text "“abc", there is one open and no
		// close, the text starts with the open quote and lacks a closing one, so the leading quote
		// is dropped and the result is "abc". For "a“b“c", one close quote is appended and the
		// text stays unbalanced.
		int openCount = StringUtils.countChar(text, open);
		int closeCount = StringUtils.countChar(text, close);
		boolean startsWithOpen = text.startsWith(String.valueOf(open));
		boolean endsWithClose = text.endsWith(String.valueOf(close));
		// An unmatched open quote at the very start is removed. Otherwise the missing close quote
		// is added at the end. The branch for extra closing quotes mirrors this.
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
	
	private String getPageFileName(Bible localBible, LinkTarget target){
		// A null Bible falls back to the current one.
		if(localBible == null)
			localBible = book.getCurrentBible();
		String prefix = localBible.getInfo().getId();
		// Example: prefix "abc", file index 5, book id "XYZ", chapter 1, verse 3 gives
		// "abc-05-XYZ-001.html#v3". With no prefix the leading "abc-" is omitted.
		String fileName = (StringUtils.hasText(prefix) ? prefix + "-" : "")
				+ StringUtils.zeroPad(findFileIndex(localBible, target.getBookId()), 2) + "-" + target.getBookId()
				+ "-" + StringUtils.zeroPad(target.getChapter(), 3) + ".html";
		return target.hasVerse() ? fileName + "#v" + target.getVerse() : fileName;
	}
	
	/**
	 * A line of three or more dashes, asterisks or underscores.
	 */
	private boolean isSeparatorLine(String text){
		if(StringUtils.hasText(text)){
			String trimmed = text.trim();
			// Needs at least three characters, all the same: "--" or "-*-" does not qualify.
			if(trimmed.length() > 2 && (StringUtils.consistsOf(trimmed, '-') || StringUtils.consistsOf(trimmed, '*')
					|| StringUtils.consistsOf(trimmed, '_')))
				return true;
		}
		return false;
	}
	
	private String balanceQuotes(String text, Bible localBible, Book selectedPart){
		if(StringUtils.hasText(text)){
			// When quotes are reversed, the close character is passed as "open" so the balancing
			// runs in the opposite direction. Double curly quotes, single guillemets and double
			// guillemets are each balanced in turn. localBible must not be null when the text has
			// content.
			if(localBible.usesReversedQuotes(selectedPart))
				text = balancePair(balancePair(balancePair(text, '\u201d', '\u201c'), '\u203a', '\u2039'), '\u00bb', '\u00ab');
			else
				text = balancePair(balancePair(balancePair(text, '\u201c', '\u201d'), '\u2039', '\u203a'), '\u00ab', '\u00bb');
		}
		return text;
	}
	
	private boolean isImageDisplayAllowed(Book selectedPart){
		SettingMode mode = SettingMode.fromValue(resolveText("display-images-in-bible-text", SettingMode.NORMAL.getValue()));
		// Books that are not Bible text always allow images. HIDDEN suppresses them only in Bible
		// text, and an unset value counts as NORMAL.
		return !Book.isBibleText(selectedPart) || mode != SettingMode.HIDDEN;
	}
	
	private void clearFootnotes(LinkIndex footnotes){
		// The note counter restarts together with the footnote index, so numbering begins again at
		// the same point.
		resetNoteCounter();
		if(footnotes != null)
			footnotes.clear();
	}
	
	private boolean isExporterEnabled(){
		return isEnabled();
	}
	
	private boolean containsRtlMark(String text){
		// U+200F is the Unicode right-to-left mark.
		return text.contains("\u200f");
	}
	
	private MediaList getIllustrations(Bible localBible, Book selectedPart, Term chapter){
		MediaList result = new MediaList("illustration");
		// Without a book part and a chapter, the list is empty.
		if(selectedPart != null && chapter != null){
			for(MediaItem item : book.getMediaLibrary().getItems()){
				if(item.hasReferences()){
					Iterator<IndexTerm> iterator = item.getReferences().iterator();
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
	
	private int countOccurrences(List<String> list, String item){
		int total = 0;
		for(String curItem : list){
			// List entries must not be null.
			if (curItem.equals(item))
				total++;
		}
		return total;
	}
	
	private String langAttribute(Bible theBook, Book selectedPart){
		String language;
		// The book's own language takes precedence over the Bible's scope. With no language, no
		// attribute is written.
		if(selectedPart.getPropertyBag().isSet()){
			language = selectedPart.getPropertyBag().getLanguage();
		}else if(theBook.getScope().isSet()){
			language = theBook.getScope().getLanguage();
		}else
			language = "";
		if(StringUtils.hasText(language))
			return " lang=\"" + language + "\"";
		return "";
	}
	
	private boolean isPositionAllowed(HookPoint hook, VerseFilter filter, LinkTarget target){
		switch(hook){
		// BEFORE and AFTER depend on the verse filter. TOP and BOTTOM are always allowed, and any
		// other hook point never is.
		case BEFORE: case AFTER:
			return filter.accepts( target.getVerse() );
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
		// Longest first, so that in a regex alternation a longer entry is tried before a shorter
		// entry that is its prefix. The sort is stable, so entries of equal length keep their
		// order.
		List<String> items = StringUtils.split(chapterPrefix, '|');
		Collections.sort(items, new Comparator<String>(){
			@Override
			public int compare(String s1, String s2){
				return Integer.compare(s2.length(), s1.length());
			}
		});
		StringBuilder chapterBuilder = new StringBuilder();
		for(String s : items){
			if(chapterBuilder.length() > 0)
				chapterBuilder.append("|");
			chapterBuilder.append(s);
		}
		chapterPrefix = chapterBuilder.toString();
	}
	
	private LinkIndex newFootnotes(){
		resetNoteCounter();
		return new LinkIndex();
	}
	
	private String launchIconName(){
		return book.getSettings2().isDarkTheme() ? "ic_launch_24_white.png" : "ic_launch_24_black.png";
	}
	
	private void openDiv(StringBuilder builder, String id){
		openDivWithId(builder, id, null);
	}

	private void closeParagraphIfOpen(StringBuilder builder){
		// The flag keeps a paragraph from being closed twice.
		if(paragraphOpen){
			closeTag(builder);
			paragraphOpen = false;
		}
	}
	
	private String floatClass(){
		return isRightToLeft() ? "float-left" : "float-right";
	}
	
	private void openDivWithId(StringBuilder builder, String id, Annotation annot){
		String classes = "txs";
		switch(format){
		case HTML:
			// only verses with audio timing get a div
			if(audioCache != null && audioCache.lookup(id) != null){
				id = "T" + sanitizeId(id);
			}else{
				divOpen = false;
				return;
			}
			break;
		case APP:
			// "seltxt" marks a div opened while an anchor is pending. "hlp" plus the annotation id
			// adds a per-annotation class.
			if(anchorWritten)
				classes += " seltxt";
			if(annot!=null)
				classes += " " + "hlp" + annot.getId();
			break;
		case EPUB:
			break;
		default:
			return;
		}
		
		builder.append("<div id=\"").append(id).append("\" class=\"").append(classes).append("\">");
		divOpen = true;
	}
	
	private void closeDivIfOpen(StringBuilder builder){
		if(divOpen){
			closeTag(builder);
			divOpen = false;
		}
	}
	
	private String getPartLabel(Term chapter, int index){
		// An index past the last verse gives "".
		if(index < chapter.getVerses().size())
			return chapter.getVerses().get(index).getTag();
		return "";
	}
	
	private boolean isImageFile(String href){
		String ext = StringUtils.getExtension(href);
		return ext.equalsIgnoreCase("png") || ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("jpeg");
	}
	
	private void setQuoteChars(Bible localBible){
		if(localBible!=null && localBible.isScopeActive()){
			// When the scope is active, the opening forms of the single and double curly quotes
			// take the place of the closing forms. The guillemets are the same in both cases.
			jumpLinkMarker = "\u2018\u201C\u00BB\u203A\"";
			lineBreakChars = "\u2018\u201C\u00BB\u203A";
		}else{
			jumpLinkMarker = "\u2019\u201D\u00BB\u203A\"";
			lineBreakChars = "\u2019\u201D\u00BB\u203A";
		}
		closingBrackets = ")]";
	}
	
	private void flushPendingParagraph(StringBuilder builder, Bible localBible, Book selectedPart, Term chapter, String linkText, LinkIndex footnotes){
		// The flag is cleared first, so this block runs once for each anchor written.
		if(anchorWritten){
			anchorWritten = false;
			appendAnnotations(builder, footnotes, linkText);
            if(inlineMode){
                closeParagraphIfOpen(builder);
                appendVerseBlocks(selectedPart, chapter, linkText, builder, footnotes);
				closeTag(builder);
				// Alternates between 1 and 2: 1 becomes 2, 2 becomes 1, and 0 becomes 1.
				blockIndex = 1 + (blockIndex%2);
			}else if(pendingBreak)
				closeParagraphIfOpen(builder);
			// Taken after any paragraph closed above. A new <p> is opened only when AFTER blocks
			// were written and a paragraph was still open at this point.
			boolean prev = paragraphOpen;
			if(appendAllBlocks(HookPoint.AFTER, builder, footnotes, localBible, selectedPart, chapter, linkText) && prev){
				openTag(builder, "p");
                paragraphOpen = true;
			}	
		}
	}
	
	private EnumSet<ContentKind> getStyleFlags(String style){
		EnumSet<ContentKind> kinds = EnumSet.noneOf(ContentKind.class);
		StyleParser parsed = getStyleMap().parse(style);
		// An unknown style whose name starts with "p_" is treated as a paragraph.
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
		// Scans forward from index. The result is true when a line tagged "v" is reached before
		// any end line, or when the list runs out. It is false when an end line comes first.
		while(true){
			Verse verse = verses.get(index);
			if(index >= verses.size() || verse.getTag().equals("v"))
				return true;
			if(verse.isEnd())
				return false;
			index++;
			if(index >= verses.size())
				return true;
		}
	}
	
	private void computeParallelVerses(Book selectedPart,Term selectedChapter){
		// Left null unless the layout is verse by verse and more than one book is selected.
		elements = null;
		if(selectedPart != null && contentProvider.getLayoutMode()==LayoutMode.VERSE_BY_VERSE){
            List<Bible> books = book.getSelectedBooks();
			if(books.size() > 1){
				elements = new Locator[books.size()-1];
				// Chapter 0 is looked up when no chapter is selected.
				int cNumber = selectedChapter!=null ? selectedChapter.getChapter() : 0;
				// Book 0 is the main one, so elements[i] belongs to books[i+1]. A slot stays null
				// when the book is missing, has the same caption, or lacks the chapter.
				for(int ctr=1; ctr<books.size(); ctr++){
					Bible nextBible = books.get(ctr);
					Book nextPage = nextBible.findPage(selectedPart.getBookId());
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
	
	private void escapeRegexChars(){
		// The backslash must be escaped first. Otherwise the backslashes added by the later
		// replacements would be doubled. '|' is left alone so it still separates the entries.
		chapterPrefix = chapterPrefix.replace("\\", "\\\\");
		chapterPrefix = chapterPrefix.replace("+", "\\+");
		chapterPrefix = chapterPrefix.replace(".", "\\.");
		chapterPrefix = chapterPrefix.replace("?", "\\?");
		chapterPrefix = chapterPrefix.replace("*", "\\*");
		chapterPrefix = chapterPrefix.replace("^", "\\^");
        chapterPrefix = chapterPrefix.replace("$", "\\$");
        chapterPrefix = chapterPrefix.replace("(", "\\(");
        chapterPrefix = chapterPrefix.replace(")", "\\)");
        chapterPrefix = chapterPrefix.replace("[", "\\[");
        chapterPrefix = chapterPrefix.replace("]", "\\]");
	}
	
	private ElementTypeMap getStyleMap(){
		return book.getSettings2().getStyleMap();
	}
	
	private boolean isSpecialChar(char c, String checkList){
		// With no phrase-end characters set, nothing counts as special, even characters in
		// checkList. A non-empty checkList adds to the set without replacing it.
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
	private boolean isFollowedByEmpty(LineList verses, String suffix, int idx){
		boolean flag = StringUtils.hasText(suffix);
		// Stops at the next line tagged "v". Section headings are skipped, and empty lines do not
		// end the scan. The result is true at the first non-heading line that has text.
		while(!flag && ++idx < verses.size() ){
			Verse nextVerse = verses.get(idx);
			if(nextVerse.getTag().equals("v"))
				break;
			if(!getStyleMap().kindsFor( nextVerse.getTag() ).contains(ContentKind.SECTION_HEADING)){
				flag = StringUtils.hasText(nextVerse.getText());
			}
		}
		return flag;
	}
	
	private String renderExtraText(Segment verse, LinkIndex footnotes, Bible localBible){
		return expandFootnotes(verse, footnotes, localBible, xrefPattern(), "xt");
	}
	
	private LinkTarget findAnchor(Book selectedPart, Term chapter, Locator parallelVerse, String verseTag){
		LinkTarget origSegment = new LinkTarget(selectedPart.getBookId(), chapter.getChapter(), verseTag);
		// The verse is first mapped through the selected book's exporter, then normalized for the
		// parallel page.
		LinkTarget exporterResult = selectedPart.hasExporter() 
				? selectedPart.getExporter().lookup(origSegment) : null;
		LinkTarget adjustedSegment = (exporterResult!=null) ? exporterResult : origSegment;
		// When the parallel page has no exporter, the value of the first lookup is returned, which
		// is null when that lookup gave nothing.
		return parallelVerse.getPage().hasExporter()
				? parallelVerse.getPage().getExporter().normalize(adjustedSegment) : exporterResult;
	}
}
