package app.drawer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.webkit.WebView;

import app.common.TextFont;
import app.config.AppConfig;
import app.config.BuildSettings;
import app.fonts.Font;
import app.style.FontSettings;
import app.util.StringUtils;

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
        return loadFamily(config, config.getTextFromSource(styleName, "font-family"), context);
    }

    /**
     * The named font, for drawing texts into pictures; the app's first font when there is none of
     * that name, else the system's.
     */
    public TextFont loadFont(final Context context, final BuildSettings settings, final String fontName) {
        return new TextFont(loadFamily(settings.getAppState(), fontName, context));
    }

    /**
     * The typeface of the style's font-family, as loadFont.
     */
    public Typeface loadTypeface(final Context context, final BuildSettings settings, final FontSettings style) {
        return loadFamily(settings.getAppState(), style.getString("font-family"), context);
    }

    private Typeface loadFamily(final AppConfig config, final String family, final Context context) {
        Typeface typeface = null;
        Font font = config.getFontSettings().findFont(family);
        if (font == null) {
            font = config.getFontSettings().getDefaults();
        }
        if (font != null && StringUtils.hasText(font.getFamily())) {
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), font.getFamily());
            } catch (RuntimeException e) {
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
            new WebView(activity).destroy();
            loaded = true;
        } catch (RuntimeException e) {
            loaded = false;
        }
        settings.getAppState().setGrandroidLoaded(loaded);
        return loaded;
    }
}
