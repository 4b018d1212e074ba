/*
 * A list of IndexField entries searched by name. findField uses exact, case-sensitive equals,
 * returns the first match, so an earlier duplicate wins, and returns null when nothing matches.
 */
package app.palette;

import app.index.IndexField;

import java.util.ArrayList;

/**
 * The colour themes of the app.
 */
public class EntryList extends ArrayList<IndexField> {

  public IndexField findField(String name) {
    for (IndexField field : this) {
      if (field.getName().equals(name)) {
        return field;
      }
    }
    return null;
  }

  public boolean containsTheme(String name) {
    return findField(name) != null;
  }
}
