/*
 * A marker table in insertion order, filled first with the standard markers and then with any
 * added later. Each marker maps to a StyleParser that holds its content kinds and style type.
 * getStyleParser creates entries and addStyle builds on it. get, parse and getKinds only read, and
 * each has its own result for an unknown marker.
 */
package app.style;

import java.util.EnumSet;
import java.util.LinkedHashMap;

/**
 * The content kinds of each marker, such as "p" for a paragraph. It starts with the standard
 * markers of the text format.
 */
public class ElementTypeMap extends LinkedHashMap<String, StyleParser> {

  /**
   * Each row pairs a marker name with its kinds. A marker can have several kinds, such as "ip",
   * which is both introduction and paragraph.
   */
  private static final Object[][] standardMarkers = {
    {"id", EnumSet.of(ContentKind.BOOK_HEADER)},
    {"h", EnumSet.of(ContentKind.BOOK_HEADER)},
    {"toc1", EnumSet.of(ContentKind.BOOK_HEADER)},
    {"toc2", EnumSet.of(ContentKind.BOOK_HEADER)},
    {"toc3", EnumSet.of(ContentKind.BOOK_HEADER)},
    {"rem", EnumSet.of(ContentKind.COMMENT)},
    {"mt", EnumSet.of(ContentKind.MAJOR_TITLE)},
    {"mt1", EnumSet.of(ContentKind.MAJOR_TITLE)},
    {"mt2", EnumSet.of(ContentKind.MAJOR_TITLE)},
    {"is", EnumSet.of(ContentKind.INTRODUCTION, ContentKind.SECTION_HEADING)},
    {"ip", EnumSet.of(ContentKind.INTRODUCTION, ContentKind.PARAGRAPH)},
    {"s", EnumSet.of(ContentKind.SECTION_HEADING)},
    {"s1", EnumSet.of(ContentKind.SECTION_HEADING)},
    {"s2", EnumSet.of(ContentKind.SECTION_HEADING)},
    {"r", EnumSet.of(ContentKind.SECTION_HEADING, ContentKind.REFERENCE)},
    {"p", EnumSet.of(ContentKind.PARAGRAPH)},
    {"m", EnumSet.of(ContentKind.PARAGRAPH)},
    {"q", EnumSet.of(ContentKind.POETRY)},
    {"q1", EnumSet.of(ContentKind.POETRY)},
    {"q2", EnumSet.of(ContentKind.POETRY)},
    {"li", EnumSet.of(ContentKind.LIST, ContentKind.LIST_ITEM)},
    {"b", EnumSet.of(ContentKind.BLANK_LINE)},
    {"v", EnumSet.of(ContentKind.VERSE_NUMBER)},
  };

  @SuppressWarnings("unchecked")
  public ElementTypeMap() {
    for (Object[] marker : standardMarkers) {
      StyleParser parser = new StyleParser();
      // The casts match the row layout: element 0 is the name and element 1 the kind set.
      parser.setKinds((EnumSet<ContentKind>) marker[1]);
      put((String) marker[0], parser);
    }
  }

  /**
   * The kinds of the marker as text; "" for an unknown marker.
   */
  public String get(String marker) {
    // This String overload sits beside the inherited get(Object). A call with a String argument
    // picks this one and returns text, not the parser.
    StyleParser parser = super.get(marker);
    return (parser != null) ? StyleParser.formatKinds(parser.getKinds()) : "";
  }

  /**
   * The marker's entry, or null for an unknown marker.
   */
  public StyleParser parse(String marker) {
    return super.get(marker);
  }

  public boolean hasStyle(String marker) {
    return containsKey(marker);
  }

  public void addStyle(String marker, StyleType type, EnumSet<ContentKind> kinds) {
    getStyleParser(marker, type).setKinds(kinds);
  }

  /**
   * The marker's entry, created when there is none.
   */
  public StyleParser getStyleParser(String marker, StyleType type) {
    // An existing entry keeps its kinds but always has its type overwritten with the one passed
    // in.
    StyleParser parser = super.get(marker);
    if (parser == null) {
      parser = new StyleParser();
      put(marker, parser);
    }
    parser.setType(type);
    return parser;
  }

  public EnumSet<ContentKind> getKinds(String marker) {
    StyleParser parser = super.get(marker);
    // An unknown marker gives a new empty set, so callers need no null check.
    return (parser != null) ? parser.getKinds() : EnumSet.noneOf(ContentKind.class);
  }
}
