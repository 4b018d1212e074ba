/*
 * Wraps a typeface so that every holder always gets a usable one.
 */
package app.common;

import android.graphics.Typeface;

/**
 * A font loaded for drawing texts into pictures.
 */
public class TextFont {
    /**
     * Never null: the constructor swaps a null argument for the default typeface.
     */
    private final Typeface typeface;

    /**
     * A null typeface stands for the system's default.
     */
    public TextFont(Typeface typeface) {
        this.typeface = (typeface != null) ? typeface : Typeface.DEFAULT;
    }

    public Typeface getTypeface() {
        return typeface;
    }
}
