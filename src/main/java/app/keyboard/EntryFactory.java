/*
 * A single enum instance that builds EditText fields for an activity and keeps the EntryStyle set
 * on it.
 */
package app.keyboard;

import android.app.Activity;
import android.widget.EditText;

/**
 * Makes the text entries that are typed with one of the app's own keyboards rather than the
 * system's: such an entry never opens the system keyboard.
 */
public enum EntryFactory {
  INSTANCE;

  private EntryStyle style;

  public EditText createEntry(Activity activity) {
    EditText entry = new EditText(activity);
    // Focusing the field no longer raises the system soft keyboard, so its text has to come from
    // another input.
    entry.setShowSoftInputOnFocus(false);
    return entry;
  }

  /**
   * The keyboard the entries are typed with.
   */
  public void setStyle(EntryStyle style) {
    this.style = style;
  }
}
