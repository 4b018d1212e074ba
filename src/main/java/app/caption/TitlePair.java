/*
 * Splits one raw entry into a primary and a secondary text around a pipe.
 */
package app.caption;

import app.util.StringUtils;

import java.util.List;

public class TitlePair {

  private String primary;
  private String secondary;

  public TitlePair(String entry) {
    String text;
    // A pipe not at the start gives trimmed parts, so "one | two" yields "one" and "two"; no pipe,
    // or a leading one, keeps the untrimmed entry as both. A single segment after splitting
    // returns early with secondary null.
    if (entry.contains("|") && !entry.startsWith("|")) {
      List<String> segments = StringUtils.split(entry, '|');
      this.primary = segments.get(0).trim();
      if (segments.size() > 1) {
        text = segments.get(1).trim();
      } else {
        return;
      }
    } else {
      this.primary = entry;
      text = entry;
    }
    this.secondary = text;
  }

  public String getSecondary() {
    return secondary;
  }

  public String getPrimary() {
    return primary;
  }

}
