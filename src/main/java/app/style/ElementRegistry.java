package app.style;

import java.util.ArrayList;

/**
 * The style rules of a page or of the app, by selector.
 */
public class ElementRegistry extends ArrayList<FontSettings> {

  public FontSettings findElement(String name) {
    for (FontSettings element : this) {
      if (element.getName().equals(name)) {
        return element;
      }
    }
    return null;
  }

  public FontSettings addElement(String name, String label, String css, String kind) {
    FontSettings element = new FontSettings(name);
    element.setLabel(label);
    element.setCss(css);
    element.setKind(kind);
    add(element);
    return element;
  }

  public FontSettings getOrCreateStyle(String name) {
    FontSettings element = findElement(name);
    if (element == null) {
      element = new FontSettings(name);
      add(element);
    }
    return element;
  }

  /**
   * A rule without a selector that heads a group of rules.
   */
  public FontSettings createByCaption(String caption) {
    return addElement("", caption, "", "");
  }

  public void removeElement(FontSettings element) {
    remove(element);
  }

  public void removeByLabel(String label) {
    removeIf(element -> element.getLabel().equals(label));
  }
}
