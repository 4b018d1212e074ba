/*
 * Describes one theme by name, with enabled and default flags that start false and are set after
 * construction.
 */
package app.index;

/**
 * A colour theme, such as "Dark".
 */
public class IndexField {
  public static final String DEFAULT_THEME = "Normal";
  /**
   * The plain value of an entry, for IndexEntry.getFieldValue.
   */
  public static final IndexField VALUE = new IndexField("value");

  private final String name;
  private boolean enabled;
  private boolean defaultTheme;

  /**
   * The name is the key IndexEntry looks values up by, so it must match the theme keys stored with
   * putMapping.
   */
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

  public void setDefault(boolean defaultTheme) {
    this.defaultTheme = defaultTheme;
  }
}
