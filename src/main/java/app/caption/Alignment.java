/*
 * Three horizontal alignments, each paired with a lowercase label from getLabel; TextStyle
 * defaults to CENTER, and a static block indexes every constant by its label.
 */
package app.caption;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum Alignment {
  CENTER("center"),
  LEFT("left"),
  RIGHT("right");

  private static final Map<String, Alignment> byLabel = new HashMap<String, Alignment>();

  static {
    for (Alignment i : EnumSet.allOf(Alignment.class)) {
      byLabel.put(i.getLabel(), i);
    }
  }

  private String mLabel;

  Alignment(String label) {
    this.mLabel = label;
  }

  public String getLabel() {
    return mLabel;
  }
}
