/*
 * Shifts each character of a text by the character code of the key character at the same place,
 * going round the key again whenever it runs out.
 */
package app.util;

/**
 * Encodes text with a key, for access codes: each character is shifted by the code of the key
 * character at the same place, the key being repeated as often as needed.
 */
public class TextEncoder {

  private final String key;

  public TextEncoder(String key) {
    this.key = StringUtils.orEmpty(key);
  }

  public String encode(String text) {
    StringBuilder result = new StringBuilder();
    for (int i = 0; i < text.length(); i++) {
      // The key index wraps with the remainder: with key "ab", the text "AA" becomes the
      // characters 162 and 163, that is 65 plus 97, then 65 plus 98.
      char shift = key.isEmpty() ? 0 : key.charAt(i % key.length());
      result.append((char) (text.charAt(i) + shift));
    }
    return result.toString();
  }
}
