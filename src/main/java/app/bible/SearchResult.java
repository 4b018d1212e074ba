/*
 * Pairs the place found with the text shown around the match; both are set once, at construction.
 */
package app.bible;

/**
 * One place found by a search, with the text around the match.
 */
public class SearchResult {

	private final LinkTarget reference;
	private final String snippet;

	public SearchResult(LinkTarget reference, String snippet) {
		this.reference = reference;
		this.snippet = snippet;
	}

	public LinkTarget getReference() {
		return reference;
	}

	public String getSnippet() {
		return snippet;
	}
}
