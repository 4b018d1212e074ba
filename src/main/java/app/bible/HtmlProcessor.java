/*
 * Recognises HTML documents by their opening tag and stores such a document as page 1 of the book
 * the processor was made with.
 */
package app.bible;

import app.caption.MediaSource;

import java.util.Locale;

/**
 * Puts the pages of a book written in HTML into the book.
 */
public class HtmlProcessor {

	private final Book book;

	public HtmlProcessor(Book book) {
		this.book = book;
	}

	public static boolean isHtml(String text) {
		// The test ignores case and leading whitespace, so "  <HTML>" counts, but a document that
		// begins with a comment does not.
		String start = text.trim().toLowerCase(Locale.ROOT);
		return start.startsWith("<!doctype html") || start.startsWith("<html");
	}

	/**
	 * The document is the book's first page.
	 */
	public void process(String text, MediaSource source) {
		book.getOrCreatePage(1).setText(text);
	}
}
