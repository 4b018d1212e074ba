/*
 * Wraps one LinkTarget, fixed at construction, as an entry of the reading history.
 */
package app.history;

import app.bible.LinkTarget;

/**
 * One place in the reading history.
 */
public class HistoryItem {

	private final LinkTarget target;

	public HistoryItem(LinkTarget target) {
		this.target = target;
	}

	public LinkTarget getTarget() {
		return target;
	}
}
