package app.bible;

import app.annotations.Annotation;
import app.annotations.AnnotationList;
import app.annotations.AnnotationType;
import app.caption.BookOptions;
import app.style.ContentKind;
import app.search.NamedValue;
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

	private final int id;
	private final int number;
	private String label = "";
	private String text = "";
	private String caption = "";
	private String altCaption = "";
	private String cachedText = null;
	private Audio section = null;
	private final LineList items = new LineList();
	private final LinkIndex linkIndex = new LinkIndex();
	private final AnnotationList annotations = new AnnotationList();
	private final BookOptions settings = new BookOptions();

	public Term(int id, int number) {
		this.id = id;
		this.number = number;
	}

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
	public boolean isFirst() {
		return number == 0;
	}

	public boolean isNumbered() {
		return number > 0;
	}

	public boolean isTitle() {
		return hasMarker("mt") || hasMarker("mt1");
	}

	public boolean isSubtitle() {
		return hasMarker("mt2");
	}

	/**
	 * A page with an audio section.
	 */
	public boolean isMarked() {
		return section != null;
	}

	/**
	 * A page with audio and no text of its own.
	 */
	public boolean isAudio() {
		return isMarked() && items.isEmpty() && StringUtils.isEmpty(text);
	}

	public boolean isFlagged() {
		return (section != null) && section.isFlagged();
	}

	public LineList getItems() {
		return items;
	}

	public LineList getRefs() {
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
		int number = 0;
		for (Verse item : items) {
			StyleParser style = styles.parse(item.getMarker());
			if ((style != null) && style.getKinds().contains(ContentKind.VERSE_NUMBER)) {
				number = StringUtils.parseRangeStart(item.getValue());
			}
			if (((start == 0) || (number >= start)) && ((end == 0) || (number <= end))) {
				out.add(item);
			}
		}
	}

	/**
	 * A page whose text is an HTML document, rendered from that text.
	 */
	public boolean isHtml() {
		return StringUtils.hasText(text) && HtmlProcessor.isHtml(text);
	}

	public LinkIndex getLinkIndex() {
		return linkIndex;
	}

	public AnnotationList getAnnotations() {
		return annotations;
	}

	/**
	 * Adds a note with the text on the element to the page.
	 */
	public Annotation createAnnotation(LinkTarget target, NamedValue element, String text, Date date) {
		Annotation note = new Annotation(UUID.randomUUID().toString(), AnnotationType.NOTE, element.getName(), target);
		note.setText(text);
		note.setDate(date);
		annotations.add(note);
		return note;
	}

	/**
	 * The page's own options.
	 */
	public BookOptions getSettings() {
		return settings;
	}

	public void addItem(Verse item) {
		items.add(item);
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
}
