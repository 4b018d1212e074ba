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

	public String getMarker() {
		return marker;
	}

	/**
	 * The verse number of a "v" item, or else the item's text.
	 */
	public String getValue() {
		return marker.equals("v") ? value : text;
	}

	public String getText() {
		return text;
	}

	/**
	 * A line break between paragraphs, such as "b".
	 */
	public boolean isBreak() {
		return marker.equals("b");
	}
}
