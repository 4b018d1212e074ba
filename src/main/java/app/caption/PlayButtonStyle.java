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
}
