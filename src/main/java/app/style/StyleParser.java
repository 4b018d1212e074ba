/*
 * Holds a marker's set of content kinds together with its optional style type, and converts kind
 * sets to and from space-separated text. Parsing matches names exactly against the enum constants,
 * and formatting writes the same names back, so formatted text parses back to the same set.
 */
package app.style;

import app.util.StringUtils;

import java.util.EnumSet;

/**
 * The content kinds of one marker. As text, kinds are their names separated by spaces, such as
 * "PARAGRAPH POETRY".
 */
public class StyleParser {
  private EnumSet<ContentKind> kinds = EnumSet.noneOf(ContentKind.class);
  private StyleType type;

  /**
   * The style type the app definition gives the marker; null for a standard marker.
   */
  public StyleType getType() {
    return type;
  }

  public void setType(StyleType type) {
    this.type = type;
  }

  public EnumSet<ContentKind> getKinds() {
    return kinds;
  }

  public void setKinds(EnumSet<ContentKind> kinds) {
    this.kinds = kinds;
  }

  /**
   * Unknown names are skipped; null gives no kinds.
   */
  public static EnumSet<ContentKind> parseKinds(String text) {
    EnumSet<ContentKind> result = EnumSet.noneOf(ContentKind.class);
    // Trimming first keeps leading spaces from giving an empty first name; matching is
    // case-sensitive, so "PARAGRAPH poetry" gives only PARAGRAPH, and a repeated name adds
    // nothing.
    for (String name : StringUtils.orEmpty(text).trim().split("\\s+")) {
      for (ContentKind kind : ContentKind.values()) {
        if (kind.name().equals(name)) {
          result.add(kind);
        }
      }
    }
    return result;
  }

  /**
   * The kinds of the entry; none for a null entry.
   */
  public static EnumSet<ContentKind> toKinds(StyleParser parser) {
    // Gives the entry's own set, so changing the result changes the entry.
    return (parser != null) ? parser.getKinds() : EnumSet.noneOf(ContentKind.class);
  }

  public static String formatKinds(EnumSet<ContentKind> kinds) {
    StringBuilder text = new StringBuilder();
    for (ContentKind kind : kinds) {
      // EnumSet iterates in declaration order, and a space goes only between names, so an empty
      // set gives empty text.
      text.append(text.length() > 0 ? " " : "").append(kind.name());
    }
    return text.toString();
  }
}
