/*
 * Pairs one translation entry with the translation that holds it, so the entry can remove itself
 * from its owner.
 */
package app.color;

import app.caption.Translation;
import app.caption.TranslationEntry;

/**
 * One theme's value of a colour entry, such as "Dark" to "#000000". The value may also name
 * another colour of the dictionary.
 */
public class ColorMapping {
  private final Translation mappings;
  private final TranslationEntry mapping;

  public ColorMapping(Translation mappings, TranslationEntry mapping) {
    this.mappings = mappings;
    this.mapping = mapping;
  }

  /**
   * Drops this mapping from its entry when its value names the given colour, so the entry no
   * longer refers to that colour.
   */
  public void removeTheme(String color) {
    // The comparison is exact and case-sensitive; color must not be null, because equals is called
    // on it.
    if (color.equals(mapping.getText())) {
      mappings.remove(mapping);
    }
  }
}
