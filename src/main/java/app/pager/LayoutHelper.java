/*
 * Reads the direction from the library's state preferences under "layout-direction", falling back
 * to 0 when nothing is stored.
 */
package app.pager;

import app.bible.BibleReader;

/**
 * The page layout the user chose.
 */
public final class LayoutHelper {

    private LayoutHelper() {
    }

    /**
     * The stored layout direction: 1 is right-to-left, 0 (also when none is stored) left-to-right.
     */
    public static int getLayoutDirection(BibleReader library) {
        return library.getAppSettings().getStatePrefs().getInt("layout-direction", 0);
    }
}
