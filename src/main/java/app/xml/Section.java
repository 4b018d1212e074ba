/*
 * Maps the element names of a configuration document to constants. Each constant's element name is
 * its own name in lower case, with underscores turned into hyphens. A lookup table is built once,
 * when the class loads.
 */
package app.xml;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The elements of a project configuration document: the names in ASCII order, then IPA_FILENAME
 * and IPA_VERSION, then UNKNOWN. Ten constants are not named by startElement:
 * APP_OUTPUT_FILENAME, DISPLAY_NAME, IMAGE_STORAGE, IMAGE_SUBTITLE, INDEX_HEADER,
 * INDEX_HEADER_TEXT, INDEX_THEME and KEY are named after what endElement does with their text;
 * FONT_FAMILY and INSTALL_TYPE only hold a place.
 */
public enum Section {
  ABOUT,
  ACCESS_METHODS,
  ANALYTICS,
  ANALYTICS_PARAMETER,
  ANALYTICS_PROVIDER,
  ANDROID_SDK,
  APK_FILENAME,
  APP_DEFINITION,
  APP_NAME,
  APP_OUTPUT_FILENAME,
  AUDIO_SOURCE,
  BORDER_IMAGE,
  BORDER_IMAGES,
  BRANCH,
  CHANGE,
  CHANGES,
  COLOR,
  COLORS,
  COLOR_MAPPING,
  COLOR_SCHEME,
  COLOR_THEME,
  COMPRESSION,
  CROSSWALK,
  DEEP_LINKING,
  DESCRIPTION,
  DEVICE,
  DISPLAY_NAME,
  EXPIRY,
  EXPIRY_DATE,
  EXPIRY_DAYS,
  FEATURE,
  FEATURES,
  FILENAME,
  FONT,
  FONT_FAMILY,
  FOREGROUND,
  FORM,
  GOOGLE_PLAY,
  GRANDROID,
  IMAGE,
  IMAGES,
  IMAGE_STORAGE,
  IMAGE_SUBTITLE,
  INDEX_HEADER,
  INDEX_HEADER_TEXT,
  INDEX_THEME,
  INSTALL_LOCATION,
  INSTALL_TYPE,
  INTERFACE_LANGUAGES,
  KEY,
  KEYBOARD,
  LEXICAL_MODEL,
  LINK,
  LINK_ID,
  LIST_ITEM,
  MENU_ITEM,
  META,
  MULTIPLE_APKS,
  PLACEMENT,
  PUBLISHING,
  SCRIPTURE_EARTH,
  SECURITY,
  SIGNING_IDENTITY,
  SPACE_BAR,
  STYLE,
  STYLES,
  STYLE_DECL,
  SYNC_OPTIONS,
  THUMBNAIL,
  TITLE,
  TRAIT,
  TRANSLATION,
  TRANSLATION_MAPPING,
  TRANSLATION_MAPPINGS,
  URI,
  USER_DETAIL,
  VERSION,
  VIDEO,
  VIEWER,
  WRITING_SYSTEM,
  IPA_FILENAME,
  IPA_VERSION,
  UNKNOWN;

  /**
   * Filled in the static block from every constant, so each constant is found under its getName().
   */
  private static final Map<String, Section> byName = new HashMap<String, Section>();

  static {
    // UNKNOWN goes in too, under "unknown", so an element with that very name also maps to it.
    for (Section i : EnumSet.allOf(Section.class)) {
      byName.put(i.getName(), i);
    }
  }

  /**
   * The element name: the constant in lower case with hyphens, such as "audio-source".
   */
  public String getName() {
    // Locale.ROOT keeps the lowering from depending on the device's language. Under a Turkish
    // default, "I" would lower to a dotless i, and "FILENAME" would no longer give "filename".
    return name().toLowerCase(Locale.ROOT).replace('_', '-');
  }

  /**
   * Never returns null: an unknown name, or null, gives UNKNOWN.
   */
  public static Section fromName(String name) {
    // For example, "color-scheme" gives COLOR_SCHEME, while "color_scheme" is not in the table and
    // gives UNKNOWN.
    Section section = (name != null) ? byName.get(name) : null;
    return (section != null) ? section : UNKNOWN;
  }
}
