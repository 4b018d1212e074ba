/*
 * Maps the setting strings "normal" and "large" to play button sizes.
 */
package app.caption;

/**
 * The size of the audio play button.
 */
public enum ButtonSize {
  NORMAL("normal"),
  LARGE("large");

  private final String value;

  ButtonSize(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }

  /**
   * The size with the name, as the app's settings give it; NORMAL for a name that is none of them.
   */
  public static ButtonSize fromName(String name) {
    for (ButtonSize size : values()) {
      // Case-sensitive, and null matches nothing: "Large" or null gives NORMAL.
      if (size.value.equals(name)) {
        return size;
      }
    }
    return NORMAL;
  }
}
