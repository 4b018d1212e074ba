package app.bible;

import java.util.HashMap;
import java.util.Map;

/**
 * The verse mapping of a book: which verse of another versification each verse stands for.
 */
public class BookExporter {

	private final String bookId;
	private final Map<String, String> mapping = new HashMap<>();

	public BookExporter(String bookId) {
		this.bookId = bookId;
	}

	public void add(String from, String to) {
		mapping.put(from, to);
	}
}
