/*
 * Text effects NONE, SHADOW and GLOW, each with a lowercase label from getLabel; TextStyle
 * defaults to GLOW, and a static map indexes them by label.
 */
package app.caption;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum EffectType {
  NONE("none"),
  SHADOW("shadow"),
  GLOW("glow");

  private static final Map<String, EffectType> byLabel = new HashMap<String, EffectType>();

  static {
    for (EffectType type : EnumSet.allOf(EffectType.class)) {
      byLabel.put(type.getLabel(), type);
    }
  }

  private String mLabel;

  EffectType(String label) {
    this.mLabel = label;
  }

  public String getLabel() {
    return mLabel;
  }
}
