/*
 * Pairs a glossary keyword, fixed when the entry is made, with a list of lines that callers fill
 * through getVerses.
 */
package app.bible;

/**
 * One glossary entry: its keyword and the lines that explain it.
 */
public class Bookmark {

	private final String keyword;
	private final LineList verses = new LineList();

	public Bookmark(String keyword) {
		this.keyword = keyword;
	}

	public String getKeyword() {
		return keyword;
	}

	public LineList getVerses() {
		return verses;
	}
}
