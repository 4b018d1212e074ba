/*
 * Base class for notes attached to the text. It stores the note text and its book, both fixed at
 * construction; subclasses add their own fields.
 */
package app.bible;

/**
 * A note on the text, such as a footnote or a cross reference, with the book it is in.
 */
public abstract class ContentItem {

	private final String text;
	private final Book book;

	protected ContentItem(String text, Book book) {
		this.text = text;
		this.book = book;
	}

	public String getText() {
		return text;
	}

	public Book getBook() {
		return book;
	}
}
