package app.video;

/**
 * Where a video or illustration is hooked into the text.
 */
public class IndexTerm {
  private final HookPoint hook;
  private final String ref;
  private String caption;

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

  public void setCaption(String caption) {
    this.caption = caption;
  }
}
