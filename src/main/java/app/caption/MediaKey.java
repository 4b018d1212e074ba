/*
 * Holds a single id that has a getter but no setter.
 */
package app.caption;

public class MediaKey {
  private String id;

  public String getId() {
    return id;
  }
}
