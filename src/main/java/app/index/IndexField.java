package app.index;

/**
 * A colour theme, such as "Dark".
 */
public class IndexField {
  public static final String DEFAULT_THEME = "Normal";

  private final String name;
  private boolean enabled;

  public IndexField(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }
}
