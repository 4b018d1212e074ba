/*
 * Builds the history page as one HTML string, looking up each entry's book through the BibleReader
 * to format its reference.
 */
package app.history;

import app.bible.Bible;
import app.bible.BibleReader;
import app.bible.History;
import app.bible.LinkTarget;

/**
 * Writes the history screen: the places read, latest first, each linked as "I-" and its index in
 * the history.
 */
public class HistoryRenderer {

	private final BibleReader reader;

	public HistoryRenderer(BibleReader reader) {
		this.reader = reader;
	}

	public String render(History history) {
		StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"/></head><body class=\"history\">");
		// Walks from the last index down so the latest entry comes first, but each link keeps its
		// original index i, so a click maps back to history.get(i). An empty history gives an
		// empty body.
		for (int i = history.size() - 1; i >= 0; i--) {
			LinkTarget target = history.get(i).getTarget();
			// Uses the target's own collection when it names one, and the primary book otherwise.
			Bible bible = target.hasCollection() ? reader.findBook(target.getCollectionId()) : reader.getPrimaryBook();
			html.append("<div class=\"history-item\"><a href=\"I-").append(i).append("\">");
			html.append(reader.formatReference(bible, target)).append("</a></div>");
		}
		return html.append("</body></html>").toString();
	}
}
