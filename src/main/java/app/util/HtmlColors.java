/*
 * Turns colour text into the array form the page's scripts use.
 */
package app.util;

import android.graphics.Color;

/**
 * Colours as the page's scripts take them.
 */
public final class HtmlColors {

  private HtmlColors() {
  }

  /**
   * The colour (#rrggbb or a colour name) as a script array [red, green, blue], as the page's
   * fade function takes it; black when the colour cannot be read.
   */
  public static String toJs(String color) {
    int value = UnitUtils.parseColor(color, Color.BLACK);
    // A value of 0xFF8000 gives "[255, 128, 0]"; alpha is dropped.
    return "[" + Color.red(value) + ", " + Color.green(value) + ", " + Color.blue(value) + "]";
  }
}
