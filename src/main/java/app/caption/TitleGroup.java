/*
 * Ordered TitlePair entries; addEntry parses a raw string into a pair, appends it and returns it.
 */
package app.caption;

import java.util.ArrayList;
import java.util.List;

public class TitleGroup {

  private List<TitlePair> entries;

  public TitleGroup() {
    entries = new ArrayList<TitlePair>();
  }

  public TitlePair addEntry(String entry) {
    TitlePair p = new TitlePair(entry);
    entries.add(p);
    return p;
  }

  public List<TitlePair> getEntries() {
    return entries;
  }
}
