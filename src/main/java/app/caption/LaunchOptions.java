package app.caption;

/**
 * The text of the About page.
 */
public class LaunchOptions {
  private String value = "";
  private boolean enabled;

  public String getValue() {
    return value;
  }

  public void setText(String text) {
    this.value = text;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }
}
