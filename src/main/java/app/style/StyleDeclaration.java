/*
 * Holds one name and value pair of a style rule; both can be changed after construction, and
 * neither is checked or trimmed here.
 */
package app.style;

/**
 * One property of a style rule, such as "color: TitlesColor".
 */
public class StyleDeclaration {
  private String name;
  private String value;

  public StyleDeclaration(String name, String value) {
    this.name = name;
    this.value = value;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }
}
