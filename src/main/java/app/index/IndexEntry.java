package app.index;

import app.caption.Translation;

/**
 * One entry of an Index, with a value for each theme.
 */
public class IndexEntry {
  private final String name;
  private final Translation values = new Translation();

  public IndexEntry(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  /**
   * The value for the theme, else the first value; "" when there is none.
   */
  public String getText(String theme) {
    return values.getTextOrDefault(theme);
  }
}
