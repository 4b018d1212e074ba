/*
 * A list of TitleGroup; addGroup appends a new empty group and returns it.
 */
package app.caption;

import java.util.ArrayList;

public class GroupList extends ArrayList<TitleGroup> {
  public TitleGroup addGroup() {
    TitleGroup g = new TitleGroup();
    this.add(g);
    return g;
  }
}
