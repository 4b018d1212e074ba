/*
 * Lists configured links and finds one by its role.
 */
package app.links;

import java.util.ArrayList;

public class LinkList extends ArrayList<Link> {

  public Link find(LinkKey key) {
    for (Link link : this) {
      // Compared with == since enum constants are single instances; the first match wins, and null
      // means no match.
      if (link.getKey() == key) {
        return link;
      }
    }
    return null;
  }

  /**
   * Always appends, so two links may share a key, and find then returns the earlier one.
   */
  public Link addLink(String url, LinkKey key) {
    Link link = new Link(url, key);
    add(link);
    return link;
  }
}
