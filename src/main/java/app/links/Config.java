/*
 * Holds the link flags and key read from configuration, plus one LinkList created with it that
 * callers fill through getLinks.
 */
package app.links;

/**
 * The link settings of the app: Branch links, deep linking and the configured links.
 */
public class Config {
  private boolean branchEnabled;
  private String branchKey;
  private boolean deepLinkingEnabled;
  private final LinkList links = new LinkList();

  /**
   * Whether links are resolved through Branch, which also gives the link a new install came from.
   */
  public boolean isBranchEnabled() {
    return branchEnabled;
  }

  public void setBranchEnabled(boolean branchEnabled) {
    this.branchEnabled = branchEnabled;
  }

  public void setBranchKey(String branchKey) {
    this.branchKey = branchKey;
  }

  public boolean isDeepLinkingEnabled() {
    return deepLinkingEnabled;
  }

  public void setDeepLinkingEnabled(boolean deepLinkingEnabled) {
    this.deepLinkingEnabled = deepLinkingEnabled;
  }

  /**
   * True when either feature is on; with Branch off and deep linking on, it is true.
   */
  public boolean isLinksEnabled() {
    return branchEnabled || deepLinkingEnabled;
  }

  public LinkList getLinks() {
    return links;
  }
}
