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
   * The cue with the highest verse, and within it the highest part, whatever the list order. For
   * example, (3,2) then (4,0) then (3,5) returns (4,0). Empty chapters return null.
   */
  public Cue findLastCue() {
    int maxVerse = 0;
    int maxPart = 0;
    Cue last = null;
    for (Cue c : this) {
      if (last == null || c.getStartIndex() > maxVerse || (c.getStartIndex() == maxVerse && c.getLength() > maxPart)) {
        maxVerse = c.getStartIndex();
        maxPart = c.getLength();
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
      if (StringUtils.normalize(c.getValue()).equalsIgnoreCase(find)) {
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
      if (c.getStartIndex() == verse && c.getLength() == part) {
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

  /**
   * The image of exactly this width and height (kept as the cue's start index and length), or
   * null.
   */
  public Cue getScaled(int width, int height) {
    return findCueAt(width, height);
  }

  /**
   * The first image, or null when there is none.
   */
  public Cue getDefault() {
    return isEmpty() ? null : get(0);
  }
}
