/*
 * A text holder that starts as "" rather than null.
 */
package app.bible;

/**
 * The text of a collection's search index.
 */
public class Outline {

	private String text = "";

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
