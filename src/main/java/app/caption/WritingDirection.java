package app.caption;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps the codes "LTR" and "RTL" to writing directions. fromCode never returns null: it tries an
 * exact match, then a case-insensitive match for "rtl", and otherwise falls back to left-to-right.
 * isRightToLeft reads the stored code.
 */
public enum WritingDirection {
  LEFT_TO_RIGHT("LTR"),
  RIGHT_TO_LEFT("RTL");

  private static final Map<String, WritingDirection> byCode = new HashMap<String, WritingDirection>();

  static {
    for (WritingDirection i : EnumSet.allOf(WritingDirection.class)) {
      byCode.put(i.getCode(), i);
    }
  }

  private String code;

  WritingDirection(String code) {
    this.code = code;
  }

  /**
   * Never returns null: exact codes match first, then any case of "rtl" gives RIGHT_TO_LEFT, and
   * everything else, including null, gives LEFT_TO_RIGHT.
   */
  public static WritingDirection fromCode(String code) {
    WritingDirection direction = null;
    if (code != null) {
      // Only the exact codes "LTR" and "RTL" are in the table.
      direction = byCode.get(code);
    }
    if (direction == null) {
      // "rtl" or "Rtl" reaches here and gives RIGHT_TO_LEFT; "ltr" is not in the table either and
      // falls to LEFT_TO_RIGHT.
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
