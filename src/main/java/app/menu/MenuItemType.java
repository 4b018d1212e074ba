/*
 * Maps the configuration keys "link", "facebook" and "app-rating" to menu link types and back.
 */
package app.menu;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * What a menu link opens: a web or phone link, the Facebook page, or the app's store listing for
 * rating.
 */
public enum MenuItemType {
  LINK("link"),
  FACEBOOK("facebook"),
  APP_RATING("app-rating");

  private static final Map<String, MenuItemType> byKey = new HashMap<String, MenuItemType>();

  static {
    // Filled once when the class loads from every constant, so each key must be unique or a later
    // constant replaces an earlier one.
    for (MenuItemType i : EnumSet.allOf(MenuItemType.class)) {
      byKey.put(i.getKey(), i);
    }
  }

  private final String key;

  MenuItemType(String key) {
    this.key = key;
  }

  /**
   * A null or unknown key gives null.
   */
  public static MenuItemType fromKey(String key) {
    // The lookup is case-sensitive, so "Link" gives null just as an unlisted key does.
    return (key != null) ? byKey.get(key) : null;
  }

  public String getKey() {
    return key;
  }
}
