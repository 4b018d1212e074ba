/*
 * Keeps a book's verse correspondences as "chapter:verse" keys mapped to "chapter:verse" values,
 * filled by add. lookup reads the map forward, from this book's verse to the other versification.
 * normalize reads it backward by scanning every entry for a matching value. Both rebuild their
 * result as a target in this book's id.
 */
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
		// Adding the same from a second time replaces its earlier mapping.
		mapping.put(from, to);
	}

	/**
	 * The verse the target stands for in the other versification; null when it is not mapped.
	 */
	public LinkTarget lookup(LinkTarget target) {
		// The verse text is used as it stands, so a span such as "16-18" matches only a key
		// written with that same span.
		String to = mapping.get(target.getChapter() + ":" + target.getVerseStart());
		return (to != null) ? toTarget(to) : null;
	}

	/**
	 * The verse of this book that a verse of the other versification stands for; the target
	 * itself when it is not mapped.
	 */
	public LinkTarget normalize(LinkTarget target) {
		String key = target.getChapter() + ":" + target.getVerseStart();
		// When several verses map to the same place, which one comes back depends on the HashMap's
		// iteration order.
		for (Map.Entry<String, String> entry : mapping.entrySet()) {
			if (entry.getValue().equals(key)) {
				return toTarget(entry.getKey());
			}
		}
		return target;
	}

	/**
	 * From "chapter:verse".
	 */
	private LinkTarget toTarget(String place) {
		// The place must contain a colon after a numeric chapter. Without a colon, substring(0,
		// -1) throws; a non-numeric chapter makes parseInt throw.
		int colon = place.indexOf(':');
		return new LinkTarget(bookId, Integer.parseInt(place.substring(0, colon)), place.substring(colon + 1));
	}
}
