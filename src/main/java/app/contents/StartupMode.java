/*
 * Two startup choices, each read from a lower-case key with hyphens. The default is set in
 * ContentsSettings.
 */
package app.contents;

import java.util.Locale;

/**
 * What a contents app opens at start: the contents, or the reference read last.
 */
public enum StartupMode {
    SHOW_CONTENTS,
    GO_TO_PREVIOUS_REFERENCE;

    /**
     * The constant for a key such as "show-contents"; null for an unknown key.
     */
    public static StartupMode fromKey(String key) {
        for (StartupMode mode : values()) {
            // GO_TO_PREVIOUS_REFERENCE matches only go-to-previous-reference. Any other spelling
            // or case, or a null key, gives null.
            if (mode.name().toLowerCase(Locale.ROOT).replace('_', '-').equals(key)) {
                return mode;
            }
        }
        return null;
    }
}
