/*
 * Parses a character marker's attribute text once, in the constructor, into a name-to-value map
 * that the query methods only read.
 */
package app.style;

import app.util.StringUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The attributes after the '|' of a character marker, such as {@code lemma="grace" strong="H2580"}.
 * A bare value without '=', as in {@code \w gracious|grace\w*}, is the value of the default
 * attribute.
 */
public class TagAttributes {
  /**
   * A name of word characters or hyphens, optional spaces around '=', and a value in double quotes
   * that cannot hold a quote; single-quoted values do not match.
   */
  private static final Pattern ATTRIBUTE = Pattern.compile("([\\w-]+)\\s*=\\s*\"([^\"]*)\"");

  private final Map<String, String> values = new HashMap<String, String>();

  /**
   * Null text gives no attributes; without a default key a bare value is ignored.
   */
  public TagAttributes(String text, String defaultKey) {
    if (StringUtils.isBlank(text)) {
      return;
    }
    // Any '=' selects the name=value form: text with '=' that matches no pair gives no attributes
    // and is never taken as a bare value.
    if (text.contains("=")) {
      Matcher m = ATTRIBUTE.matcher(text);
      while (m.find()) {
        // A repeated name keeps its last value.
        values.put(m.group(1), m.group(2));
      }
    } else if (defaultKey != null) {
      // For example " grace " with default key "lemma" gives lemma = "grace".
      values.put(defaultKey, text.trim());
    }
  }

  public boolean has(String key) {
    return values.containsKey(key);
  }

  /**
   * True when the attribute is there with a non-empty value.
   */
  public boolean hasValue(String key) {
    return StringUtils.isNotEmpty(values.get(key));
  }

  /**
   * The attribute's value, or null when it is missing.
   */
  public String getValue(String key) {
    return values.get(key);
  }

  public boolean isEmpty() {
    return values.isEmpty();
  }
}
