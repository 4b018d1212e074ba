/*
 * One test of whether a single character of a text counts as part of a word, given the extra
 * characters allowed inside words and inside numbers.
 */
package app.text;

/**
 * Checks on the characters around a place in a text.
 */
public final class SpanChecks {

    private SpanChecks() {
    }

    /**
     * True when the character at index belongs to a word: a letter or digit, a character of
     * wordChars followed by a letter or digit (as in "don't" or "-3"), or a character of
     * numberChars between two digits (as in "3,4" or "1:2"). An index past the end gives false.
     */
    public static boolean isBalancedAt(String text, int index, String wordChars, String numberChars) {
        if (index >= text.length()) {
            return false;
        }
        char c = text.charAt(index);
        if (Character.isLetterOrDigit(c)) {
            return true;
        }
        boolean nextIsWord = index + 1 < text.length() && Character.isLetterOrDigit(text.charAt(index + 1));
        if (wordChars.indexOf(c) >= 0 && nextIsWord) {
            return true;
        }
        // The next-character check comes first, so index + 1 is in range here: with numberChars
        // ":", "1:2" at index 1 gives true and "a:2" gives false.
        return numberChars.indexOf(c) >= 0 && index > 0 && Character.isDigit(text.charAt(index - 1))
                && nextIsWord && Character.isDigit(text.charAt(index + 1));
    }
}
