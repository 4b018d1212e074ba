/*
 * Portrait and landscape, each paired with a lowercase label; a static map filled at class load
 * lets fromLabel turn a label back into its constant.
 */
package app.caption;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum Orientation {
  PORTRAIT("portrait"),
  LANDSCAPE("landscape");

  private static final Map<String, Orientation> byLabel = new HashMap<String, Orientation>();

  static {
    for (Orientation i : EnumSet.allOf(Orientation.class)) {
      byLabel.put(i.getLabel(), i);
    }
  }

  private String label;

  Orientation(String label) {
    this.label = label;
  }

  /**
   * Null or unknown labels give null; matching is exact.
   */
  public static Orientation fromLabel(String label) {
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
