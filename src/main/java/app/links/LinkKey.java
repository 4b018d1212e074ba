/*
 * Maps the configuration keys "none" and "branch-link-domain" to link roles and back.
 */
package app.links;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * What a configured link is for.
 */
public enum LinkKey {
  NONE("none"),
  BRANCH_LINK_DOMAIN("branch-link-domain");

  private static final Map<String, LinkKey> byKey = new HashMap<String, LinkKey>();

  static {
    // Filled once when the class loads from every constant; keys must be unique.
    for (LinkKey i : EnumSet.allOf(LinkKey.class)) {
      byKey.put(i.getKey(), i);
    }
  }

  private final String key;

  LinkKey(String key) {
    this.key = key;
  }

  /**
   * A null or unknown key gives null.
   */
  public static LinkKey fromKey(String key) {
    // The lookup is case-sensitive, and an unlisted key gives null.
    return (key != null) ? byKey.get(key) : null;
  }

  public String getKey() {
    return key;
  }
}
