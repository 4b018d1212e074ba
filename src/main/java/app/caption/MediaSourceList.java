/*
 * Ordered list of MediaSource entries with helpers to add, find, count and remove them.
 * addSourceOfType names a new source from its type's code plus the number nextId picks with
 * countOfType and findSourceById, so the id is not already in the list.
 */
package app.caption;

import app.util.StringUtils;

import java.util.ArrayList;

public class MediaSourceList extends ArrayList<MediaSource> {
  public MediaSourceList() {
  }

  public MediaSource addSource(String id) {
    MediaSource m = new MediaSource(id);
    add(m);
    return m;
  }

  public MediaSource addSourceOfType(SourceType type) {
    MediaSource m = new MediaSource(nextId(type));
    m.setType(type);
    add(m);
    return m;
  }

  public MediaSource findEnabledSource() {
    for (MediaSource m : this) {
      if (m.isEnabled()) {
        return m;
      }
    }
    return null;
  }

  public String getActiveId() {
    MediaSource m = findEnabledSource();
    // The first enabled source's id wins; with none enabled it falls back to the first entry's id,
    // and an empty list gives an empty string.
    return m != null ? m.getId() : getFirstId();
  }

  public String getFirstId() {
    return this.size() > 0 ? this.get(0).getId() : "";
  }

  public MediaSource findSourceById(String id) {
    // Null or empty ids match nothing, and entries whose own id is empty are skipped.
    if (StringUtils.isNotEmpty(id)) {
      for (MediaSource m : this) {
        if (m.isValid()
            && m.getId().equals(id)) {
          return m;
        }
      }
    }
    return null;
  }

  /**
   * Starts from the count of current sources and skips any id already in the list, so removing
   * "d1" from ["d1","d2"] makes the next id "d3".
   */
  public String nextId(SourceType type) {
    int n = countOfType(type) + 1;
    // For an empty list and DOWNLOAD, n starts at 1 and the result is "d1".
    while (findSourceById(type.getCode() + n) != null) {
      n++;
    }
    return type.getCode() + n;
  }

  public boolean hasDownloadAndStreamFlags() {
    for (MediaSource s : this) {
      // Both flags must sit on one source; DOWNLOAD on one and STREAM on another returns false.
      if (s.getFlags().contains(MediaMode.DOWNLOAD) && s.getFlags().contains(MediaMode.STREAM)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Indicates if there is at least one downloadable source
   */
  public boolean hasDownload() {
    for (MediaSource s : this) {
      if (s.getType() == SourceType.DOWNLOAD) {
        return true;
      }
    }
    return false;
  }

  public void removeSourcesOfType(SourceType type) {
    // Matches are collected first and removed afterwards, since removing inside the for-each loop
    // would throw ConcurrentModificationException.
    ArrayList<MediaSource> sourcesToRemove = new MediaSourceList();
    for (MediaSource s : this) {
      if (s.getType() == type) {
        sourcesToRemove.add(s);
      }
    }
    this.removeAll(sourcesToRemove);
  }

  public int countOfType(SourceType type) {
    int count = 0;
    for (MediaSource m : this) {
      if (m.getType() == type) {
        count++;
      }
    }
    return count;
  }
}
