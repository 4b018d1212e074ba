/*
 * A named list of IndexEntry objects, kept in insertion order and searched by entry name.
 */
package app.index;

import java.util.ArrayList;

/**
 * A named table of entries, such as the colour dictionary "main".
 */
public class Index extends ArrayList<IndexEntry> {
  private final String name;

  public Index(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  /**
   * Linear search that returns the first entry with that exact name, or null.
   */
  public IndexEntry findEntry(String key) {
    for (IndexEntry entry : this) {
      if (entry.getName().equals(key)) {
        return entry;
      }
    }
    return null;
  }

  /**
   * Always appends, even when the key already exists; findEntry would then keep returning the
   * earlier entry.
   */
  public IndexEntry createEntry(String key) {
    IndexEntry entry = new IndexEntry(key);
    add(entry);
    return entry;
  }
}
