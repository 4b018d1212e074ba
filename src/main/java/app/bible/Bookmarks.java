/*
 * A list of glossary entries, looked up by exact, case-sensitive keyword with a linear scan.
 */
package app.bible;

import java.util.ArrayList;

/**
 * The glossary entries of a collection.
 */
public class Bookmarks extends ArrayList<Bookmark> {

	/**
	 * The index of the entry with the keyword, or -1.
	 */
	public int findTerm(String keyword) {
		for (int i = 0; i < size(); i++) {
			if (get(i).getKeyword().equals(keyword)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns the existing entry, or else appends a new empty one. Each keyword therefore appears
	 * once, as long as entries are only added this way.
	 */
	public Bookmark getOrCreate(String keyword) {
		int index = findTerm(keyword);
		if (index >= 0) {
			return get(index);
		}
		Bookmark entry = new Bookmark(keyword);
		add(entry);
		return entry;
	}
}
