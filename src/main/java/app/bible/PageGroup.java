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
}
