/*
 * Holds one precompiled tag pattern that callers reuse instead of compiling it on each use; a
 * compiled Pattern is immutable, so one instance can be shared across threads.
 */
package app.patterns;

import java.util.regex.Pattern;

/**
 * Patterns compiled once and shared.
 */
public final class PatternCache {

    /**
     * One whole HTML tag, opening, closing or empty, such as "<span class=\"v\">", "</span>" or
     * "<br/>".
     */
    private static final Pattern VALID_TAG = Pattern.compile("</?[A-Za-z][A-Za-z0-9]*(\\s[^<>]*)?/?>");

    private PatternCache() {
    }

    public static Pattern getValidPattern() {
        return VALID_TAG;
    }
}
