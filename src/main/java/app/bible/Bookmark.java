package app.bible;

/**
 * One glossary entry.
 */
public class Bookmark {
}
