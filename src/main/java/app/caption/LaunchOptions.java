package app.caption;

/**
 * The text of the About page.
 */
public class LaunchOptions {
  private String value = "";

  public String getValue() {
    return value;
  }

  public void setText(String text) {
    this.value = text;
  }
}
