/*
 * Maps names to sets of ten digits and rewrites ASCII digits into the chosen set; fromValue finds
 * a system by its name.
 */
package app.util;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * The digits a text writes numbers with.
 */
public enum NumeralSystem {
  DEFAULT("default", "0123456789"),
  ARABIC("arabic", "\u0660\u0661\u0662\u0663\u0664\u0665\u0666\u0667\u0668\u0669"),
  PERSIAN("persian", "\u06F0\u06F1\u06F2\u06F3\u06F4\u06F5\u06F6\u06F7\u06F8\u06F9"),
  DEVANAGARI("devanagari", "\u0966\u0967\u0968\u0969\u096A\u096B\u096C\u096D\u096E\u096F");

  /**
   * Filled once in the static block from every constant's value, so fromValue is a single lookup.
   */
  private static final Map<String, NumeralSystem> byValue = new HashMap<String, NumeralSystem>();

  static {
    for (NumeralSystem system : EnumSet.allOf(NumeralSystem.class)) {
      byValue.put(system.value, system);
    }
  }

  private final String value;
  private final String digits;

  NumeralSystem(String value, String digits) {
    this.value = value;
    this.digits = digits;
  }

  /**
   * Unknown values give DEFAULT.
   */
  public static NumeralSystem fromValue(String value) {
    // A null or unknown name finds nothing and gives DEFAULT.
    NumeralSystem system = byValue.get(value);
    return (system != null) ? system : DEFAULT;
  }

  /**
   * The text with its decimal digits written in this system.
   */
  public String convert(String text) {
    StringBuilder result = new StringBuilder(text);
    for (int i = 0; i < result.length(); i++) {
      char c = result.charAt(i);
      if ((c >= '0') && (c <= '9')) {
        // Each ASCII digit picks the character at that index in the system's digits, so '7' takes
        // the eighth. Other characters, including digits of other scripts, stay as they are.
        result.setCharAt(i, digits.charAt(c - '0'));
      }
    }
    return result.toString();
  }
}
