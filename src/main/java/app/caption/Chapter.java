package app.caption;

import app.util.StringUtils;

import java.util.ArrayList;

public class Chapter extends ArrayList<Cue> {
  private String name;

  public Chapter(String name) {
    this.name = name;
  }

  public Cue addCue() {
    Cue cue = new Cue();
    this.add(cue);
    return cue;
  }

  /**
   * A cue replaces the current last when either its verse or its part is larger, so the result
   * depends on list order. For example, (3,2) then (4,0) then (3,5) returns (3,5). Empty chapters
   * return null.
   */
  public Cue findLastCue() {
    int max1 = 0;
    int max2 = 0;
    Cue last = null;
    for (Cue c : this) {
      if (c.getVerse() > max1 || c.getPart() > max2) {
        max1 = c.getVerse();
        max2 = c.getPart();
        last = c;
      }
    }
    return last;
  }

  /**
   * Both sides are normalized and compared ignoring case; the first match wins.
   */
  public Cue findCue(String verse) {
    String find = StringUtils.normalize(verse);
    for (Cue c : this) {
      if (StringUtils.normalize(c.getReference()).equalsIgnoreCase(find)) {
        return c;
      }
    }
    return null;
  }

  /**
   * Returns the first cue with exactly this verse and part, or null.
   */
  public Cue findCueAt(int verse, int part) {
    for (Cue c : this) {
      if (c.getVerse() == verse && c.getPart() == part) {
        return c;
      }
    }
    return null;
  }

  public String getName() {
    return name;
  }

  public boolean hasCue(String verse) {
    return findCue(verse) != null;
  }
}
