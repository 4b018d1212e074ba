/*
 * An ordered list of key-value options. putSetting keeps at most one entry per key by updating the
 * existing entry in place. The typed getters and setters convert through StringUtils and fall back
 * to "", 0, 0f or false when a key is missing.
 */
package app.caption;

import app.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Options as key-value pairs, in the order they were put.
 */
public class BookOptions extends ArrayList<OptionEntry> {

  public OptionEntry getSetting(String key) {
    // A linear scan that returns the first entry with the key. If duplicates were added directly
    // through ArrayList.add, only the first one is ever found.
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
    // A present key with a null value also gives "".
    return entry != null && entry.getValue() != null ? entry.getValue() : "";
  }

  public boolean hasValue(String key) {
    return StringUtils.hasText(getString(key));
  }

  /**
   * True for "true" in any case.
   */
  public boolean isEnabled(String key) {
    return StringUtils.toBoolean(getString(key), false);
  }

  public String getStringOrDefault(String key, String defaultValue) {
    // Decided by whether the key is present, not by its value: a key set to null or "" gives ""
    // rather than the default.
    return hasKey(key) ? getString(key) : defaultValue;
  }

  /**
   * Puts the value only when the key is absent.
   */
  public void setDefault(String key, String value) {
    if (!hasKey(key)) {
      // Goes through putSetting, so the option is added at the end of the list.
      putSetting(key, value);
    }
  }

  public void overrideValue(String key, String value) {
    putSetting(key, value);
  }

  public OptionEntry putSetting(String key, String value) {
    OptionEntry entry = getSetting(key);
    // A new key is appended, which keeps insertion order. An existing key keeps its position and
    // only its value changes.
    if (entry == null) {
      entry = new OptionEntry(key, value);
      add(entry);
    } else {
      entry.setValue(value);
    }
    return entry;
  }

  public void putBoolean(String key, boolean value) {
    putSetting(key, StringUtils.booleanToString(value));
  }

  public void removeKey(String key) {
    // When the key is absent, getSetting gives null and nothing is removed.
    remove(getSetting(key));
  }

  public void putString(String key, String value) {
    putSetting(key, value);
  }

  /**
   * The number the key is set to; 0 when it is not set.
   */
  public int getInt(String key) {
    return getInt(key, 0);
  }

  public int getInt(String key, int defaultValue) {
    // hasValue checks first, so a missing or blank value gives the default instead of being
    // parsed.
    return hasValue(key) ? StringUtils.toInt(getString(key)) : defaultValue;
  }

  /**
   * The number the key is set to, such as 1.0 for "audio-speed"; 0 when it is not set or not a
   * number.
   */
  public float getFloat(String key) {
    List<Float> numbers = StringUtils.parseFloats(getString(key));
    // Only the first number is used: a value holding "1.5 2" gives 1.5.
    return !numbers.isEmpty() ? numbers.get(0) : 0f;
  }

  public void putInt(String key, int value) {
    putSetting(key, Integer.toString(value));
  }
}
