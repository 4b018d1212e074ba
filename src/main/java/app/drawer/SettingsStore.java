/*
 * A single enum instance that turns style settings into typefaces and applies fonts, sizes and
 * colours to text views. Every typeface path ends in loadFamily. It looks the font up by family
 * name in the app config's font settings, falls back to the default font, and reads the typeface
 * from the assets using that font's family value. The public variants differ only in how they find
 * the family name and what they set on a view. check tries to build a web view and stores the
 * outcome in the config.
 */
package app.drawer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.TextView;
import android.webkit.WebView;

import app.common.TextFont;
import app.config.AppConfig;
import app.config.BuildSettings;
import app.fonts.Font;
import app.style.FontSettings;
import app.util.StringUtils;
import app.util.UnitUtils;

/**
 * The app's fonts and the web view engine they are shown in.
 */
public enum SettingsStore {
    INSTANCE;

    /**
     * The typeface of a text style: the font named by the style's font-family, else the app's
     * first font, read from its file in the assets; null when there is none or it cannot be read.
     */
    public Typeface loadFont(final BuildSettings settings, final String styleName, final Context context) {
        AppConfig config = settings.getAppState();
        // The family name is read from the style's font-family value in the config.
        return loadFamily(config, config.getTextFromSource(styleName, "font-family"), context);
    }

    /**
     * The named font, for drawing texts into pictures; the app's first font when there is none of
     * that name, else the system's.
     */
    public TextFont loadFont(final Context context, final BuildSettings settings, final String fontName) {
        // TextFont turns a null typeface into the system default, so this never gives null.
        return new TextFont(loadFamily(settings.getAppState(), fontName, context));
    }

    /**
     * The typeface of the style's font-family, as loadFont.
     */
    public Typeface loadTypeface(final Context context, final BuildSettings settings, final FontSettings style) {
        return loadFamily(settings.getAppState(), style.getString("font-family"), context);
    }

    /**
     * Gives the view the style's typeface, font size and colour, where the style has them.
     */
    public void applyFont(final BuildSettings settings, final TextView view, final FontSettings style, final Context context) {
        // A typeface that cannot be loaded leaves the view's current typeface in place.
        Typeface typeface = loadTypeface(context, settings, style);
        if (typeface != null) {
            view.setTypeface(typeface);
        }
        // Only a positive size is applied, in sp units, so it follows the system font scale. A
        // size of 0 or below keeps the view's size.
        int size = style.getInt("font-size");
        if (size > 0) {
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        }
        // The raw colour value is resolved against the current colour theme before it is parsed.
        String color = settings.getAppState().resolveColor(style.getString("color"), settings.getAppState().getColorTheme());
        if (StringUtils.hasText(color)) {
            // The view's current text colour is passed to parseColor as the fallback value.
            view.setTextColor(UnitUtils.parseColor(color, view.getCurrentTextColor()));
        }
    }

    /**
     * The typeface, when there is one, and the font size of the named style.
     */
    public void applyTypeface(final BuildSettings settings, final TextView view, final String styleName, final Typeface typeface) {
        if (typeface != null) {
            view.setTypeface(typeface);
        }
        // The size comes from the style's font-size string, turned into a number by
        // StringUtils.toInt. Again, only a positive result is applied.
        int size = StringUtils.toInt(settings.getAppState().getStringValue(styleName, "font-size"));
        if (size > 0) {
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        }
    }

    /**
     * The typeface of the named style, as loadFont.
     */
    public Typeface getTypeface(final Context context, final BuildSettings settings, final String styleName) {
        return loadFont(settings, styleName, context);
    }

    /**
     * A book or chapter selector shows its style as applyFont.
     */
    public void applySelectorStyle(final BuildSettings settings, final TextView view, final FontSettings style, final Context context) {
        applyFont(settings, view, style, context);
    }

    /**
     * The typeface and font size of the named style.
     */
    public void applyStyle(final BuildSettings settings, final TextView view, final String styleName, final Context context) {
        // Loads the typeface of the named style, then applies it together with that style's size.
        applyTypeface(settings, view, styleName, getTypeface(context, settings, styleName));
    }

    public void applyTitleStyle(final BuildSettings settings, final TextView view, final String styleName, final Typeface typeface) {
        applyTypeface(settings, view, styleName, typeface);
    }

    private Typeface loadFamily(final AppConfig config, final String family, final Context context) {
        Typeface typeface = null;
        Font font = config.getFontSettings().findFont(family);
        if (font == null) {
            // When findFont finds nothing, the default font from the same font settings is used
            // instead.
            font = config.getFontSettings().getDefaults();
        }
        // With no font at all, or an empty family value, no asset is read and null is returned.
        if (font != null && StringUtils.hasText(font.getFamily())) {
            try {
                // The family value is used as the asset path. Each call reads the asset again,
                // since nothing is cached here.
                typeface = Typeface.createFromAsset(context.getAssets(), font.getFamily());
            } catch (RuntimeException e) {
                // createFromAsset throws a RuntimeException for a missing or unreadable asset, and
                // that is turned into null.
                typeface = null;
            }
        }
        return typeface;
    }

    /**
     * Whether the web view engine loads on this device; the outcome is kept in the config.
     */
    public boolean check(final Activity activity, final BuildSettings settings) {
        boolean loaded;
        try {
            // Making a WebView loads the engine and throws when it cannot. The view is destroyed
            // at once, because only the attempt matters.
            new WebView(activity).destroy();
            loaded = true;
        } catch (RuntimeException e) {
            loaded = false;
        }
        // The outcome is saved in the config as well as returned.
        settings.getAppState().setGrandroidLoaded(loaded);
        return loaded;
    }
}
