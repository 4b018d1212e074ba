/*
 * A list of tab settings searched by id, which appends a new entry whenever it is asked for an id
 * it does not yet hold.
 */
package app.tabs;

import app.settings.TabSettings;

import java.util.ArrayList;

/**
 * The kinds of book tab that the app definition names.
 */
public class BookTabs extends ArrayList<TabSettings> {

  /**
   * The tab kind with the id, created when there is none.
   */
  public TabSettings findTab(String id) {
    for (TabSettings tab : this) {
      if (tab.getId().equals(id)) {
        return tab;
      }
    }
    TabSettings tab = new TabSettings(id);
    add(tab);
    return tab;
  }
}
