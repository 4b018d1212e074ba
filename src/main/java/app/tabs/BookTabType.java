/*
 * Chooses whether a book tab is drawn from a picture or from text.
 */
package app.tabs;

/**
 * What a book tab shows: an image or its text.
 */
public enum BookTabType {
  TEXT,
  IMAGE
}
