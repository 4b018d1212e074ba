/*
 * Keeps an entry's per-theme values in one Translation keyed by theme name. Reads go through its
 * default-aware lookup; writes go through putEntry, or through addEntry when copying.
 */
package app.index;

import app.caption.Translation;
import app.caption.TranslationEntry;
import app.color.ColorMapping;

import java.util.ArrayList;
import java.util.List;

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

  /**
   * Looked up like getText, by the field's name.
   */
  public String getFieldValue(IndexField field) {
    // The field's name serves as the theme key, so IndexField.VALUE looks up the key "value".
    return getText(field.getName());
  }

  public void putMapping(String theme, String value) {
    values.putEntry(theme, value);
  }

  /**
   * A new list on each call, so a mapping can drop itself while the list is walked.
   */
  public List<ColorMapping> getMappings() {
    List<ColorMapping> mappings = new ArrayList<>();
    for (TranslationEntry value : values) {
      // Each ColorMapping gets the shared Translation together with one of its entries.
      mappings.add(new ColorMapping(values, value));
    }
    return mappings;
  }

  /**
   * Replaces the values with those of the other entry.
   */
  public void copyFrom(IndexEntry other) {
    // Clearing first means keys that exist only here do not survive the copy.
    values.clear();
    for (TranslationEntry value : other.values) {
      values.addEntry(value.getKey(), value.getText());
    }
  }
}
