package app.caption;

import java.util.ArrayList;

/**
 * Options as key-value pairs, in the order they were put.
 */
public class BookOptions extends ArrayList<OptionEntry> {

  public OptionEntry getSetting(String key) {
    for (OptionEntry entry : this) {
      if (entry.getKey().equals(key)) {
        return entry;
      }
    }
    return null;
  }

  public boolean hasKey(String key) {
    return getSetting(key) != null;
  }

  /**
   * A missing key gives "".
   */
  public String getString(String key) {
    OptionEntry entry = getSetting(key);
    return entry != null && entry.getValue() != null ? entry.getValue() : "";
  }

  public OptionEntry putSetting(String key, String value) {
    OptionEntry entry = getSetting(key);
    if (entry == null) {
      entry = new OptionEntry(key, value);
      add(entry);
    } else {
      entry.setValue(value);
    }
    return entry;
  }

  public void putString(String key, String value) {
    putSetting(key, value);
  }
}
