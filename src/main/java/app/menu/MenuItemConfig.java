/*
 * Holds one drawer-menu link: its type, three Translation tables keyed by language and a Chapter
 * of icons. All are created with the object, so the getters return the same instances for filling.
 */
package app.menu;

import app.caption.Chapter;
import app.caption.Translation;

/**
 * A link configured for the drawer menu: its title, link and link id in each language, and its
 * icon images.
 */
public class MenuItemConfig {
  private MenuItemType type;
  private final Translation title = new Translation();
  private final Translation link = new Translation();
  private final Translation linkId = new Translation();
  private final Chapter images = new Chapter("icon");

  public void setType(MenuItemType type) {
    this.type = type;
  }

  public Translation getTitle() {
    return title;
  }

  public Translation getLinkTranslation() {
    return link;
  }

  public Translation getLinkIdTranslation() {
    return linkId;
  }

  public Chapter getImages() {
    return images;
  }

  public MenuItemType getType() {
    return type;
  }

  public String getTitle(String language) {
    return title.getTextOrDefault(language);
  }

  public String getUrl(String language) {
    return link.getTextOrDefault(language);
  }

  /**
   * The Facebook id is read from the link-id table, by the same language lookup as the title and
   * URL.
   */
  public String getFacebookId(String language) {
    return linkId.getTextOrDefault(language);
  }

  /**
   * True as soon as the icon Chapter holds any image.
   */
  public boolean hasIcon() {
    return !images.isEmpty();
  }
}
