/*
 * Three layout modes, each tied to a fixed string key. A map built once when the enum loads turns
 * a key back into its mode.
 */
package app.render;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * How the reading screen shows collections: one pane, two panes, or verse by verse.
 */
public enum LayoutMode {
  SINGLE_PANE("single-pane"),
  TWO_PANE("two-pane"),
  VERSE_BY_VERSE("verse-by-verse");

  /**
   * Filled in the static block below with every constant's key, so fromKey is one map lookup, e.g.
   * "two-pane" gives TWO_PANE.
   */
  private static final Map<String, LayoutMode> byKey = new HashMap<String, LayoutMode>();

  static {
    for (LayoutMode mode : EnumSet.allOf(LayoutMode.class)) {
      byKey.put(mode.key, mode);
    }
  }

  private final String key;

  LayoutMode(String key) {
    this.key = key;
  }

  public String getKey() {
    return key;
  }

  /**
   * Null for an unknown key.
   */
  public static LayoutMode fromKey(String key) {
    return (key != null) ? byKey.get(key) : null;
  }
}
