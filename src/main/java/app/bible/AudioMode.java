/*
 * A two-value choice: a page's audio either carries on or loads a file.
 */
package app.bible;

/**
 * How a page's audio follows the previous page's: it goes on in the same file, or plays a file
 * of its own.
 */
public enum AudioMode {
	CONTINUE_FROM_PREVIOUS, PLAY_FILE
}
