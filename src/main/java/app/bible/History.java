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
}
