/*
 * Models one page of a book: its content items or raw text, captions, audio section with timings,
 * link numbering, annotations and per-page options. Items are kept in page order and scanned
 * linearly. Some verse queries look for the "v" marker; the styled variants ask the ElementTypeMap
 * which markers are verse numbers. The rendered page is cached in cachedText, which addItem,
 * setText and refresh drop so that the next rendering rebuilds it. Every audio query first checks
 * that a section exists, and gives false or "" when it does not.
 */
package app.bible;

import app.annotations.Annotation;
import app.annotations.AnnotationList;
import app.annotations.AnnotationType;
import app.caption.BookOptions;
import app.caption.ColorSettings;
import app.style.ContentKind;
import app.search.NamedValue;
import app.search.SortedNameList;
import app.style.ElementTypeMap;
import app.style.StyleParser;
import app.util.StringUtils;

import java.util.Date;
import java.util.UUID;

/**
 * One page of a book: a chapter, or with number 0 the introduction. It holds the page's content
 * items, its text and captions, and its audio section.
 */
public class Term {

	/**
	 * id and number never change after construction.
	 */
	private final int id;
	private final int number;
	private String label = "";
	private String text = "";
	private String caption = "";
	private String altCaption = "";
	/**
	 * null means there is no rendered copy and the page must be rendered again.
	 */
	private String cachedText = null;
	/**
	 * null when the page has no audio; every use of it checks that first.
	 */
	private Audio section = null;
	private final LineList items = new LineList();
	private final LinkIndex linkIndex = new LinkIndex();
	private final AnnotationList annotations = new AnnotationList();
	private final BookOptions settings = new BookOptions();
	private ColorSettings imageSettings = null;

	public Term(int id, int number) {
		this.id = id;
		this.number = number;
	}

	/**
	 * Compares each item's marker exactly, including case.
	 */
	private boolean hasMarker(String marker) {
		for (Verse item : items) {
			if (item.getMarker().equals(marker)) {
				return true;
			}
		}
		return false;
	}

	public int getId() {
		return id;
	}

	public int getNumber() {
		return number;
	}

	/**
	 * The introduction is page 0.
	 */
	public boolean isIntroduction() {
		return number == 0;
	}

	/**
	 * Only pages above 0 count as numbered, so the introduction never does.
	 */
	public boolean isNumbered() {
		return number > 0;
	}

	public boolean isTitle() {
		// Either form of the main title marker counts; "mt2" is a subtitle and is tested on its
		// own.
		return hasMarker("mt") || hasMarker("mt1");
	}

	public boolean isSubtitle() {
		return hasMarker("mt2");
	}

	/**
	 * A page with an audio section.
	 */
	public boolean hasAudio() {
		return section != null;
	}

	/**
	 * A page with audio and no text of its own.
	 */
	public boolean isAudio() {
		// The item list and the raw text must both be empty, since a page may hold its text either
		// way.
		return hasAudio() && items.isEmpty() && StringUtils.isEmpty(text);
	}

	/**
	 * A page with neither text nor audio.
	 */
	public boolean isEmpty() {
		return !hasAudio() && items.isEmpty() && StringUtils.isEmpty(text);
	}

	/**
	 * A page whose audio has timings, so its text can follow the audio.
	 */
	public boolean hasTiming() {
		return hasAudio() && section.hasTimings();
	}

	/**
	 * The same test as isBibleText: an item with the "v" marker.
	 */
	public boolean hasVerses() {
		for (Verse item : items) {
			if ("v".equals(item.getMarker())) {
				return true;
			}
		}
		return false;
	}

	public String getNumberString() {
		return Integer.toString(number);
	}

	public boolean isFlagged() {
		// A page without audio is never flagged.
		return (section != null) && section.isFlagged();
	}

	public LineList getItems() {
		return items;
	}

	/**
	 * True when the page holds verses.
	 */
	public boolean isBibleText() {
		for (Verse item : items) {
			if (item.getMarker().equals("v")) {
				return true;
			}
		}
		return false;
	}

	public boolean hasVerse(int verse) {
		for (Verse item : items) {
			// True when the verse lies between an item's range start and range end; for example, 4
			// is held by "3-5".
			if (item.getMarker().equals("v") && (StringUtils.parseRangeStart(item.getValue()) <= verse)
					&& (verse <= StringUtils.parseRangeEnd(item.getValue()))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Adds the items of the verses from start to end to out; items before the first verse count as
	 * verse 0. A start or end of 0 leaves that side open, so (0, 0) gives the whole page.
	 */
	public void collectLines(LineList out, ElementTypeMap styles, int start, int end) {
		// number carries the last verse number seen. Items after a verse number, such as
		// paragraphs and text, count as part of that verse until the next verse number.
		int number = 0;
		for (Verse item : items) {
			StyleParser style = styles.parse(item.getMarker());
			// Verse numbers are recognised by their style kind rather than the "v" marker, so any
			// marker styled as a verse number starts a new verse. The number is updated before the
			// range test, so a verse's own item falls into that verse.
			if ((style != null) && style.getKinds().contains(ContentKind.VERSE_NUMBER)) {
				number = StringUtils.parseRangeStart(item.getValue());
			}
			// For example, take items p, v 1, text, v 2, text, v 3 with start 2 and end 2. The
			// result is v 2 and the text after it. The leading p has number 0 and passes only when
			// start is 0.
			if (((start == 0) || (number >= start)) && ((end == 0) || (number <= end))) {
				out.add(item);
			}
		}
	}

	/**
	 * A page whose text is an HTML document, rendered from that text.
	 */
	public boolean isHtml() {
		// The text check comes first, so HtmlProcessor.isHtml is never given empty text.
		return StringUtils.hasText(text) && HtmlProcessor.isHtml(text);
	}

	public LinkIndex getLinkIndex() {
		return linkIndex;
	}

	public AnnotationList getAnnotations() {
		return annotations;
	}

	private Annotation addAnnotation(AnnotationType type, LinkTarget target, NamedValue element, String text, Date date) {
		// Each annotation gets a random UUID as its id, so two calls on the same element make two
		// separate annotations.
		Annotation annotation = new Annotation(UUID.randomUUID().toString(), type, element.getName(), target);
		annotation.setText(text);
		annotation.setDate(date);
		annotations.add(annotation);
		return annotation;
	}

	/**
	 * Adds a note with the text on the element to the page.
	 */
	public Annotation createAnnotation(LinkTarget target, NamedValue element, String text, Date date) {
		return addAnnotation(AnnotationType.NOTE, target, element, text, date);
	}

	/**
	 * Bookmarks the element of the page.
	 */
	public Annotation addBookmark(NamedValue element, String text, Date date) {
		// A bookmark is stored with a null target.
		return addAnnotation(AnnotationType.BOOKMARK, null, element, text, date);
	}

	/**
	 * Highlights the selected elements with the pen (0 to 9), the highlight's colour.
	 */
	public AnnotationList addHighlights(SortedNameList selection, int pen, Date date) {
		// Highlights get no text and a null target. They are gathered in their own list first, so
		// the caller gets back only the ones just added.
		AnnotationList added = new AnnotationList();
		for (NamedValue element : selection) {
			Annotation highlight = new Annotation(UUID.randomUUID().toString(), AnnotationType.HIGHLIGHT, element.getName(), null);
			highlight.setColor(pen);
			highlight.setDate(date);
			added.add(highlight);
		}
		annotations.addAll(added);
		return added;
	}

	/**
	 * Removes the highlights of the selected elements; returns them.
	 */
	public AnnotationList removeHighlights(SortedNameList selection) {
		AnnotationList removed = new AnnotationList();
		for (NamedValue element : selection) {
			// For each element's name, asks the page's list to remove its HIGHLIGHT annotations,
			// and collects what comes back.
			removed.addAll(annotations.remove(AnnotationType.HIGHLIGHT, element.getName()));
		}
		return removed;
	}

	/**
	 * The id of the element of the page that holds the verse: the verse itself, or the range of
	 * verses it is part of ("4" is in "3-5").
	 */
	public String localizeVerseId(String verse) {
		int number = StringUtils.parseRangeStart(verse);
		for (Verse item : items) {
			// An item equal to the verse itself is skipped, so only another item containing it can
			// take its place. For example, "4" with an item "3-5" gives "3-5"; with only an item
			// "4" it comes back as "4".
			if (item.getMarker().equals("v") && !item.getValue().equals(verse) && (StringUtils.parseRangeStart(item.getValue()) <= number)
					&& (number <= StringUtils.parseRangeEnd(item.getValue()))) {
				return item.getValue();
			}
		}
		return verse;
	}

	/**
	 * The caption of the page, or else its number.
	 */
	public String getTitle() {
		// An empty caption falls back to the number, so page 3 is titled "3".
		return StringUtils.hasText(caption) ? caption : Integer.toString(number);
	}

	/**
	 * How the page's picture pans and zooms; null when it does not move.
	 */
	public ColorSettings getImageSettings() {
		return imageSettings;
	}

	public boolean hasImageSettings() {
		return imageSettings != null;
	}

	public void setImageSettings(ColorSettings imageSettings) {
		this.imageSettings = imageSettings;
	}

	/**
	 * The page's own options.
	 */
	public BookOptions getSettings() {
		return settings;
	}

	public void addItem(Verse item) {
		items.add(item);
		// The cached rendering is dropped so the new item shows at the next rendering.
		cachedText = null;
	}

	public String getLabel() {
		return label;
	}

	/**
	 * In a picture story, the label is the page's image.
	 */
	public boolean hasLabel() {
		return StringUtils.hasText(label);
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
		cachedText = null;
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public String getAltCaption() {
		return altCaption;
	}

	public void setAltCaption(String altCaption) {
		this.altCaption = altCaption;
	}

	public Audio getSection() {
		return section;
	}

	public void setSection(Audio section) {
		this.section = section;
	}

	/**
	 * The page as last rendered; null when it must be rendered again.
	 */
	public String getCachedText() {
		return cachedText;
	}

	public void setCachedText(String cachedText) {
		this.cachedText = cachedText;
	}

	/**
	 * Drops the rendered page, so that changed settings show at the next rendering.
	 */
	public void refresh() {
		cachedText = null;
	}

	/**
	 * The first verse of the page, such as "1" or "1-2"; "" when it has none.
	 */
	public String getFirstVerse() {
		for (Verse item : items) {
			// Tests the "v" marker itself, not the styles.
			if ("v".equals(item.getMarker())) {
				return item.getValue();
			}
		}
		return "";
	}

	/**
	 * The last verse of the page, its verse numbers told by their styles; "" when it has none.
	 */
	public String getLastVerse(ElementTypeMap styles) {
		String last = "";
		for (Verse item : items) {
			StyleParser style = styles.parse(item.getMarker());
			// Each match overwrites the last one, so the final verse-number item wins.
			if ((style != null) && style.getKinds().contains(ContentKind.VERSE_NUMBER)) {
				last = item.getValue();
			}
		}
		return last;
	}

	/**
	 * The verse of the page that holds the verse or phrase ("4" and "4b" are in "3-5"), its verse
	 * numbers told by their styles; "" when the page has no such verse.
	 */
	public String resolveVerse(String verse, ElementTypeMap styles) {
		int number = StringUtils.parseRangeStart(verse);
		for (Verse item : items) {
			StyleParser style = styles.parse(item.getMarker());
			// Only the start of the verse asked for is compared, so "4-6" is found in "3-5"
			// because 4 lies inside it.
			if ((style != null) && style.getKinds().contains(ContentKind.VERSE_NUMBER)
					&& (StringUtils.parseRangeStart(item.getValue()) <= number) && (number <= StringUtils.parseRangeEnd(item.getValue()))) {
				return item.getValue();
			}
		}
		return "";
	}

	/**
	 * The id of the first timing of the verse in the page's audio: the verse itself or its first
	 * phrase ("3" or "3a"); "" when the audio has no timing for it.
	 */
	public String getTimingId(String verse) {
		if (hasAudio()) {
			// Timings are keyed by the bare verse number, so a range "3-5" looks up key "3".
			String key = Integer.toString(StringUtils.parseRangeStart(verse));
			for (AudioItem item : section.getTimings()) {
				if (item.getKey().equals(key)) {
					return item.getId();
				}
			}
		}
		return "";
	}

	/**
	 * A page whose audio has a file that plays here or can be fetched.
	 */
	public boolean isAvailable() {
		// Without a section this is false; with one, the section's own availability or download
		// check decides.
		return hasAudio() && (section.isAvailable() || section.canDownload());
	}

	/**
	 * A video of the page's text on a picture is made with the page's audio, so only a page with
	 * audio allows one.
	 */
	public boolean allowsVideo() {
		return hasAudio();
	}

	/**
	 * The page's annotations are not read yet: its list is empty.
	 */
	public boolean needsAnnotations() {
		// An empty list counts as not yet read, so a page whose annotations were all removed also
		// reports true.
		return annotations.isEmpty();
	}

	/**
	 * A numbered page shows its number unless its own options turn chapter numbers off.
	 */
	public boolean showsNumber() {
		// Reads the page option "show-chapter-numbers", with true passed to toBoolean as the
		// fallback.
		return isNumbered() && StringUtils.toBoolean(settings.getString("show-chapter-numbers"), true);
	}

	/**
	 * The id of the first phrase of a verse in the page's audio timings ("3a"); "" when the audio
	 * has no timings by phrase.
	 */
	public String getPhrase() {
		if (hasAudio()) {
			for (AudioItem item : section.getTimings()) {
				// Returns the first phrase-level timing in file order.
				if (item.getLevel() == MarkerLevel.PHRASE_LEVEL) {
					return item.getId();
				}
			}
		}
		return "";
	}

	/**
	 * The page's audio timings go by phrase, so a selection of phrases can be repeated.
	 */
	public boolean hasPhrases() {
		// True exactly when getPhrase found a phrase-level timing.
		return StringUtils.isNotEmpty(getPhrase());
	}

	/**
	 * The id of the timing of the selected verse or phrase: its own timing when the audio has one,
	 * else the first timing of the page's verse that holds it, its verse numbers told by their
	 * styles; "" when the audio has none.
	 */
	public String findTimingId(String text, ElementTypeMap styles) {
		// A text that is itself a timing id is returned unchanged. Otherwise it is mapped to the
		// page's verse that holds it, and that verse's first timing is returned. For example, "4"
		// with a verse item "3-5" and timings "3a" and "3b" gives "3a".
		if (hasAudio() && (section.getTimings().findItem(text) != null)) {
			return text;
		}
		return getTimingId(resolveVerse(text, styles));
	}
}
