package app.bible;

import java.util.ArrayList;

/**
 * The places read, oldest first.
 */
public class History extends ArrayList<Locator> {
}
