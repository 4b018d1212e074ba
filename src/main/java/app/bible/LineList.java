/*
 * Content items in page order, with a check for any numbered verse and a last-element lookup that
 * gives null on an empty list.
 */
package app.bible;

import java.util.ArrayList;

/**
 * Content items in page order.
 */
public class LineList extends ArrayList<Verse> {

	/**
	 * Each item's own hasVerseNumber decides, not its marker.
	 */
	public boolean hasVerses() {
		for (Verse item : this) {
			if (item.hasVerseNumber()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The last item, or null.
	 */
	public Verse last() {
		return isEmpty() ? null : get(size() - 1);
	}
}
