/*
 * A named list of books found by id. Asking for a missing tab creates and appends a read-only book
 * whose id and subject are both that tab id. Each id therefore appears once, as long as tabs are
 * obtained only through getTab.
 */
package app.bible;

import java.util.ArrayList;

/**
 * Books shown as tabs of one master book, whose id is the group's key.
 */
public class PageGroup extends ArrayList<Book> {

	private final String key;

	public PageGroup(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}

	/**
	 * The tab book of the given kind, created when the group has none.
	 */
	public Book getTab(String tabId) {
		for (Book tab : this) {
			if (tab.getBookId().equals(tabId)) {
				return tab;
			}
		}
		Book tab = new Book();
		tab.setBookId(tabId);
		tab.setSubject(tabId);
		tab.setReadOnly(true);
		add(tab);
		return tab;
	}
}
