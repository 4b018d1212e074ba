/*
 * Lists the book groups and finds one by its key or by a book it holds. Each lookup is a linear
 * scan that returns the first match, or null.
 */
package app.bible;

import java.util.ArrayList;

public class PageGroups extends ArrayList<PageGroup> {

	public PageGroup findByName(String name) {
		for (PageGroup group : this) {
			if (group.getKey().equals(name)) {
				return group;
			}
		}
		return null;
	}

	public PageGroup forBook(Book book) {
		for (PageGroup group : this) {
			// contains compares with Book's equals; a book held by several groups is reported for
			// the first of them.
			if (group.contains(book)) {
				return group;
			}
		}
		return null;
	}

	public boolean containsBook(Book book) {
		return forBook(book) != null;
	}
}
