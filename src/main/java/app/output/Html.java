/*
 * Static helpers shared by the page builders: the line separator, wrapping content in an element,
 * and string lookup through LocalizationHelper's single instance.
 */
package app.output;

import app.util.LocalizationHelper;

/**
 * Small helpers for writing HTML.
 */
public final class Html {

  public static final String NEWLINE = "\n";

  private Html() {
  }

  /**
   * Appends the element with the given content, such as {@code <button>...</button>}.
   */
  public static void appendElement(StringBuilder out, String tag, String html) {
    // The content goes in as it is, so html must already be markup; appendElement(out, "b", "x")
    // appends <b>x</b>.
    out.append('<').append(tag).append('>').append(html).append("</").append(tag).append('>');
  }

  /**
   * The app's text for the key, in the interface language.
   */
  public static String translate(String key) {
    return LocalizationHelper.INSTANCE.translate(key);
  }
}
