package app.caption;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum TextDirection2 {
  LEFT_TO_RIGHT("LTR"),
  RIGHT_TO_LEFT("RTL");

  private static final Map<String, TextDirection2> byCode = new HashMap<String, TextDirection2>();

  static {
    for (TextDirection2 i : EnumSet.allOf(TextDirection2.class)) {
      byCode.put(i.getCode(), i);
    }
  }

  private String code;

  TextDirection2(String code) {
    this.code = code;
  }

  /**
   * Never returns null: exact codes match first, then any case of "rtl" gives RIGHT_TO_LEFT, and
   * everything else, including null, gives LEFT_TO_RIGHT.
   */
  public static TextDirection2 fromCode(String code) {
    TextDirection2 direction = null;
    if (code != null) {
      direction = byCode.get(code);
    }
    if (direction == null) {
      if (code != null && code.equalsIgnoreCase("rtl")) {
        direction = RIGHT_TO_LEFT;
      } else {
        direction = LEFT_TO_RIGHT;
      }
    }
    return direction;
  }

  public String getCode() {
    return code;
  }

  /**
   * Compares the stored code, which is exactly "RTL" only for RIGHT_TO_LEFT.
   */
  public boolean isRightToLeft() {
    return code.equals("RTL");
  }
}
