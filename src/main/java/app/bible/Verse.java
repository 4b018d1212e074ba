/*
 * Models one content item of a page. The getters pick which stored string to expose: getValue
 * gives the parameter for "v" and "c" items and the text otherwise. isStart, isEnd, isSearchable
 * and isBreak classify an item by its marker and by whether its text is blank.
 */
package app.bible;

/**
 * One content item of a page: a marker such as "v", "p" or "s1", its parameter (a verse
 * number) and its text.
 */
public class Verse {

	private final String marker;
	private final String value;
	private final String text;

	public Verse(String marker, String value, String text) {
		this.marker = marker;
		this.value = value;
		this.text = text;
	}

	/**
	 * Makes a copy that shares the same three strings; they are immutable, so the copy and the
	 * original never affect each other.
	 */
	public Verse(Verse other) {
		this(other.marker, other.value, other.text);
	}

	public String getMarker() {
		return marker;
	}

	/**
	 * The verse number of a "v" item, the chapter number of a "c" item, or else the item's text.
	 */
	public String getValue() {
		// For "v" with parameter "3" and text "In the beginning" this gives "3"; for "p" with the
		// same fields it gives the text.
		return (marker.equals("v") || marker.equals("c")) ? value : text;
	}

	/**
	 * The marker's parameter as written: the number of a "v" item, empty for most others.
	 */
	public String getParameter() {
		return value;
	}

	public String getText() {
		return text;
	}

	public boolean hasVerseNumber() {
		return marker.equals("v");
	}

	/**
	 * A line of text, as a verse or a paragraph holds it.
	 */
	public boolean isStart() {
		// An end marker such as "esbe*" with text is searchable but is not a start.
		return isSearchable() && !isEnd();
	}

	/**
	 * An item that closes a block, such as "esbe*".
	 */
	public boolean isEnd() {
		return marker.endsWith("*");
	}

	/**
	 * An item with text to search.
	 */
	public boolean isSearchable() {
		// Trims first, so text of only spaces counts as having nothing to search, the same as
		// null.
		return text != null && !text.trim().isEmpty();
	}

	/**
	 * A line break between paragraphs, such as "b".
	 */
	public boolean isBreak() {
		return marker.equals("b");
	}
}
