/*
 * Describes one media source: an id, title, enabled flag, SourceType, a set of MediaMode flags,
 * and url, path, extra and note strings. The constructor fills every string with "", the type with
 * NONE and the flags with an empty HashSet, so the getters return non-null values until a setter
 * stores null. getFlags hands out the stored set itself, so callers change the flags in place;
 * MediaSourceList builds, finds and counts these objects.
 */
package app.caption;

import app.util.StringUtils;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

public class MediaSource {
  private String id;
  private String title;
  private boolean enabled;
  private SourceType type;
  private Set<MediaMode> flags;
  private String url;
  private String path;
  private String extra;
  private String note;

  public MediaSource(String id) {
    this.id = id;
    this.title = "";
    this.enabled = false;
    this.type = SourceType.NONE;
    this.flags = new HashSet<MediaMode>();
    this.url = "";
    this.path = "";
    this.extra = "";
    this.note = "";
  }

  public Set<MediaMode> getFlags() {
    return flags;
  }

  public String getNote() {
    return note;
  }

  public String getExtra() {
    return extra;
  }

  public String getUrl() {
    return url;
  }

  public String getPath() {
    return path;
  }

  @Override
  public boolean equals(Object obj) {
    // Compares every field except the id, so two sources with different ids but the same content
    // are equal.
    if (obj instanceof MediaSource) {
      MediaSource that = (MediaSource) obj;
      return that.getTitle().equals(this.getTitle())
          && that.getUrl().equals(this.getUrl())
          && that.getPath().equals(this.getPath())
          && that.getExtra().equals(this.getExtra())
          && that.getNote().equals(this.getNote())
          && that.isEnabled() == this.isEnabled()
          && that.getFlags().equals(this.getFlags())
          && that.getType() == this.getType();
    } else {
      return false;
    }
  }

  public String getId() {
    return id;
  }

  public String getTitle() {
    return title;
  }

  public SourceType getType() {
    return type;
  }

  /**
   * Valid means only a non-empty id; no other field is checked.
   */
  public boolean isValid() {
    return StringUtils.isNotEmpty(id);
  }

  public boolean isEnabled() {
    return enabled;
  }

  /**
   * DOWNLOAD, FOLDER and FCBH sources count as browsable; NONE and ASSETS do not.
   */
  public boolean isBrowsable() {
    return EnumSet.of(SourceType.DOWNLOAD, SourceType.FOLDER, SourceType.FCBH).contains(type);
  }

  /**
   * The browsable types minus FOLDER: only DOWNLOAD and FCBH.
   */
  public boolean isFetchable() {
    return EnumSet.of(SourceType.DOWNLOAD, SourceType.FCBH).contains(type);
  }

  public void setNote(String note) {
    this.note = note;
  }

  public void setExtra(String extra) {
    this.extra = extra;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public void setPath(String path) {
    this.path = path;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public void setType(SourceType type) {
    this.type = type;
  }
}
