/*
 * Ordered chapter list; findChapter returns the first chapter whose name equals the given one
 * exactly, or null.
 */
package app.caption;

import java.util.ArrayList;

public class ChapterList extends ArrayList<Chapter> {

  public Chapter addChapter(String name) {
    Chapter c = new Chapter(name);
    add(c);
    return c;
  }

  public Chapter findChapter(String name) {
    for (Chapter c : this) {
      if (c.getName().equals(name)) {
        return c;
      }
    }
    return null;
  }

}
