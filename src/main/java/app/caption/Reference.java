/*
 * Maps the setting strings for audio download mode to constants, through a table built when the
 * class loads.
 */
package app.caption;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * How audio is downloaded: always asking first, automatically, or automatically on Wi-Fi only.
 */
public enum Reference {
  ALWAYS_PROMPT("always-prompt"),
  AUTOMATIC("automatic"),
  AUTOMATIC_IF_WIFI("automatic-if-wifi");

  private static final Map<String, Reference> byValue = new HashMap<String, Reference>();

  static {
    for (Reference i : EnumSet.allOf(Reference.class)) {
      // Each constant is stored under its value string, for example "automatic-if-wifi".
      byValue.put(i.getValue(), i);
    }
  }

  private final String value;

  Reference(String value) {
    this.value = value;
  }

  /**
   * Unknown values and null give ALWAYS_PROMPT.
   */
  public static Reference fromValue(String value) {
    // The lookup is case-sensitive: "Automatic" gives ALWAYS_PROMPT, because prompting is the
    // fallback.
    Reference mode = value != null ? byValue.get(value) : null;
    return mode != null ? mode : ALWAYS_PROMPT;
  }

  public String getValue() {
    return value;
  }
}
