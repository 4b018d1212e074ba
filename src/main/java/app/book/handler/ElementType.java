/*
 * Maps the element names of a library document to enum constants. The static block builds the name
 * table once, when the class loads, by lower-casing each constant and turning underscores into
 * hyphens. fromName looks names up in that table and never returns null, so callers can switch on
 * the result without checking for null.
 */
package app.book.handler;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The elements of a library document. The element name is the constant in lower case with
 * hyphens, such as "book-collection-name".
 */
public enum ElementType {
    A,
    AUDIO,
    AUDIO_CHAPTERS,
    AUDIO_CHAPTER_IMAGE_SETTING,
    AUDIO_STORY_BOOK,
    AUDIO_TRACK_NAME,
    B,
    BACKGROUND_FILENAME,
    BOOK,
    BOOKS,
    BOOKSHELF,
    BOOK_COLLECTION_ABBREV,
    BOOK_COLLECTION_DESCRIPTION,
    BOOK_COLLECTION_NAME,
    BOOK_DETAILS,
    BOOK_GENRE,
    BOOK_IMAGES_FOLDER,
    BOOK_INFO_AUTHOR,
    BOOK_INFO_TITLE,
    BOOK_LEGACY_MODE,
    BOOK_SUMMARY,
    BOOK_TAB,
    BOOK_TABS,
    BOOK_TITLE,
    CHAPTER_NUMBERS,
    CONCORDANCE_STORE,
    CONTENTS,
    CONTENTS_ITEM,
    CONTENTS_TITLE,
    COUNT,
    EPUB,
    EPUB_INFO,
    FILE,
    FOOTER,
    GROUP,
    I,
    IMAGE_MOTION,
    KEYBOARD_ID,
    LANGUAGE_CODE,
    LAYOUT,
    LAYOUTS,
    LAYOUT_COLLECTION,
    LINE_HEIGHT,
    MARKER,
    NUMERAL_SYSTEM,
    PAGE,
    PORTIONS,
    SEARCH_INDEX,
    STYLES_INFO,
    SUBGROUP,
    TAB_TYPE,
    TEXT_DIRECTION,
    TEXT_FONT,
    TEXT_SIZE,
    TIMING_FILENAME,
    U,
    VERSE_MAPPING,
    VERSE_NUMBER_STYLE,
    UNKNOWN;

    /**
     * Filled once by the static block and only read after that.
     */
    private static final Map<String, ElementType> byName = new HashMap<String, ElementType>();

    static {
        for (ElementType type : EnumSet.allOf(ElementType.class)) {
            // Locale.ROOT keeps the lower-casing the same on every device locale. For example,
            // AUDIO_CHAPTER_IMAGE_SETTING becomes "audio-chapter-image-setting". UNKNOWN is also
            // stored, as "unknown".
            byName.put(type.name().toLowerCase(Locale.ROOT).replace('_', '-'), type);
        }
    }

    /**
     * Never returns null: an unknown name gives UNKNOWN.
     */
    public static ElementType fromName(String name) {
        // The match is exact and case-sensitive, so "Book" gives UNKNOWN while "book" gives BOOK.
        ElementType type = (name != null) ? byName.get(name) : null;
        return (type != null) ? type : UNKNOWN;
    }
}
