/*
 * A project with a changeable name and one Translation made in the constructor; createItem passes
 * each key and value to its putEntry and returns the resulting entry.
 */
package app.caption;

/**
 * A named project holding key-value settings.
 */
public class Project {
  private String name;
  private final Translation settings;

  public Project(String name) {
    this.name = name;
    this.settings = new Translation();
  }

  public TranslationEntry createItem(String key, String value) {
    return settings.putEntry(key, value);
  }

  public String getName() {
    return name;
  }

  public Translation getSettings() {
    return settings;
  }

  public void setName(String name) {
    this.name = name;
  }
}
