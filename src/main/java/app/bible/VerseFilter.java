/*
 * A test that a verse name belongs to some set of verses.
 */
package app.bible;

/**
 * Decides whether a verse is in a set of verses.
 */
public interface VerseFilter {

	boolean accepts(String verse);
}
