/*
 * Lists keyboards in creation order and looks them up by id.
 */
package app.keyboard;

import java.util.ArrayList;

/**
 * The keyboards of the app.
 */
public class KeyboardList extends ArrayList<EntryStyle> {

  /**
   * Always appends, even for an id already present, in which case getStyle keeps returning the
   * first keyboard.
   */
  public EntryStyle createKeyboard(String id) {
    EntryStyle keyboard = new EntryStyle(id);
    add(keyboard);
    return keyboard;
  }

  /**
   * Null when there is no keyboard with that id.
   */
  public EntryStyle getStyle(String id) {
    for (EntryStyle keyboard : this) {
      if (keyboard.getId().equals(id)) {
        return keyboard;
      }
    }
    return null;
  }
}
