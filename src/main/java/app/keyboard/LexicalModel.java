/*
 * Holds a lexical model's id, fixed at construction, with a label and named traits filled in
 * afterwards.
 */
package app.keyboard;

import java.util.HashMap;
import java.util.Map;

/**
 * A lexical model for the keyboards: its label and traits.
 */
public class LexicalModel {
  private final String id;
  private String label = "";
  private final Map<String, String> traits = new HashMap<>();

  public LexicalModel(String id) {
    this.id = id;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  /**
   * A trait put again under the same name replaces the earlier value.
   */
  public void put(String name, String value) {
    traits.put(name, value);
  }
}
