/*
 * A content item that carries its own title and nested lines. Its Verse part is built from "esb"
 * and two empty strings, so it can sit in a page's item list while holding items of its own.
 */
package app.bible;

import app.util.StringUtils;

/**
 * A box beside the text, with a title and lines of its own.
 */
public class Sidebar extends Verse {

	private final String title;
	private final LineList lines = new LineList();

	public Sidebar(String title) {
		super("esb", "", "");
		this.title = title;
	}

	public boolean hasTitle() {
		return StringUtils.hasText(title);
	}

	public String getTitle() {
		return title;
	}

	public LineList getLines() {
		return lines;
	}
}
