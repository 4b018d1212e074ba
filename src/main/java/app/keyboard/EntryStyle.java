/*
 * Describes a keyboard built around a fixed id. The label and script start empty, the keyboard
 * type is null until set, and named traits go into a map.
 */
package app.keyboard;

import java.util.HashMap;
import java.util.Map;

/**
 * A keyboard for typing text: its label, script file, space bar and traits.
 */
public class EntryStyle {
  private final String id;
  private String label = "";
  private String script = "";
  private KeyboardType keyboardType;
  private String value = "";
  private final Map<String, String> traits = new HashMap<>();

  public EntryStyle(String id) {
    this.id = id;
  }

  public String getId() {
    return id;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public void setScript(String script) {
    this.script = script;
  }

  /**
   * The space bar's type; setValue gives its text.
   */
  public void setKeyboardType(KeyboardType keyboardType) {
    this.keyboardType = keyboardType;
  }

  public void setValue(String value) {
    this.value = value;
  }

  /**
   * A trait put again under the same name replaces the earlier value.
   */
  public void put(String name, String value) {
    traits.put(name, value);
  }
}
