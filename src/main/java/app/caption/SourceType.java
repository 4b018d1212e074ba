/*
 * Five source kinds, each with a name and a one-letter code; MediaSourceList builds ids from the
 * code, such as "d2". The static block puts both names and codes into one map.
 */
package app.caption;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum SourceType {
  NONE("none", "n"),
  ASSETS("assets", "a"),
  FOLDER("folder", "f"),
  DOWNLOAD("download", "d"),
  FCBH("fcbh", "h");

  private static final Map<String, SourceType> byKey = new HashMap<String, SourceType>();

  static {
    for (SourceType i : EnumSet.allOf(SourceType.class)) {
      byKey.put(i.getName(), i);
      byKey.put(i.getCode(), i);
    }
  }

  private final String name;
  private final String code;

  SourceType(String name, String code) {
    this.name = name;
    this.code = code;
  }

  public String getCode() {
    return code;
  }

  public String getName() {
    return name;
  }

  /**
   * So "download" and "d" both give DOWNLOAD; null or an unknown key gives null.
   */
  public static SourceType fromKey(String key) {
    if (key != null) {
      return byKey.get(key);
    } else {
      return null;
    }
  }
}
