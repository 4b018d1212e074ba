/*
 * Five lock modes, each keyed by a short code such as "calc"; a static block maps every code to
 * its constant at class load.
 */
package app.caption;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum LockMode {
  ANY_DEVICE("any"),
  RESTRICTED_DEVICES("restricted"),
  CODE_REQUIRED("code"),
  CALCULATOR("calc"),
  REGISTER("register");

  private static final Map<String, LockMode> byCode = new HashMap<String, LockMode>();

  static {
    for (LockMode i : EnumSet.allOf(LockMode.class)) {
      byCode.put(i.getCode(), i);
    }
  }

  private String mCode;

  LockMode(String value) {
    this.mCode = value;
  }

  /**
   * Exact, case-sensitive; null or an unknown code returns null rather than throwing.
   */
  public static LockMode fromCode(String code) {
    if (code != null) {
      return byCode.get(code);
    } else {
      return null;
    }
  }

  public String getCode() {
    return mCode;
  }
}
