package app.bible;

import java.util.ArrayList;

/**
 * Content items in page order.
 */
public class LineList extends ArrayList<Verse> {
}
