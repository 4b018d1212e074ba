/*
 * Eight screen positions, four edges and four corners, each paired with a lowercase label such as
 * "top-left"; a static block maps labels to constants at class load for fromLabel.
 */
package app.caption;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum ScreenEdge {
  TOP("top"),
  LEFT("left"),
  RIGHT("right"),
  BOTTOM("bottom"),
  TOP_LEFT("top-left"),
  BOTTOM_LEFT("bottom-left"),
  TOP_RIGHT("top-right"),
  BOTTOM_RIGHT("bottom-right");

  private static final Map<String, ScreenEdge> byLabel = new HashMap<String, ScreenEdge>();

  static {
    for (ScreenEdge i : EnumSet.allOf(ScreenEdge.class)) {
      byLabel.put(i.getLabel(), i);
    }
  }

  private String label;

  ScreenEdge(String label) {
    this.label = label;
  }

  /**
   * Null or an unknown label returns null, so callers must handle a missing edge.
   */
  public static ScreenEdge fromLabel(String label) {
    if (label != null) {
      return byLabel.get(label);
    } else {
      return null;
    }
  }

  public String getLabel() {
    return label;
  }
}
