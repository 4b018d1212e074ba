/*
 * A key-value pair with a fixed key and a changeable value.
 */
package app.caption;

import app.util.StringUtils;

/**
 * One option of a BookOptions list.
 */
public class OptionEntry {
  private final String key;
  /**
   * Changed in place by BookOptions.putSetting, which keeps the entry's position in the list.
   */
  private String value;

  public OptionEntry(String key, String value) {
    this.key = key;
    this.value = value;
  }

  public String getKey() {
    return key;
  }

  public String getValue() {
    return value;
  }

  public int getIntValue() {
    // The conversion is left to StringUtils.toInt.
    return StringUtils.toInt(value);
  }

  public void setValue(String value) {
    this.value = value;
  }
}
