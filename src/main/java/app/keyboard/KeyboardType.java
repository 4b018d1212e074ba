/*
 * Maps the configuration keys "none", "text" and "language" to space-bar types and back.
 */
package app.keyboard;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * What the space bar of a keyboard shows.
 */
public enum KeyboardType {
  NONE("none"),
  TEXT("text"),
  LANGUAGE("language");

  private static final Map<String, KeyboardType> byKey = new HashMap<String, KeyboardType>();

  static {
    // Filled once when the class loads from every constant, so each key must be unique or a later
    // constant replaces an earlier one.
    for (KeyboardType i : EnumSet.allOf(KeyboardType.class)) {
      byKey.put(i.getKey(), i);
    }
  }

  private final String key;

  KeyboardType(String key) {
    this.key = key;
  }

  /**
   * A null or unknown key gives null.
   */
  public static KeyboardType fromKey(String key) {
    // The lookup is case-sensitive, so "Text" gives null.
    return (key != null) ? byKey.get(key) : null;
  }

  public String getKey() {
    return key;
  }
}
