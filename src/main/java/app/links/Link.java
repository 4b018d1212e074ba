/*
 * Pairs a URL with the LinkKey that gives its role; both are fixed at construction.
 */
package app.links;

/**
 * A configured link: its URL and what it is for.
 */
public class Link {
  private final String url;
  private final LinkKey key;

  public Link(String url, LinkKey key) {
    this.url = url;
    this.key = key;
  }

  public String getUrl() {
    return url;
  }

  public LinkKey getKey() {
    return key;
  }
}
