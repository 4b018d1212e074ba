/*
 * Two colour modes, NONE and CUSTOM, each with a lowercase label; ColorSettings starts at NONE and
 * switches to CUSTOM whenever a colour is set.
 */
package app.caption;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum ColorMode {
  NONE("none"),
  CUSTOM("custom");

  private static final Map<String, ColorMode> byLabel = new HashMap<String, ColorMode>();

  static {
    for (ColorMode type : EnumSet.allOf(ColorMode.class)) {
      byLabel.put(type.getLabel(), type);
    }
  }

  private String mLabel;

  ColorMode(String label) {
    this.mLabel = label;
  }

  public String getLabel() {
    return mLabel;
  }
}
