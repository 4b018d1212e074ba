/*
 * The callback carries no value, so it does not give the new size.
 */
package app.views;

/**
 * Told when the reader changed the text size (pinching the page).
 */
public interface OnFontSizeChangedListener {
    void onFontSizeChanged();
}
