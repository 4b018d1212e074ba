/*
 * Pairs a collection role with a book id; the id can change later, but the role cannot. equals and
 * hashCode use both. The copy constructor makes a separate entry with the same values, which
 * BookSelection's copy relies on.
 */
package app.settings;

import java.util.Objects;

/**
 * One collection shown in a layout.
 */
public class BookEntry {

	private final CollectionType type;
	private String bookId;

	public BookEntry(CollectionType type, String bookId) {
		this.type = type;
		this.bookId = bookId;
	}

	public BookEntry(BookEntry other) {
		this(other.type, other.bookId);
	}

	public String getBookId() {
		return bookId;
	}

	public void setBookId(String bookId) {
		this.bookId = bookId;
	}

	@Override
	public boolean equals(Object other) {
		// Through Objects.equals, a null book id equals only another null id.
		return (other instanceof BookEntry) && type == ((BookEntry) other).type
				&& Objects.equals(bookId, ((BookEntry) other).bookId);
	}

	@Override
	public int hashCode() {
		return Objects.hash(type, bookId);
	}
}
