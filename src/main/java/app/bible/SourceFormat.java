/*
 * The two formats a book's source files may have: SFM markers or HTML.
 */
package app.bible;

/**
 * The format of a book's source files.
 */
public enum SourceFormat {
	SFM,
	HTML
}
