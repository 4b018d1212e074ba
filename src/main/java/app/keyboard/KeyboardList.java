package app.keyboard;

import java.util.ArrayList;

/**
 * The keyboards of the app.
 */
public class KeyboardList extends ArrayList<EntryStyle> {

  public EntryStyle createKeyboard(String id) {
    EntryStyle keyboard = new EntryStyle(id);
    add(keyboard);
    return keyboard;
  }
}
