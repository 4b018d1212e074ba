package app.render;

import app.annotation.Annotation;
import app.bible.AudioItem;
import app.bible.AudioTrack;
import app.bible.Bible;
import app.bible.BibleReader;
import app.bible.Book;
import app.bible.Footnote;
import app.bible.LineList;
import app.bible.LinkIndex;
import app.bible.LinkTarget;
import app.bible.Term;
import app.data.EntryList;
import app.markup.TagScanner;
import app.output.Html;
import app.output.OutputFormat;
import app.search.SearchState;
import app.settings.AppSettings;
import app.settings.ChapterNumberFormat;
import app.settings.NoteMode;
import app.text.SpanChecks;
import app.util.StringUtils;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HtmlRenderer extends BaseExporter {

	private boolean inlineCss;
	private LinkIndex linkIndex;
	private ExportState exportState;
	private EntryList imageOptions;
	private int position;
	private NoteMode footnoteMode;
	private String footnoteSymbol;
	private String lastText;
	private String rangeDash;
	private String verseRangeDash;
	private String listSeparator;
	private String referenceDelimiter;
	private BibleReader bibleReader;
	private AppSettings contentProvider;
	private Pattern referencePattern = null;
	private boolean enabled = true;
	private int lastIndex = 0;
	private int noteCounter = 0;
	private String cssFileName = "stylesheet.css";
	private String extraText = "";
	private final String leadingChars;
	private final String baseUrl;

	private String appendLinks(String line, LinkIndex context, SearchState result,
			Bible bible, String defLevel, String sutSuffix, String href,
			String label, String verses, String label2) {
		

		String text = "";
		boolean first = true;
		int count = 0;
		int k = 0;
		// Matches are counted first so that only the last link gets verses appended. No matches
		// gives an empty string.
		Matcher m = pageRangePattern().matcher(label2);
		
		while (m.find()) {
		    count++;
		}
		m.reset();
		while (m.find()) {
			String t1 = m.group(1);
			String t = m.group(2);
			boolean rtl = hasRtlMark(line);
			// If the line has a right-to-left mark, U+200F goes before the dash to keep its
			// direction.
			String text2 = (t != null) ? (rtl ? t1 + "\u200F" + rangeDash + t :
				t1 + rangeDash + t) : t1;
			
			LinkTarget t2 = new LinkTarget(sutSuffix, t1, "");
			t2.setText(t);
			String href2 = resolveLinkTarget(bible, t2, context);
			result.addResult(t2);
			if (first) {
				String linkText = label + href + text2;
				if (k == count -1) {
					linkText += verses;
				}
				text = wrapInLink(href2, linkText, defLevel);
				first = false;
			} else {
				if (k == count -1) {
					text2 += verses;
				}
				text += listSeparator + " " + wrapInLink(href2, text2, defLevel);
			}
			k++;
		}
		return text;
	}

	private void appendPopupFootnotes(List<Footnote> notes, String tag,
			Bible bible, Term page, StringBuilder sb) {
		String baseName = "";
		int noteNo = 0;
		for (Footnote footnote : notes) {
			// Ids restart at 0 for each list, so footnotes are "f0", "f1" and so on, and endnotes
			// are "e0", "e1".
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
		String bookName = link.getBookName();
		String pageNo = link.getPageNumber();
		String text = "";

		StringBuilder sb = new StringBuilder();
		sb.setLength(0);
		flushFootnotes(context);

		Book book = bible.findPage(bookName);
		Term section = (book != null) ? book.findPage(pageNo) : null;
		LineList lines = new LineList();

		// If the book or page is not found, the body holds only the reference.
		if (section != null) {
			int r1 = 0, r2 = 0;
			// For a range, the first page is rendered from the start verse, then following pages
			// up to the page whose number is link.getEndIndex(). That last page ends at
			// link.getEnd(), and the pages in between are rendered whole. At most getLevelCount()
			// - 1 further pages are read.
			if (link.isRange()) {
				r2 = StringUtils.parseNumber(section.getText());
				renderRange(section, lines, link.getStart(), r2);
				boolean finished = false;
				int count = 1;
				Term sect = section;
				while (!finished && count < getLevelCount()) {
					Term next = book.getNextPage(sect);
					if (next == null) {
						// no further page in this book
						break;
					}
					if (next.getNumber() == link.getEndIndex()) {
						renderRange(next, lines, 0, link.getEnd());
						finished = true;
					} else {
						renderRange(next, lines, 0, 0);
					}
					count++;
					sect = next;
				}
			} else {
				r1 = link.getStart();
				r2 = link.getEnd();
				// An end of zero or less means a single verse.
				if (r2 <= 0) {
					r2 = r1;
				}
				renderRange(section, lines, r1, r2);
			}
			trimTrailingSections(lines);
		}

		String styleClass = "scrpopup";
		sb.append("<body class=\"").append(styleClass).append("\">");

		if (isNoteMode()) {
			int n = context.getLinks().idOf(link);
			addLine(iconDiv("icon-launch " + floatClass()));
			text = "<img src=\"" + launchIconName() + "\" />";
			addLine("<a href=\"L-" + n +  "\">"
				+ text + "</a>");
			addLine(closeTag());
		}

		text = bibleReader.formatReference(bible, link);
		sb.append(wrapTag("ref", styledSpan("ref", text)));

		setAudioPhraseEndChars(bible, book);
		if (!lines.isEmpty()) {
			appendContent(lines, bible, book, section, sb, context);
		}

		sb.append("</body>");
		return sb.toString();
	}

	private String resolveLinkTarget(Bible bible, LinkTarget link,
			LinkIndex context) {
		switch (format) {
		case APP:
			// In APP format, links are numbered ids such as "R-5". An empty result makes
			// wrapInLink return plain text.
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
			return buildPageFileName(bible, link);
		default:
			break;
		}
		return "";
	}

	private void appendDynamicFootnotes(Bible bible, Term page,
			StringBuilder sb) {
		sb.append(Html.NEWLINE);
		sb.append("<div>&#160;</div>");
		sb.append(Html.NEWLINE);
		List<Footnote> notes = page.getNotes().getFootnotes();
		String tag = "f";
		appendPopupFootnotes(notes, tag, bible, page, sb);
		// Footnotes are always written. Endnotes are written only when present.
		if (page.getNotes().hasEndnotes()) {
			tag = "e";
			notes = page.getNotes().getEndnotes();
			appendPopupFootnotes(notes, tag, bible, page, sb);
		}
	}

	private String pageType(Book book) {
		// HTML output is always "browser", whatever the layout mode.
		String pageType = (format == OutputFormat.HTML) ? "browser" :
			(contentProvider.getLayoutMode() == LayoutMode.VERSE_BY_VERSE)
			? "verse-by-verse" : Book.isPictureStoryBook(book) ? "story" : "single";
		return pageType;
	}

	private String wrapLink(String url, String text) {
		return wrapInLink(url, text, null);
	}

	private String linkReferencesInRange(String line, LinkIndex context,
			SearchState result, Bible bible, String defLevel,
			String sutSuffix, String href, String label, String verses,
			String label2, int count, String verses2) {
		
		String text = "";
		boolean first = true;
		int k = 0;
		int size = 0;
				
		Matcher m = secondaryPageRangePattern().matcher(verses2);

		while (m.find())
		    size++;

		m.reset();
		while (m.find()) {
			String sub = m.group(1);
			String t = m.group(2);
			boolean rtl = hasRtlMark(line);
			sub = (t != null) ? (rtl ? sub + "\u200F" + verseRangeDash + t :
				sub + verseRangeDash + t) : sub;
			LinkTarget link = new LinkTarget(sutSuffix, count, sub);
			String url = resolveLinkTarget(bible, link, context);
			result.addResult(link);

			if (first) {
				String linkText = (href + label2).trim();
				// With a blank label2, the verse part follows after a space. Otherwise it is
				// joined with lastText, as in "3" + ":" + "16-18".
				if (StringUtils.hasText(sub)) {
					if (hasRtlMark(line)) {
						linkText += "\u200F";
					}

					if (StringUtils.isBlank(label2)) {
						linkText = (linkText + " " + sub).trim();
					} else {
						linkText += lastText + sub;
					}
				}
				linkText = label + linkText;
				if (k == size -1) {
					linkText += verses;
				}
				text = wrapInLink(url, linkText, defLevel);
				first = false;
			} else {
				if (k == size -1) {
					sub += verses;
				}
				text += listSeparator + " " + wrapInLink(url, sub, defLevel);
			}
			k++;
		}
		return text;
	}

	private void writeContents() {
		Bible bible = this.bibleReader.getFirstBook();
		beginDocument(bible);
	}

	/**
	 * The result is one-based. For example, a book at index 0 gives 1. A bookId missing from the
	 * file index gives 0.
	 */
	private int findFileIndex(Bible bible, String bookId) {
		int index;
		if (bible.hasFileIndex()) {
			index = bible.getFileIndex().indexOf(bookId);
			if (index < 0) {
				return 0;
			}
		} else {
			index = bible.indexOfBook(bookId);
		}
		index++;
		return index;
	}

	/**
	 * A non-empty label replaces the text. Without a url, no link or span is added.
	 */
	private String wrapInLink(String url, String text, String label) {
		if (StringUtils.hasText(label)) {
			text = label;
		}
		return StringUtils.hasText(url)
			? styledSpan("reflink", "<a href=\"" + url + "\">" + text + "</a>") : text;
	}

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

	private String replaceEqualsSign(String text) {
		return text.replace("=", "-");
	}

	private void writeHead(Bible bible, Book book, Term page) {
		addLine("<head>");
		appendMetaTags();
		switch (format) {
		case APP:
			appendAppHead();
			break;
		case HTML: {
			addLine("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">");
			if (isPwaEnabled()) {
				addLine("<meta name=\"theme-color\" content=\""
					+ bibleReader.getConfig().getValue("ui.pwa", "theme-color") + "\">");
			}
			String title;
			if (book != null) {
				title = book.getName();
			} else {
				title = "";
			}
			// An introduction page is titled "i". With no book, the title is empty.
			addLine("<title>" + (page != null
				? title + " " + (page.isIntroduction() ? "i" : page.getNumberLabel())
				: title) + "</title>");
			addLine("");
			writeHeadLinks(output());
			if (isPwaEnabled()) {
				writePwaLinks(output());
			}
			break;
		}
		default:
			break;
		}
		if (usesInlineStyles()) {
			writeInlineStyles(bible, book);
		} else {
			addLine("<link rel=\"stylesheet\" type=\"text/css\" href=\"" + cssFileName + "\" />");
		}
		if (shouldWriteScripts()) {
			writeScripts(output(), bible, book, page);
		}
		addLine("</head>");
		addLine("");
	}

	private ChapterNumberFormat chapterNumberFormat(Book book) {
		ChapterNumberFormat numberFormat = contentProvider.getChapterNumberFormat();
		if (book != null) {
			String value = book.getProperties().getProperty("chapter-number-format");
			// A non-empty book property overrides the app setting.
			if (StringUtils.hasText(value)) {
				numberFormat = ChapterNumberFormat.parse(value);
			}
		}
		return numberFormat;
	}

	private Pattern getReferencePattern(Bible bible) {
		// The pattern is built from the first bible passed in. Later calls reuse it whatever bible
		// is given.
		if (referencePattern == null) {
			referencePattern = buildReferencePattern("(?:[123] )?[\\w\\p{L}][\\w\\p{L}\\p{M}\\s"
				+ bibleReader.getBookNameChars(bible).replace("-", "\\-") + "]*", bible);
		}
		return referencePattern;
	}

	private void appendFirstPage(Bible bible, Book book, StringBuilder sb) {
		Term page = book.getFirstPage();
		appendContent(page.getLines(), bible, book, page, sb, page.getNotes());
	}

	private String footnoteCaller(String caller) {
		return formatFootnoteCaller(caller, footnoteMode, footnoteSymbol);
	}

	private Pattern buildReferencePattern(String bookPattern, Bible bible) {
		String delimiter;
		// Without a delimiter, the empty group keeps the capture group numbers the same.
		if (StringUtils.hasText(referenceDelimiter)) {
			delimiter = "(" + referenceDelimiter + ")?";
		} else {
			delimiter = "()";
		}
		// The chapter separator is the value of lastText, with "." escaped. For example, with ":"
		// and "-", chapterRange matches "3:16-4:2".
		boolean dotSeparator = lastText.equals(".");
		String listSep = "\\.";
		String chapterSep;
		if (dotSeparator) {
			chapterSep = "\\.";
		} else {
			chapterSep = lastText;
		}
		if (!listSeparator.equals(".")) {
			listSep = listSeparator;
		}
		String dash = this.rangeDash;
		// chapter:verse - chapter:verse
		String chapterRange = "(\\d{1,3})" + chapterSep + "(\\d{1,3})(["
			+ (dash.equals("-") ? dash + "\\u2011" : dash) + "])(\\d{1,3})" + chapterSep
			+ "(\\d{1,3})";
		String dashes = this.rangeDash;
		if (!dashes.equals(verseRangeDash)) {
			dashes = dashes + (verseRangeDash.equals("-") ? "\\-" : verseRangeDash);
		}
		if (this.rangeDash.equals("-") || verseRangeDash.equals("-")) {
			dashes = dashes + "\\u2011";
		}
		// This keeps a verse number from being read out of a following chapter:verse.
		String noChapter = "(?!\\d*" + chapterSep + "\\d)";
		String verses = "\\d{1,3}" + noChapter + "(?:[\\u200f]?[" + dashes + "]\\d{1,3})?";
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
	 * while the current item's key equals pageNo.
	 */
	private String insertLineBreaks(String html, String pageNo,
			AudioTrack list, String refId, Annotation annot) {
		int length = html.length();
		StringBuilder sb2 = new StringBuilder(length);
		boolean closeSpan = false;

		// The search starts at the index found by the previous call, and the result is stored so
		// the next call resumes from it.
		int r = list.findIndex(pageNo, currentPageLabel(), lastIndex);
		lastIndex = r;

		AudioItem item = list.getItem(r);
		String text, text2 = "";
		int k = 0;
		boolean open = false;
		boolean ignore;

		for (int i = 0; i < length; i++) {
			char c = html.charAt(i);
			sb2.append(c);
			if (item == null) {
				ignore = false;
			} else if (item.getKey().equals(pageNo)) {
				ignore = true;
			} else {
				ignore = false;
			}

			// A '<' followed by a letter or '/' starts a tag. If the tag matches, closeSpan stays
			// set until '>', so no split happens inside it. The last open span tag is kept in
			// text2 so it can be closed and reopened around a split.
			if (c == '<' && !closeSpan) {
				if (i < length - 1) {
					char x = html.charAt(i + 1);
					if (Character.isLetter(x) || x == '/') {
						String tag = TagScanner.tagAt(html, i);
						closeSpan = matchesPattern(tag);
						if (closeSpan) {
							// remember the span that is open at this point
							if (tag.startsWith("<span")) {
								text2 = tag;
							} else if (tag.startsWith("</span>")) {
								text2 = "";
							}
						}
					}
				}
			} else if (c == '>' && closeSpan) {
				closeSpan = false;
			} else if (!closeSpan && i == 0) {
				if (SpanChecks.isBalancedAt(html, 0, leadingChars, baseUrl)) {
					k++;
					open = true;
				}
			} else if (!closeSpan && (i > 0) && (i < length - 4) && (ignore)) {
				boolean special = false;
				if (item.isRequired()) {
					special = isSpecialChar(c, refId);
				}
				if (special) {
					// A character listed in baseUrl between digits, such as "3,4" or "3, 4", is
					// not a split point.
					if (baseUrl.indexOf(c) >= 0) {
						if (Character.isDigit(html.charAt(i - 1))) {
							char c2 = html.charAt(i + 1);
							char x = html.charAt(i + 2);
							if (Character.isDigit(c2) || (c2 == ' ' && Character.isDigit(x))) {
								special = false;
							}
						}
					}
				}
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
							String refId2 = sb2.subSequence(index, index2).toString();
							if (refId2.equals("&nbsp;") || refId2.equals("&lt;") ||
								refId2.equals("&gt;")) {
								special = false;
							}
						}
					}
				}

				boolean split = special;
				if (special) {
					k = 0;
				}

				// For open items, k counts the balanced positions. A change from balanced to
				// unbalanced splits only when k equals item.getCount() - 1.
				if (!special) {
					if (item.isOpen()) {
						if (SpanChecks.isBalancedAt(html, i + 1, leadingChars, baseUrl)) {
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
					// The space is taken out of this segment and read again, so it ends up after
					// the closing div.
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
								// 7 is the length of "</span>". The branch at 604 skips 8 because
								// it also drops the space before the tag.
								i += 7;
	  							text2 = "";
							} else if (d == ' ' && e == '<') {
								sb2.append("</span>");
								i += 8;
	  							text2 = "";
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
					// Footnote spans that follow directly stay in the segment they belong to.
					while (text.startsWith("<span class=\"footnote\">")
							&& text.indexOf("</span>") > 0) {
						int index = text.indexOf("</span>") + 7;
						String xx = text.substring(0, index);
						sb2.append(xx);
						i += xx.length();
						text = html.substring(i + 1);
					}

					// With fewer than 4 characters left, the rest is appended here and the loop
					// ends.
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
						// The span that is open is closed before the div and reopened inside the
						// new div, so the tags stay nested.
						if (StringUtils.hasText(text2)) {
							sb2.append("</span>");
						}
						sb2.append("</div>");
						sb2.append(text);
						// A split at a special character gets a fresh id, and the audio index is
						// searched for it. Other splits use the current item's label and move to
						// the next item.
						if (special) {
							String id = nextUniqueId();
							String label = AudioItem.makeLabel(pageNo, id);
							r = list.findIndex(pageNo, id, r);
							openDivWithId(sb2, label, annot);
						} else {
							String label = item.getLabel();
							r++;
							openDivWithId(sb2, label, annot);
						}
						if (StringUtils.hasText(text2)) {
							sb2.append(text2);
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
		addLine(sb, "");
		
		boolean audio = (sectionOrNull != null && sectionOrNull.getNotes() != null
				&& sectionOrNull.getNotes().getAudio() != null) 
				? sectionOrNull.getNotes().getAudio().isEnabled() : false;
		
		// The HLS script loads when image options are enabled or the page has audio enabled.
		if ((imageOptions != null && imageOptions.isEnabled()) || audio ) {
			addLine(sb, hlsScript);
		}
		addLine(sb, "<script type=\"text/javascript\">");
		addLine(sb, "");
		
		switch (format) {
		case APP:
			appendSupplement(sb);
			break;
		case HTML:
			// Audio and footnote scripts need both a book and a page.
			if (bookOrNull != null && sectionOrNull != null) {
				writeAudioTimings(sb, bookOrNull, sectionOrNull);
				addLine(sb, "$(document).ready(function() {");
				writeAudioControls(sb, bookOrNull);
				writeFootnoteSections(sb, bible, sectionOrNull.getNotes());
				addLine(sb, "});");
				int chapter = findFileIndex(bible, bookOrNull.getBookId());
				appendChapterScript(sb, bible, bookOrNull, chapter, bible.getRemarks().getValue());
			}
			break;
		default:
			break;
		}
		addLine(sb, "");
		addLine(sb, "</script>");
	}
}
