/*
 * Holds one language's display settings, keyed by a parsed LanguageTag: font name and size,
 * writing direction, enabled flag, font families, content types and a punctuation feature list.
 * The constructor sets the defaults, including right-to-left for Arabic tags and the default
 * feature list. Some getters fill in a value lazily on first read, so fields can stay null or
 * empty until asked for. Only setTag changes the tag after construction; it reparses into the same
 * LanguageTag object.
 */
package app.lang;

import app.util.StringUtils;

import app.caption.BookOptions;
import app.caption.Translation;
import app.caption.WritingDirection;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * Language or locale configuration.
 */
public class LanguageConfig {
    private final LanguageTag tag;
    private String fontName;
    private int fontSize;
    private WritingDirection direction = WritingDirection.LEFT_TO_RIGHT;
    private boolean enabled;
    private Translation fontFamily;
    private EnumSet<ContentType> contentTypes;
    private final BookOptions options;
    /**
     * Null means no features; setFeatures stores null rather than an empty list for blank input.
     */
    private List<String> features = null;
    private Translation overrideFamily;

    // Constructors/initialization

    public LanguageConfig(String languageTag) {
        tag = new LanguageTag(languageTag);
        fontSize = 100;
        enabled = true;

        fontFamily = new Translation();
        overrideFamily = null;

        ParserOptions collation = new ParserOptions();
        List<String> suppressions = new ArrayList<>();
        fontName = "";

        options = new BookOptions();
        if (languageTag != null) {
            if (languageTag.contains("-audio")) {
            }
            // Matches "ar" exactly or any tag starting "ar-", such as "ar-EG"; a tag like "arn"
            // stays left to right.
            if (languageTag.equals("ar") || (languageTag.startsWith("ar-"))) {
                // Arabic is right to left
                direction = WritingDirection.RIGHT_TO_LEFT;
            }
        }

        // Default punctuation features
        setFeatures("- = ~ * ( ) [ ] ¡ ¿");
    }

    // Public methods

    public void addContentType(ContentType value) {
        // The set is created on first add, so a null set means no types were added;
        // hasContentTypes treats null and empty alike.
        if (contentTypes == null) {
            contentTypes = EnumSet.noneOf(ContentType.class);
        }
        contentTypes.add(value);
        if (hasGloss()) {

        }
    }

    /**
     * Created on first request and then kept, so callers never get null and later calls return the
     * same instance.
     */
    public Translation getFontFamilyOverride() {
        if (overrideFamily == null) {
            overrideFamily = new Translation();
        }
        return (overrideFamily);
    }

    public String getTag() {
        return (tag.getTag());
    }

    public BookOptions getOptions() {
        return (options);
    }

    /**
     * An empty name is replaced by one derived from the tag and stored, e.g. tag "en-US" gives
     * "font-en-US"; setting an empty name later brings the derived name back on the next read.
     */
    public String getFontName() {
        if (StringUtils.isEmpty(fontName)) {
            fontName = "font-" + getTag();
        }
        return (fontName);
    }

    public int getFontSize() {
        return (fontSize);
    }

    public Translation getFontFamily() {
        return (fontFamily);
    }

    public WritingDirection getDirection() {
        return (direction);
    }

    public boolean hasContentTypes() {
        return (contentTypes != null && !contentTypes.isEmpty());
    }

    public boolean isEnabled() {
        return (enabled);
    }

    public boolean hasGloss() {
        return hasContentTypes() && contentTypes.contains(ContentType.GLOSS);
    }

    /**
     * Only the tag is reparsed; the direction chosen in the constructor is kept, so changing "en"
     * to "ar" here stays left to right.
     */
    public void setTag(String value) {
        tag.parse(value);
    }

    public void setEnabled(boolean value) {
        enabled = value;
    }

    public void setFlag(boolean value) {

    }

    public void setFontName(String value) {
        fontName = value;
    }

    public void setFontSize(int value) {
        fontSize = value;
    }

    /**
     * The value must not be null, since trim is called on it. Whitespace runs are collapsed before
     * splitting on single spaces, so " ( )  [ " gives ["(", ")", "["].
     */
    public void setFeatures(String value) {
        value = StringUtils.collapseWhitespace(value.trim());
        if (value.length() > 0) {
            String[] list = value.split(" ");
            features = new ArrayList<>();
            for (String item : list) {
                features.add(item.trim());
            }
        } else {
            features = null;
        }
    }

    public void setLabel(String value) {

    }

    public void setDirection(WritingDirection value) {
        direction = value;
    }

    /**
     * Clears any existing types first, so the set ends up holding just this one value.
     */
    public void setContentType(ContentType value) {
        if (hasContentTypes()) {
            contentTypes.clear();
        }
        addContentType(value);
    }

    /**
     * Reads the field directly rather than through getFontName, so a name never set is not a
     * system font; "System" matches too.
     */
    public boolean isSystemFont() {
        return (fontName != null && fontName.equalsIgnoreCase("system"));
    }
}
