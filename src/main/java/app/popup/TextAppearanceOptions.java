/*
 * A plain holder of what the text appearance popup shows: two flags for the font size and line
 * height sliders, both false until set, and the theme colour as an int, 0 until set. It does no
 * checks of its own.
 */
package app.popup;

/**
 * What the text appearance popup offers: the font size and line height sliders, in the colour of
 * the theme.
 */
public class TextAppearanceOptions {
    private boolean fontSizeSliderEnabled;
    private boolean lineHeightSliderEnabled;
    private int themeColor;

    public boolean isFontSizeSliderEnabled() {
        return fontSizeSliderEnabled;
    }

    public void setFontSizeSliderEnabled(boolean enabled) {
        this.fontSizeSliderEnabled = enabled;
    }

    public boolean isLineHeightSliderEnabled() {
        return lineHeightSliderEnabled;
    }

    public void setLineHeightSliderEnabled(boolean enabled) {
        this.lineHeightSliderEnabled = enabled;
    }

    public int getThemeColor() {
        return themeColor;
    }

    public void setThemeColor(int color) {
        this.themeColor = color;
    }
}
