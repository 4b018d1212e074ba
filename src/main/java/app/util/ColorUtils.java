/*
 * Adds the "#" that a colour given as bare hex digits needs.
 */
package app.util;

public final class ColorUtils {

  private ColorUtils() {
  }

  /**
   * Hex digits without "#" ("FF0000") get the "#"; any other text is returned as it is.
   */
  public static String toHexColor(String color) {
    // Only 3, 6 or 8 digits count: "abc" gives "#abc", but "abcd" is returned as it is.
    return color != null && color.matches("[0-9A-Fa-f]{3}|[0-9A-Fa-f]{6}|[0-9A-Fa-f]{8}") ? "#" + color : color;
  }
}
