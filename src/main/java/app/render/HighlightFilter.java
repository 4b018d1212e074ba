/*
 * Builds the HTML of the search results page. buildHeaderHtml gives an empty page with a results
 * div and the addSearchResult script, which appends an HTML fragment at the end of that div.
 * buildResultHtml gives one such fragment per result.
 */
package app.render;

import app.bible.Bible;
import app.bible.BibleReader;
import app.bible.SearchResult;

/**
 * Writes the search results page: its head, where the results are added one by one with the
 * page's addSearchResult script, and each result as its reference (a link "R-" and its index)
 * with the matching text.
 */
public class HighlightFilter {

	private final BibleReader reader;

	public HighlightFilter(BibleReader reader) {
		this.reader = reader;
	}

	public String buildHeaderHtml(Bible bible) {
		// A null collection, or one whose scope is not active, gives left-to-right.
		String direction = (bible != null) && bible.isScopeActive() ? "rtl" : "ltr";
		return "<html dir=\"" + direction + "\"><head><meta charset=\"utf-8\"/>"
				+ "<script>function addSearchResult(html) {"
				+ " document.getElementById('results').insertAdjacentHTML('beforeend', html); }</script>"
				+ "</head><body class=\"search\"><div id=\"results\"></div></body></html>";
	}

	public String buildResultHtml(SearchResult result, Bible bible, int index) {
		// The link target is "R-" followed by the index, e.g. index 4 gives href "R-4". The
		// visible reference text comes from the reader's formatReference.
		return "<div class=\"search-result\"><a href=\"R-" + index + "\">"
				+ reader.formatReference(bible, result.getReference()) + "</a> "
				+ "<span class=\"search-text\">" + result.getSnippet() + "</span></div>";
	}
}
