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
}
