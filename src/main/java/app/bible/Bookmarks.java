package app.bible;

import java.util.ArrayList;

/**
 * The glossary entries of a collection.
 */
public class Bookmarks extends ArrayList<Bookmark> {
}
