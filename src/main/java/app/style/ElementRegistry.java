/*
 * An ordered list of style rules, with lookups by selector or label and a merge that layers
 * declarations. The first rule with a given selector wins every lookup.
 */
package app.style;

import java.util.ArrayList;

/**
 * The style rules of a page or of the app, by selector.
 */
public class ElementRegistry extends ArrayList<FontSettings> {

  public ElementRegistry() {
  }

  public ElementRegistry(ElementRegistry other) {
    // The ArrayList copy holds the same rule objects, so changes to them show in both lists until
    // rebuild is called.
    super(other);
  }

  /**
   * Replaces each rule with a copy, so that changes to the rules here leave the rules copied from
   * unchanged.
   */
  public void rebuild() {
    // The FontSettings copy constructor makes new declaration objects, so after this call edits
    // stay in this list.
    replaceAll(FontSettings::new);
  }

  /**
   * A copy of the base rule with the declarations of the others over it; either may be null.
   */
  public static FontSettings merge(FontSettings base, FontSettings over, FontSettings top) {
    // The base is copied, so it is left as it was. The later rule wins on a shared property.
    // Example: base color red, over color blue, top font-size 90% gives color blue with font-size
    // 90%.
    FontSettings merged = new FontSettings(base);
    for (FontSettings rule : new FontSettings[] {over, top}) {
      if (rule != null) {
        for (StyleDeclaration declaration : rule.getDeclarations()) {
          merged.put(declaration.getName(), declaration.getValue());
        }
      }
    }
    return merged;
  }

  /**
   * Removes the rule with the selector, if there is one.
   */
  public void remove(String name) {
    // The FontSettings argument selects ArrayList.remove(Object). When no selector matches it gets
    // null, which removes nothing unless the list holds a null.
    remove(findElement(name));
  }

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
    // The empty selector means findElement("") finds the first such heading.
    return addElement("", caption, "", "");
  }

  public void removeElement(FontSettings element) {
    remove(element);
  }

  public void removeByLabel(String label) {
    // Every rule with the label is removed, not just the first.
    removeIf(element -> element.getLabel().equals(label));
  }
}
