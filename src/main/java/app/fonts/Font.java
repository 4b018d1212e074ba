/*
 * Describes one font: an id fixed at construction, names and a format set afterwards, and
 * free-form properties in a map. Two keys of that map are read back by the language-override and
 * feature-settings accessors.
 */
package app.fonts;

import java.util.HashMap;
import java.util.Map;

/**
 * One font face.
 */
public class Font {
  private final String id;
  private String name = "";
  private String displayName = "";
  private String family = "";
  /**
   * Unlike the string fields above, format starts as null until setFormat is called.
   */
  private String format;
  /**
   * setProperty overwrites any earlier value under the same key. The has methods test for the key,
   * so a property stored with a null value still counts as present while its getter returns null.
   */
  private final Map<String, String> properties = new HashMap<>();

  public Font(String id) {
    this.id = id;
  }

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  public void setFamily(String family) {
    this.family = family;
  }

  public void setFormat(String format) {
    this.format = format;
  }

  public boolean hasLanguageOverride() {
    return properties.containsKey("font-language-override");
  }

  public String getLanguageOverride() {
    return properties.get("font-language-override");
  }

  public boolean hasFeatureSettings() {
    return properties.containsKey("font-feature-settings");
  }

  public String getFeatureSettings() {
    return properties.get("font-feature-settings");
  }

  public String getFormat() {
    return format;
  }

  public String getFamily() {
    return family;
  }

  public void setProperty(String property, String value) {
    properties.put(property, value);
  }
}
