/*
 * Pairs a fixed hook point and raw reference with two values set later: a caption, and a parsed
 * entry passed to store.
 */
package app.video;

/**
 * Where a video or illustration is hooked into the text.
 */
public class IndexTerm {
  private final HookPoint hook;
  private final String ref;
  private String caption;
  private Object entry;

  public IndexTerm(HookPoint hook, String ref) {
    this.hook = hook;
    this.ref = ref;
  }

  public HookPoint getHook() {
    return hook;
  }

  public String getRef() {
    return ref;
  }

  /**
   * Looks only at the raw reference, not at whether store has been called; isInitialized answers
   * that.
   */
  public boolean hasEntry() {
    return ref != null && !ref.isEmpty();
  }

  /**
   * The place in the text, once it has been parsed from the raw reference and stored.
   */
  public Object getEntry() {
    return entry;
  }

  public boolean isInitialized() {
    return entry != null;
  }

  public void store(Object entry) {
    this.entry = entry;
  }

  public void setCaption(String caption) {
    this.caption = caption;
  }
}
