/*
 * Adds to the base note the caller label that appears at the place where the note is referenced.
 */
package app.bible;

/**
 * A footnote or an endnote, with the caller shown in the text.
 */
public class Footnote extends ContentItem {

	private final String label;

	public Footnote(String label, String text, Book book) {
		super(text, book);
		this.label = label;
	}

	public String getLabel() {
		return label;
	}
}
