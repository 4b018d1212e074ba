/*
 * Maps the string "arrow" to its play button style.
 */
package app.caption;

/**
 * The look of the audio play button.
 */
public enum PlayButtonStyle {
  ARROW("arrow");

  private final String value;

  PlayButtonStyle(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }

  /**
   * The style with the value; unknown values give ARROW.
   */
  public static PlayButtonStyle fromString(String value) {
    for (PlayButtonStyle style : values()) {
      // A null value matches nothing and falls through to ARROW.
      if (style.value.equals(value)) {
        return style;
      }
    }
    return ARROW;
  }
}
