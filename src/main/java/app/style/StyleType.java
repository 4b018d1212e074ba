/*
 * Maps each style type to its text key, and back from key to type through a lookup table filled
 * once when the enum is loaded.
 */
package app.style;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Whether a style applies to characters or to whole paragraphs.
 */
public enum StyleType {
  CHARACTER_STYLE("character"),
  PARAGRAPH_STYLE("paragraph");

  private static final Map<String, StyleType> byKey = new HashMap<String, StyleType>();

  static {
    for (StyleType i : EnumSet.allOf(StyleType.class)) {
      byKey.put(i.getKey(), i);
    }
  }

  private final String key;

  StyleType(String key) {
    this.key = key;
  }

  /**
   * A null or unknown key gives null.
   */
  public static StyleType fromKey(String key) {
    // Keys match exactly: "paragraph" gives PARAGRAPH_STYLE, "Paragraph" gives null.
    return (key != null) ? byKey.get(key) : null;
  }

  public String getKey() {
    return key;
  }
}
