/*
 * A CSS-like rule: a selector, descriptive fields and flags, plus an ordered list of property
 * declarations with unique names. put keeps the names unique, and setCss, the copy constructor and
 * merging all go through it. toCss writes the declarations back out, swapping colour names found
 * in an index for their theme value. A rule's declarations can be read, added, replaced and
 * removed by property name.
 */
package app.style;

import app.fonts.FontFlag;
import app.index.Index;
import app.index.IndexEntry;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * One style rule: a selector with its label, kind, flags and property declarations.
 */
public class FontSettings {
  private final String name;
  private String label = "";
  private String kind = "";
  private boolean enabled;
  private boolean visible;
  private boolean editable;
  private String description = "";
  private String category = "";
  private StyleType styleType;
  /**
   * Starts empty rather than null, so isImportant works before setFlags. setFlags stores the set
   * it is given.
   */
  private EnumSet<FontFlag> flags = EnumSet.noneOf(FontFlag.class);
  /**
   * Declarations stay in the order first added. Replacing a value keeps the property's place.
   */
  private final List<StyleDeclaration> declarations = new ArrayList<>();

  public FontSettings(String name) {
    this.name = name;
  }

  public FontSettings(FontSettings other) {
    this(other.name);
    label = other.label;
    kind = other.kind;
    enabled = other.enabled;
    visible = other.visible;
    editable = other.editable;
    description = other.description;
    category = other.category;
    styleType = other.styleType;
    // The flags and declarations are copied into new objects, so editing the copy leaves the
    // original unchanged.
    flags = EnumSet.copyOf(other.flags);
    for (StyleDeclaration declaration : other.declarations) {
      put(declaration.getName(), declaration.getValue());
    }
  }

  public String getName() {
    return name;
  }

  public String getLabel() {
    return label;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public void setKind(String kind) {
    this.kind = kind;
  }

  public boolean isEnabled() {
    return enabled;
  }

  /**
   * A rule of the app's own screens, kept out of the pages' styles.
   */
  public boolean isImportant() {
    return flags.contains(FontFlag.APP_LEVEL);
  }

  /**
   * The rule as CSS, with each value that names a colour of the index given in that colour for
   * the theme: on one line, or one declaration a line. "" for a rule without declarations.
   */
  public String toCss(Index colors, String theme, LineMode mode, String prefix) {
    // A rule with no declarations produces nothing, not an empty block.
    if (declarations.isEmpty()) {
      return "";
    }
    // Example for selector "p", prefix ".x ", color red: one line gives ".x p { color: red; }",
    // and MULTI_LINE gives ".x p {" then "    color: red;" then "}".
    String separator = (mode == LineMode.MULTI_LINE) ? "\n    " : " ";
    StringBuilder css = new StringBuilder(prefix + name + " {");
    for (StyleDeclaration declaration : declarations) {
      String value = declaration.getValue();
      // Each whole value is looked up as an index entry. Only an exact match is replaced with that
      // entry's text for the theme; other values are written as they are.
      IndexEntry color = (colors != null) ? colors.findEntry(value) : null;
      if (color != null) {
        value = color.getText(theme);
      }
      css.append(separator).append(declaration.getName()).append(": ").append(value).append(';');
    }
    return css.append((mode == LineMode.MULTI_LINE) ? "\n}" : " }").toString();
  }

  public StyleType getStyleType() {
    return styleType;
  }

  /**
   * The line height; the same for a single line and for several.
   */
  public String getLineSpacing(LineMode mode) {
    return getString("line-height");
  }

  public void setLineSpacing(String lineHeight) {
    put("line-height", lineHeight);
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public void setVisible(boolean visible) {
    this.visible = visible;
  }

  public void setFlags(EnumSet<FontFlag> flags) {
    // The set is kept, not copied, so later changes to it by the caller show in isImportant.
    this.flags = flags;
  }

  public void setEditable(boolean editable) {
    this.editable = editable;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public void setCategory(String category) {
    this.category = category;
  }

  public void setStyleType(StyleType styleType) {
    this.styleType = styleType;
  }

  public List<StyleDeclaration> getDeclarations() {
    return declarations;
  }

  /**
   * Replaces the declarations with those of the CSS text, such as "color: red; font-size: 90%;".
   */
  public void setCss(String css) {
    // Old declarations are cleared first, so a null or empty text leaves the rule with none.
    declarations.clear();
    for (String item : StringUtils.orEmpty(css).split(";")) {
      int colon = item.indexOf(':');
      // Pieces without a colon or with nothing before it are skipped, such as the empty piece
      // after a trailing ";". Only the first colon splits, so "url(a:b)" stays whole. A repeated
      // property keeps its last value.
      if (colon > 0) {
        put(item.substring(0, colon).trim(), item.substring(colon + 1).trim());
      }
    }
  }

  public StyleDeclaration findDeclaration(String property) {
    for (StyleDeclaration declaration : declarations) {
      if (declaration.getName().equals(property)) {
        return declaration;
      }
    }
    return null;
  }

  /**
   * A property already present keeps its place and takes the new value, so names stay unique.
   */
  public void put(String property, String value) {
    StyleDeclaration declaration = findDeclaration(property);
    if (declaration == null) {
      declarations.add(new StyleDeclaration(property, value));
    } else {
      declaration.setValue(value);
    }
  }

  /**
   * A missing property gives "".
   */
  public String getString(String property) {
    StyleDeclaration declaration = findDeclaration(property);
    // "" stands for missing, so a property set to "" cannot be told from one that is absent except
    // by hasProperty.
    return declaration != null ? declaration.getValue() : "";
  }

  public void remove(String property) {
    // A missing property makes this remove(null), which removes nothing.
    declarations.remove(findDeclaration(property));
  }

  public int getInt(String property) {
    return StringUtils.toInt(getString(property));
  }

  public boolean hasProperty(String property) {
    return findDeclaration(property) != null;
  }
}
