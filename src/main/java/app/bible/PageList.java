/*
 * A collection's books, with lookups by id or by type that return the first match, or null when
 * nothing matches.
 */
package app.bible;

import java.util.ArrayList;

/**
 * The books of a collection.
 */
public class PageList extends ArrayList<Book> {

	public Book findById(String bookId) {
		for (Book book : this) {
			if (book.getBookId().equals(bookId)) {
				return book;
			}
		}
		return null;
	}

	public Book findByType(PageType type) {
		for (Book book : this) {
			// Only the first book of a type is found; later books of the same type are never
			// returned here.
			if (book.getBookType() == type) {
				return book;
			}
		}
		return null;
	}
}
