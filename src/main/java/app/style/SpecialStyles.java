/*
 * Tells the app's own screen styles apart from page styles by the prefix of the selector.
 */
package app.style;

/**
 * Styles of the app's own screens ("ui." ones, such as ui.background): they have no element in a
 * page.
 */
public final class SpecialStyles {

  private SpecialStyles() {
  }

  public static boolean isSpecial(String selector) {
    // The test is case-sensitive, so "UI.background" is not special.
    return selector.startsWith("ui.");
  }
}
