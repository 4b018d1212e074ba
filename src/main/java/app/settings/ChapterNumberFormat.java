/*
 * Two chapter number placements, picked from a settings string by parse, where null or any other
 * string gives TOP_OF_PAGE.
 */
package app.settings;

/**
 * Where a chapter's number shows: above the text, or as a large first letter.
 */
public enum ChapterNumberFormat {
	TOP_OF_PAGE,
	DROP_CAP;

	/**
	 * "drop-cap" gives DROP_CAP; anything else gives TOP_OF_PAGE.
	 */
	public static ChapterNumberFormat parse(String value) {
		return "drop-cap".equals(value) ? DROP_CAP : TOP_OF_PAGE;
	}
}
