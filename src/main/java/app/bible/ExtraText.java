/*
 * A note kind that holds only what ContentItem stores.
 */
package app.bible;

/**
 * A cross reference.
 */
public class ExtraText extends ContentItem {

	public ExtraText(String text, Book book) {
		super(text, book);
	}
}
