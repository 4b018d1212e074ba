/*
 * The three targets a page can be rendered for; the enum declares no behaviour of its own.
 */
package app.output;

/**
 * What a page is rendered for: the app's own web view, web pages, or an e-book.
 */
public enum OutputFormat {
  APP,
  HTML,
  EPUB
}
