/*
 * Holds a flag and a string for the About page. The string starts empty.
 */
package app.caption;

/**
 * The About page: whether the app has one, and the file of the assets its text is read from.
 */
public class LaunchOptions {
  /**
   * Starts as "", so getValue is never null unless setText is given null.
   */
  private String value = "";
  private boolean enabled;

  public String getValue() {
    return value;
  }

  public void setText(String text) {
    this.value = text;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }
}
