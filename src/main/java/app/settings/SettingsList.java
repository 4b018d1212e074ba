/*
 * An ordered list of settings entries, with helpers that create, drop and look up entries by key.
 */
package app.settings;

import java.util.ArrayList;

/**
 * The entries of the settings page, in order.
 */
public class SettingsList extends ArrayList<SettingItem> {

  public SettingItem addItem(SettingType type) {
    SettingItem item = new SettingItem(type);
    add(item);
    return item;
  }

  /**
   * Takes the entry with the key off the page.
   */
  public void hideOption(String key) {
    // Removes every entry with the key, not just the first. The key must not be null, because it
    // is the receiver of equals; entries without a key never match.
    removeIf(item -> key.equals(item.getKey()));
  }

  /**
   * The entry with the key, or null when the page has none.
   */
  public SettingItem findSetting(String key) {
    for (SettingItem item : this) {
      if (key.equals(item.getKey())) {
        return item;
      }
    }
    return null;
  }
}
