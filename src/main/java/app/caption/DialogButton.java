/*
 * Seven dialog buttons, each paired with a lowercase label such as "sign-out"; a static block maps
 * every label to its constant at class load for fromLabel.
 */
package app.caption;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum DialogButton {
  OK("ok"),
  CANCEL("cancel"),
  YES("yes"),
  NO("no"),
  CLOSE("close"),
  DELETE("delete"),
  SIGN_OUT("sign-out");

  private static final Map<String, DialogButton> byLabel = new HashMap<String, DialogButton>();

  static {
    for (DialogButton i : EnumSet.allOf(DialogButton.class)) {
      byLabel.put(i.getLabel(), i);
    }
  }

  private final String label;

  DialogButton(String label) {
    this.label = label;
  }

  /**
   * Exact, case-sensitive lookup; null or an unknown label returns null.
   */
  public static DialogButton fromLabel(String label) {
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
