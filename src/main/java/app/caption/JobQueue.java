package app.caption;

import java.util.ArrayList;

public class JobQueue extends ArrayList<Device> {

  public Device findEntry(String name) {
    for (Device entry : this) {
      if (name.equals(entry.getAlias())) {
        return entry;
      }
    }
    return null;
  }
}
