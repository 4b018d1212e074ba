/*
 * A static helper with a private constructor that cuts one tag out of an HTML string by position.
 */
package app.markup;

/**
 * Reads HTML tags out of rendered text.
 */
public final class TagScanner {

    private TagScanner() {
    }

    /**
     * The tag that starts at index, from its '<' up to and including the next '>', such as
     * "</span>". Without a '>' the rest of the text is returned.
     */
    public static String tagAt(String html, int index) {
        // index must be within the string or substring throws. With "a<b>c" and index 1, end is 3
        // and the result is "<b>"; the character at index is not checked.
        int end = html.indexOf('>', index);
        return (end < 0) ? html.substring(index) : html.substring(index, end + 1);
    }
}
