package app.render;

import app.annotation.Annotation;
import app.annotation.HookPoint;
import app.bible.AppDefinition;
import app.bible.Bible;
import app.bible.Book;
import app.bible.Footer;
import app.bible.LinkIndex;
import app.bible.LinkTarget;
import app.bible.Locator;
import app.bible.Term;
import app.bible.Verse;
import app.bible.VerseRange;
import app.caption.AnnotationGroup;
import app.caption.AnnotationList;
import app.caption.SourceEntry;
import app.html.Html;
import app.settings.AppSettings;
import app.settings.NoteMode;
import app.style.ContentKind;
import app.style.StyleParser;
import app.style.TagAttributes;
import app.text.TextUtils;
import app.util.StringUtils;
import java.util.EnumSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HtmlRenderer extends BaseExporter {

	private AppDefinition appDefinition;
	private AnnotationList annotationGroups;
	private boolean inlineCss;
	private final String baseUrl;
	private String localeName;

	private boolean collapsed;
	private boolean endnotesEnabled;
	private NoteMode endnoteMode;
	private LinkIndex context;
	private AppSettings contentProvider;
	private String audioPhraseEndChars;
	private int audioStartTime;
	private String currentLabel;
	private String currentStyle;
	private boolean started = false;
	private boolean enabled = true;
	private Pattern footnotePattern = null;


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
		// Besides the id itself, tries the suffixes 'a' to 'z' (char codes 97 to 122) and stops at
		// the first letter with no element.
		appendLine(out, "function modifyClassOfElements(id, clsName, select) {");
		appendLine(out, "    modifyClassOfElement(id, clsName, select);");
		appendLine(out, "");
		appendLine(out, "    for (var i = 97; i <= 122; i++) {");
		appendLine(out, "        var letter = String.fromCharCode(i);");
		appendLine(out, "        if (!modifyClassOfElement(id + letter, clsName, select)) { break; }");
		appendLine(out, "    }");
		appendLine(out, "}");
		appendLine(out, "");
		// Also walks the continuation pieces id+'+1', id+'+2', ... until one is missing. Returns
		// false only if the base id does not exist. Deselecting removes only the first occurrence
		// of the class name.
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
		// Highlight pens are the classes hlp0 to hlp9, so pen indices above 9 are never removed.
		appendLine(out, "    for (var penIndex = 0; penIndex < 10; penIndex++) {");
		appendLine(out, "        var styleName = 'hlp' + penIndex;");
		appendLine(out, "        modifyClassOfElements(id, styleName, false);");
		appendLine(out, "    }");
		appendLine(out, "}");
		appendLine(out, "");
		// Drops any '+n' piece suffix, then cuts after the first number or number range. For
		// example, "v12-13b+2" becomes "v12-13b" and then "v12-13".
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

	private String resolveText(String key, String fallback) {
		return this.contentProvider.getResources().getString(key, fallback);
	}

	private boolean hasResource(String key) {
		return this.contentProvider.getResources().contains(key);
	}

	/**
	 * Sets the shared link context as a side effect. It stays in place for later rendering calls.
	 */
	private String renderWithContext(String value, String attribute, LinkIndex linkIndex) {
		this.context = linkIndex;
		return renderBlock(value, attribute);
	}

	private void writeVideoScript(StringBuilder out) {
		appendLine(out, "function playOnlineVideo(id, url) {");
		appendLine(out, "    var el = document.getElementById(id);");
		appendLine(out, "    var htmlVideo = \"\";");
		// HLS streams (.m3u8) go through hls.js when supported, otherwise through native HLS
		// playback. Any other URL is embedded as an iframe.
		appendLine(out, "    if (url.includes(\".m3u8\")) {");
		// Date.now() keeps the id of a freshly created video element distinct from earlier ones.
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
		// Returns an empty string when there is no bible or the chosen footer is missing or empty.
		if (bible != null) {
			Footer footer;
			if ((scrBook != null) && scrBook.hasFooter()) {
				footer = scrBook.getFooter();
			}
			else {
				footer = bible.getFooter();
			}
			if ((footer != null) && !footer.isEmpty()) {
				return renderBlock(this.appDefinition.expandText(footer.getContent()), "footer");
			}
		}
		return "";
	}

	private void loadAudioPhraseEndChars(Bible bible, Book scrBook) {
		this.audioPhraseEndChars = TextUtils.unescape(this.appDefinition.getConfigValue(bible, scrBook, "audio-phrase-end-chars"));
	}

	// Replaces ' //' markers with a space
	private String removeSlashMarkers(String s) {
		// " // " is replaced first so its surrounding spaces collapse into one: "a // b" gives "a
		// b". In the other order the result would be "a  b" with two spaces.
		return s.replace(" // ", " ").replace(" //", " ");
	}

	/**
	 * Writes the paragraphs of one verse or verse range inside a div whose class carries vivId. It
	 * reads from verseRef's paragraph index and stores back the index where the range ended, so
	 * repeated calls with the same verseRef walk the chapter forward.
	 */
	private void appendVerses(int vivId, Book scrBook, Term chapter, Locator verseRef, String verseRangeStr, StringBuilder out, LinkIndex linkIndex) {
		String vClass = "verse-by-verse-verse verse-by-verse-" + vivId;
		LinkTarget verseLink = findAnchor(scrBook, chapter, verseRef, verseRangeStr);

		// If both "1" and "2" resolve to verse index 0, nothing is written for verse 1.
		if ((verseLink != null) && (verseRangeStr.equals("1")) && (verseLink.getVerseIndex() == 0)) {
			LinkTarget nextLink = findAnchor(scrBook, chapter, verseRef, "2");
			if ((nextLink != null) && (nextLink.getVerseIndex() == 0)) {
				return;
			}
		}

		Term targetChapter = verseRef.getChapter();
		// When the anchor points into another chapter, that chapter is read instead and the
		// listener is told about the switch.
		if ((verseLink != null) && verseLink.getChapterNumber() != verseRef.getChapter().getNumber()) {
			targetChapter = verseRef.getBook().getChapter(verseLink.getChapterNumber());
			fireListener(verseRef.getBible(), verseRef.getBook(), targetChapter);
		}

		VerseRange targetVerseRange;

		// The anchor's own range replaces the requested string, so the equality test below
		// compares against the resolved range.
		if (verseLink != null) {
			verseRangeStr = verseLink.getVerseRange();
		}

		if (VerseRange.isValid(verseRangeStr)) {
			targetVerseRange = new VerseRange(verseRangeStr);
		}
		else {
			targetVerseRange = null;
		}

		openDiv(out, vClass);

		// Content without verse numbers (an introduction) is only taken while no numbered verse
		// has been seen and reading starts at the top of the chapter.
		boolean firstIsOne = (verseRef.getParagraphIndex() <= 0);
		boolean isStartVerse = false;

		for (int j = verseRef.getParagraphIndex(); j < targetChapter.getVerses().size(); j++) {
			Verse v = targetChapter.getVerses().get(j);
			String tag = v.getStyle();
			EnumSet<ContentKind> kinds = StyleParser.parseKinds(getStyleMap().get(tag));
			boolean isInRange = false;

			// Once inside the range, paragraphs without a verse number continue it.
			if (isStartVerse && (!v.hasVerseNumber())) {
				isInRange = true;
			}
			else if (!isInRange && kinds.contains(ContentKind.VERSE_NUMBER)) {
				String verseNum = v.getVerseNumber();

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
					// A single-number verse only matches if its own range contains the target
					// range; with no valid target it never matches here.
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
				verseRef.setParagraphIndex(j);
				break;
			}
		}

		closeDiv(out);
	}

	private String formatWithStyle(String s) {
		return applyStyle(s, this.endnoteMode, this.localeName);
	}

	/*
	Return true if any block was appended, else return false.
	 */
	private boolean appendAllBlocks(HookPoint hook, StringBuilder out, LinkIndex scrChapter, Bible scrBible, Book scrBook, Term scrChapter2, String scrLangIndex) {
		// Both calls are evaluated before combining. Folding them into a || expression would skip
		// the matched blocks whenever marked items were found.
		boolean a = appendMarkedItems(hook, out, scrChapter, scrBible, scrBook, scrChapter2, scrLangIndex);
		boolean b = appendMatchedBlocks(hook, out, scrChapter, scrBible, scrBook, scrChapter2, scrLangIndex);
		return (a || b);
	}

	private String processLinks(String input, LinkIndex linkIndex, Bible bible, Book scrBook) {
		String ret;

		if (!this.collapsed) {
			ret = renderPlainLinks(input);
		}
		else {
			// In collapsed mode the shown text is the link-href attribute when present, otherwise
			// group 2. The group-2 value is passed on only when a link-href exists.
			Matcher m = linkPattern().matcher(input);
			StringBuffer sb = new StringBuffer(input.length());

			while (m.find()) {
				String gdw = m.group(2);
				String baseRef = m.group(3);
				TagAttributes as = new TagAttributes(baseRef, "link-href");
				String fref = as.getValue("link-href");
				String text = StringUtils.isNotEmpty(fref) ? fref : gdw;

				if (!StringUtils.isNotEmpty(fref)) {
					gdw = null;
				}
				// quoteReplacement stops '$' and '\' in the generated HTML from being read as
				// group references.
				m.appendReplacement(sb, Matcher.quoteReplacement(linkReferences(text, linkIndex, bible, scrBook, gdw)));
			}
			m.appendTail(sb);
			ret = sb.toString();
		}
		return ret;
	}

	private void appendNavigation(StringBuilder out, Book scrBook, Term scrChapter, String sidebarClass) {
		appendNavigationBar(out, scrBook, scrChapter, sidebarClass, getPreviousBookLink(), getPreviousChapterLink(), getNextBookLink(), getNextChapterLink());
	}

	/**
	 * Compiled once on first use and cached. It matches a \f... or \xt marker (optionally ending
	 * in '*') and its text up to the next \f, \xt or the end.
	 */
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

				SourceEntry cssFile = scrBook.getSources().find(cssFilename);

				// Only stylesheets found in the book's sources and always enabled are rewritten.
				// Every other link tag is kept unchanged.
				if ((cssFile != null) && isAlwaysEnabled(cssFilename)) {
					if (isInlineCss()) {
						rep.append("<style>");
						rep.append(Html.NEWLINE);
						// A source without content still yields an empty style element.
						if (cssFile.hasContent()) {
							rep.append(cssFile.getContent());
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

		// Text without \rb or \+rb markers skips the regex entirely.
		if (!input.contains("\\rb") && !input.contains("\\+rb")) {
			src = input;
		}
		else {
			Matcher m = rubyPattern().matcher(input);
			StringBuffer sb = new StringBuffer(input.length());

			while (m.find()) {
				// Without a gloss attribute, the match is replaced by its base text alone, which
				// drops the markers.
				String baseElement = m.group(3) != null ? m.group(3) : "";
				String rep = baseElement;
				String gl;
				String parms = m.group(5);
				TagAttributes tagAttrs = new TagAttributes(parms, "gloss");

				if (tagAttrs.hasValue("gloss")) {
					String val = tagAttrs.getValue("gloss");

					StringBuilder rb = new StringBuilder();
					rb.append("<ruby>");

					// Colon-separated glosses are applied one per character. For example, base
					// "ab" with gloss "x:y" gives a(x) b(y). Extra glosses are ignored, and
					// characters beyond the glosses get none.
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
	public static void appendNavigationBar(StringBuilder out, Book scrBook, Term scrChapter, String sidebarClass, String leftBookMenu, String leftMainMenu, String rightBookMenu, String rightMainMenu) {
		String coordinate = scrBook.getName();

		// Determine whether the book label is a clickable hyperlink
		boolean hasBooks = false;
		if (StringUtils.isNotEmpty(leftBookMenu)) {
			hasBooks = true;
		}
		if (StringUtils.isNotEmpty(rightBookMenu)) {
			hasBooks = true;
		}
		boolean hasChapters = false;
		if (StringUtils.isNotEmpty(leftMainMenu)) {
			hasChapters = true;
		}
		if (StringUtils.isNotEmpty(rightMainMenu)) {
			hasChapters = true;
		}

		out.append("<div class=\"");
		out.append(sidebarClass);
		out.append("\">");
		out.append(Html.NEWLINE);

		if (hasBooks) {
			out.append("  ");
			Html.appendElement(out, "button",
					"<a href='" +
							leftBookMenu +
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
							leftMainMenu +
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
		String bookLabel = "&nbsp;" + "&nbsp;" + coordinate + "&nbsp;" + "&nbsp;";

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
				// Introduction chapters are labelled "i" instead of a chapter label.
				chapterLabel = "&nbsp;" + "&nbsp;" + "i" + "&nbsp;" + "&nbsp;";
			}
			else {
				chapterLabel = "&nbsp;" + "&nbsp;" + scrChapter.getLabel() + "&nbsp;" + "&nbsp;";
			}

			if (hasChapters) {
				out.append("<span id=\"chapter-selector\">");
				// The onclick relies on chapters, hasIntro and baseRef being defined as script
				// variables on the page.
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
							rightMainMenu +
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
							rightBookMenu +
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
						// Annotations at a hook point are assumed to target a LinkTarget; any
						// other target type fails this cast.
						LinkTarget target = (LinkTarget) annotation.getTarget();

						if (isAnnotationVisible(bible, scrBook, chapter, annotation) && matchesAnnotation(hook, range, target)) {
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
}
