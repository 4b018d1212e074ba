/*
 * Names the four places a video or illustration can hang from its reference, each with the
 * lowercase key used in stored data, and maps a key back to its constant.
 */
package app.video;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Where a video or illustration goes relative to its reference: at the top or bottom of the page,
 * or before or after the verse.
 */
public enum HookPoint {
  TOP("top"),
  BOTTOM("bottom"),
  BEFORE("before"),
  AFTER("after");

  private static final Map<String, HookPoint> byKey = new HashMap<String, HookPoint>();

  static {
    // The map is filled once, when the enum loads; keys are matched with their case, so "Top"
    // gives null from fromKey.
    for (HookPoint i : EnumSet.allOf(HookPoint.class)) {
      byKey.put(i.getKey(), i);
    }
  }

  private final String key;

  HookPoint(String key) {
    this.key = key;
  }

  /**
   * A null or unknown key gives null.
   */
  public static HookPoint fromKey(String key) {
    return (key != null) ? byKey.get(key) : null;
  }

  public String getKey() {
    return key;
  }
}
