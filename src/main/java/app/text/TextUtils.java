/*
 * Passes text unescaping through to the shared string helper for the rendering code.
 */
package app.text;

import app.util.StringUtils;

/**
 * Text helpers used while rendering.
 */
public final class TextUtils {

    private TextUtils() {
    }

    public static String unescape(String s) {
        return StringUtils.unescape(s);
    }
}
