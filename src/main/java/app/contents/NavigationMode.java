/*
 * Two modes for the home button, each read from a lower-case key with hyphens.
 */
package app.contents;

import java.util.Locale;

/**
 * How the home button of a contents app goes back: UP_NAVIGATION moves up the contents tree.
 */
public enum NavigationMode {
    BACK_NAVIGATION,
    UP_NAVIGATION;

    /**
     * The constant for a key such as "up-navigation"; null for an unknown key.
     */
    public static NavigationMode fromKey(String key) {
        for (NavigationMode mode : values()) {
            // The match is case-sensitive: UP_NAVIGATION becomes up-navigation. So Up-Navigation,
            // or a null key, finds nothing and returns null.
            if (mode.name().toLowerCase(Locale.ROOT).replace('_', '-').equals(key)) {
                return mode;
            }
        }
        return null;
    }
}
