package app.settings;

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

	public String getBookId() {
		return bookId;
	}

	public void setBookId(String bookId) {
		this.bookId = bookId;
	}
}
