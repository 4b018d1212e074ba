/*
 * A list of visited places. Index lookups out of range give null instead of throwing, and new
 * entries are built from a target or from the current page's location.
 */
package app.bible;

import app.history.HistoryItem;

import java.util.ArrayList;

/**
 * The places read, oldest first.
 */
public class History extends ArrayList<HistoryItem> {

	/**
	 * The item at the index, or null when there is none.
	 */
	@Override
	public HistoryItem get(int index) {
		return ((index >= 0) && (index < size())) ? super.get(index) : null;
	}

	public void add(LinkTarget target) {
		add(new HistoryItem(target));
	}

	/**
	 * Adds the place of the page; without its collection the place names only the book.
	 */
	public void add(Locator location) {
		Bible bible = location.getBible();
		// With no page in the location, the chapter is 0, which is the book's introduction.
		int chapter = location.hasTerm() ? location.getTerm().getNumber() : 0;
		add(new LinkTarget((bible != null) ? bible.getName() : "", location.getBook().getBookId(), chapter));
	}
}
