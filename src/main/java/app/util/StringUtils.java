/*
 * Null-tolerant static helpers for text: emptiness tests, file names and paths, number reading,
 * access-code hashing, booleans, splitting, versions, escaping and audio times. Most methods pass
 * input through orEmpty first, so null behaves as "" unless a comment says otherwise. Many number
 * readers fall back to 0 instead of throwing.
 */
package app.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static string helpers shared by the whole app.
 */
public final class StringUtils {

  private StringUtils() {
  }

  // Empty and blank

  public static boolean isEmpty(String s) {
    return s == null || s.length() == 0;
  }

  public static boolean isNullOrEmpty(String s) {
    return isEmpty(s);
  }

  public static boolean isNotEmpty(String s) {
    return !isEmpty(s);
  }

  public static boolean hasText(String s) {
    return isNotEmpty(s);
  }

  public static boolean isBlank(String s) {
    // Blank also covers text made only of white space, such as "  ".
    return isEmpty(s) || s.trim().isEmpty();
  }

  public static boolean isNotBlank(String s) {
    return !isBlank(s);
  }

  public static String orEmpty(String s) {
    return s != null ? s : "";
  }

  // File names

  /**
   * The text after the last ".", or "" when there is none.
   */
  public static String getExtension(String fileName) {
    int dot = fileName != null ? fileName.lastIndexOf('.') : -1;
    // "archive.tar.gz" gives "gz" and "name." gives "". A dot in a folder name also counts,
    // because the path is not split first.
    return dot >= 0 ? fileName.substring(dot + 1) : "";
  }

  public static String removeExtension(String fileName) {
    int dot = fileName != null ? fileName.lastIndexOf('.') : -1;
    // Null gives null; "a.b.c" gives "a.b".
    return dot >= 0 ? fileName.substring(0, dot) : fileName;
  }

  /**
   * What follows the last "/" or "\\".
   */
  public static String getFileName(String path) {
    String text = orEmpty(path);
    // With no separator the index is -1, so the whole text is returned; a/b\c.txt gives "c.txt".
    return text.substring(Math.max(text.lastIndexOf('/'), text.lastIndexOf('\\')) + 1);
  }

  /**
   * Forward slashes only, without a leading "./".
   */
  public static String normalizePath(String path) {
    String text = orEmpty(path).replace('\\', '/');
    return text.startsWith("./") ? text.substring(2) : text;
  }

  /**
   * The text for use in a URL, with spaces as "%20".
   */
  public static String encodeUrl(String text) {
    try {
      // URLEncoder writes a space as "+". A real "+" is already "%2B" by then, so only spaces turn
      // into "%20".
      return URLEncoder.encode(orEmpty(text), "UTF-8").replace("+", "%20");
    } catch (UnsupportedEncodingException e) {
      return text;
    }
  }

  /**
   * The text with every character that can't stand in an HTML id replaced by "_".
   */
  public static String toIdentifier(String text) {
    // "3:16 a" gives "3_16_a".
    return orEmpty(text).replaceAll("[^A-Za-z0-9_-]", "_");
  }

  /**
   * A marker without its level number, such as "s" for "s1".
   */
  public static String normalizeTag(String tag) {
    // Only trailing digits are removed: "q12" gives "q", while "s1a" stays as it is.
    return orEmpty(tag).replaceAll("\\d+$", "");
  }

  /**
   * Lower case, without a leading ".".
   */
  public static String normalizeExtension(String ext) {
    String result = orEmpty(ext).trim().toLowerCase();
    return result.startsWith(".") ? result.substring(1) : result;
  }

  /**
   * Drops the characters that file systems refuse in a name.
   */
  public static String sanitizeFileName(String name) {
    // The characters are removed rather than replaced, so "a:b" becomes "ab".
    return orEmpty(name).replaceAll("[\\\\/:*?\"<>|]", "");
  }

  /**
   * An app name that was never set is empty.
   */
  public static boolean isDefaultName(String name) {
    // Same test as isBlank.
    return isEmpty(name) || name.trim().isEmpty();
  }

  // Numbers and characters

  /**
   * The leading integer of the text ("16px" gives 16), or 0 when there is none.
   */
  public static int toInt(String s) {
    String text = orEmpty(s).trim();
    // Allows one leading minus; the scan then stops at the first non-digit.
    int end = text.startsWith("-") ? 1 : 0;
    while (end < text.length() && Character.isDigit(text.charAt(end))) {
      end++;
    }
    try {
      // parseInt fails on "", on a lone "-" and on a value beyond int range, and each of these
      // gives 0. A leading "+" also gives 0, because the scan stops before it.
      return Integer.parseInt(text.substring(0, end));
    } catch (NumberFormatException e) {
      return 0;
    }
  }

  public static int parseInt(String s) {
    return toInt(s);
  }

  public static long toLong(String s) {
    try {
      // Unlike toInt, the whole trimmed text must be a number, so "16px" gives 0 here.
      return Long.parseLong(orEmpty(s).trim());
    } catch (NumberFormatException e) {
      return 0;
    }
  }

  /**
   * The leading integer of the text as text, or the default when the text has none.
   */
  public static String valueOrDefault(String s, int defaultValue) {
    String text = orEmpty(s).trim();
    // The text must start with a digit, or a minus and a digit: "12a" gives "12", and "abc" with 5
    // gives "5".
    return text.matches("-?\\d.*") ? String.valueOf(toInt(text)) : String.valueOf(defaultValue);
  }

  /**
   * The first number of a range such as "3-5"; a single number is its own range.
   */
  public static int parseRangeStart(String range) {
    // split keeps empty parts, so "5" gives the list ["5"] and both ends of the range are 5.
    return toInt(split(range, '-').get(0));
  }

  /**
   * The last number of a range such as "3-5".
   */
  public static int parseRangeEnd(String range) {
    List<String> parts = split(range, '-');
    return toInt(parts.get(parts.size() - 1));
  }

  /**
   * The number with leading zeros up to the given width, for example 7 and 3 give "007".
   */
  public static String padNumber(int number, int width) {
    // The width goes into the format, so -7 with width 3 gives "-07": the sign counts toward the
    // width.
    return String.format("%0" + width + "d", number);
  }

  public static boolean isInteger(String s) {
    return orEmpty(s).trim().matches("-?\\d+");
  }

  public static boolean isNumber(String s) {
    try {
      // Double parsing also accepts forms such as "1e3" and "NaN".
      Double.parseDouble(orEmpty(s).trim());
      return true;
    } catch (NumberFormatException e) {
      return false;
    }
  }

  /**
   * The first number in the text, by which names such as "3" and "12a" sort; 0 when there is none.
   */
  public static int sortKey(String name) {
    // "a3b12" gives 3, the first run of digits.
    Matcher matcher = Pattern.compile("\\d+").matcher(orEmpty(name));
    return matcher.find() ? toInt(matcher.group()) : 0;
  }

  /**
   * The last number in the text ("G-2-15" gives 15); 0 when there is none.
   */
  public static int parseLastInt(String s) {
    // find takes the first run of digits followed only by non-digits up to the end, which is the
    // last run: "v2b" gives 2.
    Matcher matcher = Pattern.compile("(\\d+)\\D*$").matcher(orEmpty(s));
    return matcher.find() ? toInt(matcher.group(1)) : 0;
  }

  /**
   * Anchored at the start: a number, then optionally a dash and a second number. lookingAt lets
   * any suffix follow.
   */
  private static final Pattern VERSE_ID = Pattern.compile("^(\\d+(-\\d+)?)");

  /**
   * True for the id of a verse's element in a page: its number or range, such as "3" or "3-4",
   * with any suffix of a part ("3a", "3+1").
   */
  public static boolean isVerseId(String id) {
    return VERSE_ID.matcher(orEmpty(id)).lookingAt();
  }

  /**
   * The verse of an element id: "3a" and "3+1" give "3".
   */
  public static String toVerseId(String id) {
    Matcher matcher = VERSE_ID.matcher(orEmpty(id));
    // Text that does not start with digits comes back as it was, null included.
    return matcher.lookingAt() ? matcher.group(1) : id;
  }

  public static boolean isDigits(String s) {
    // Character.isDigit also accepts digits of other scripts, not only 0 to 9.
    return isNotEmpty(s) && s.chars().allMatch(Character::isDigit);
  }

  public static boolean startsWithLetter(String s) {
    return isNotEmpty(s) && Character.isLetter(s.charAt(0));
  }

  /**
   * A number standing alone is not a reference.
   */
  public static boolean isExcluded(String match) {
    return isDigits(orEmpty(match).trim());
  }

  public static int countChar(String s, char c) {
    return (int) orEmpty(s).chars().filter(ch -> ch == c).count();
  }

  /**
   * True for text made only of the character, such as "---".
   */
  public static boolean consistsOf(String s, char c) {
    // Empty text is not made of the character, so "" gives false.
    return isNotEmpty(s) && countChar(s, c) == s.length();
  }

  /**
   * The last characters of the text, or all of it when it is shorter.
   */
  public static String lastChars(String s, int count) {
    String text = orEmpty(s);
    return text.substring(Math.max(0, text.length() - count));
  }

  /**
   * The first characters of the text, or all of it when it is shorter.
   */
  public static String truncate(String s, int count) {
    String text = orEmpty(s);
    // The inner min keeps the end inside the text, and the outer max turns a negative count into
    // 0, giving "".
    return text.substring(0, Math.max(0, Math.min(count, text.length())));
  }

  // Access codes

  /**
   * A hash of the text written as decimal digits, one per digest byte, at least the given length
   * long; the digest of the digest adds more digits where needed.
   */
  public static String computeHash(String text, int length) {
    StringBuilder digits = new StringBuilder();
    // The first round hashes the text's UTF-8 bytes; each later round hashes the previous digest.
    byte[] digest = orEmpty(text).getBytes(StandardCharsets.UTF_8);
    try {
      MessageDigest sha = MessageDigest.getInstance("SHA-256");
      while (digits.length() < length) {
        digest = sha.digest(digest);
        for (byte b : digest) {
          // Each of the 32 SHA-256 bytes, read unsigned, adds one digit (byte 0xFF gives 255 % 10
          // = 5). Whole rounds are added, so length 40 takes two rounds and returns 64 digits, and
          // length 0 returns "" without hashing.
          digits.append((b & 0xff) % 10);
        }
      }
    } catch (NoSuchAlgorithmException e) {
      // SHA-256 is one of the algorithms every Java platform must offer, so this path is not
      // expected to run.
      throw new IllegalStateException(e);
    }
    return digits.toString();
  }

  /**
   * The Java hash code of the text.
   */
  public static int checksum(String text) {
    return orEmpty(text).hashCode();
  }

  /**
   * The value read as unsigned, written in decimal digits (an access code is typed in a number
   * field) and padded with zeros on the left to the given width.
   */
  public static String toBase(int value, int width) {
    // Reading the value as unsigned keeps negative hash codes positive: -1 gives "4294967295", and
    // width 12 gives "004294967295".
    StringBuilder text = new StringBuilder(Integer.toUnsignedString(value));
    while (text.length() < width) {
      text.insert(0, '0');
    }
    return text.toString();
  }

  public static boolean isAlpha(String s) {
    return isNotEmpty(s) && s.chars().allMatch(Character::isLetter);
  }

  /**
   * The numbers in a list separated by commas or white space; items that are not numbers are
   * skipped.
   */
  public static List<Float> parseFloats(String s) {
    List<Float> result = new ArrayList<>();
    // Runs of commas and white space separate the items: "1, 2.5 x" gives [1.0, 2.5]. Empty text
    // splits into one "" that fails to parse, giving an empty list.
    for (String item : orEmpty(s).trim().split("[\\s,]+")) {
      try {
        result.add(Float.parseFloat(item));
      } catch (NumberFormatException e) {
        // not a number
      }
    }
    return result;
  }

  // Booleans

  /**
   * "true" and "false" in any case; anything else gives the default.
   */
  public static boolean toBoolean(String s, boolean defaultValue) {
    String text = orEmpty(s).trim();
    if (text.equalsIgnoreCase("true")) {
      return true;
    }
    // The text is trimmed first, so " TRUE " counts as true.
    return text.equalsIgnoreCase("false") ? false : defaultValue;
  }

  public static String booleanToString(boolean value) {
    return value ? "true" : "false";
  }

  // Normalizing

  /**
   * Reduces a link to what follows the last "/" before any query, so a relative navigation such as
   * 'SKIP' that the web view resolves against its base URL gives "SKIP" again. Null gives "".
   */
  public static String normalize(String link) {
    String text = orEmpty(link).trim();
    int query = text.indexOf('?');
    // lastIndexOf searches back from the "?", so a slash inside the query is not used. The query
    // itself stays in the result: "a/b/SKIP?x=1" gives "SKIP?x=1".
    int slash = text.lastIndexOf('/', query >= 0 ? query : text.length());
    // With no slash, the whole trimmed text is returned.
    return slash >= 0 ? text.substring(slash + 1) : text;
  }

  // Splitting and joining

  /**
   * Empty items are kept; null gives an empty list.
   */
  public static List<String> split(String s, char separator) {
    List<String> result = new ArrayList<>();
    if (s != null) {
      int start = 0;
      int index;
      while ((index = s.indexOf(separator, start)) >= 0) {
        result.add(s.substring(start, index));
        start = index + 1;
      }
      // The part after the last separator is always added, so "a,," gives ["a", "", ""] and ""
      // gives [""].
      result.add(s.substring(start));
    }
    return result;
  }

  public static List<String> splitLines(String s) {
    // Windows line ends become "\n" first; a lone "\r" stays in the line.
    return split(orEmpty(s).replace("\r\n", "\n"), '\n');
  }

  public static String join(List<String> items, String separator) {
    return String.join(separator, items);
  }

  /**
   * A code in groups of the given size, parted by spaces: "123456" with 2 gives "12 34 56".
   */
  public static String formatCode(String code, int groupSize) {
    StringBuilder result = new StringBuilder();
    for (int i = 0; i < code.length(); i += groupSize) {
      if (i > 0) {
        result.append(' ');
      }
      // The last group may be shorter: "12345" with 2 gives "12 34 5".
      result.append(code, i, Math.min(code.length(), i + groupSize));
    }
    return result.toString();
  }

  // Other

  public static void sort(List<String> values) {
    // Natural String order, which goes by UTF-16 code and so puts upper case before lower case.
    Collections.sort(values);
  }

  public static boolean endsWith(String s, String suffix) {
    return s != null && s.endsWith(suffix);
  }

  /**
   * Compares two versions such as "2.1" and "2.0.3" part by part, with the groups of the pattern
   * as the parts; a missing part counts as 0.
   */
  public static int compareVersions(String first, String second, Pattern pattern) {
    Matcher a = pattern.matcher(orEmpty(first));
    Matcher b = pattern.matcher(orEmpty(second));
    if (!a.lookingAt() || !b.lookingAt()) {
      // When either text does not match the pattern at its start, the two are compared as plain
      // strings.
      return orEmpty(first).compareTo(orEmpty(second));
    }
    for (int group = 1; group <= a.groupCount(); group++) {
      // An optional group that did not match gives null, which toInt reads as 0. With a pattern
      // like (\d+)(?:\.(\d+))?, "2" and "2.0" compare equal.
      int result = Integer.compare(toInt(a.group(group)), toInt(b.group(group)));
      if (result != 0) {
        return result;
      }
    }
    return 0;
  }

  public static String collapseWhitespace(String s) {
    return orEmpty(s).replaceAll("\\s+", " ");
  }

  /**
   * Replaces the XML character entities with their characters.
   */
  public static String unescape(String s) {
    // &amp; is replaced last so that "&amp;lt;" gives "&lt;" rather than "<".
    return orEmpty(s).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
        .replace("&apos;", "'").replace("&amp;", "&");
  }

  /**
   * Doubles each backslash, so that it stays literal in a regex replacement while "$1" group
   * references still work.
   */
  public static String quoteReplacement(String s) {
    return orEmpty(s).replace("\\", "\\\\");
  }

  // Audio texts

  /**
   * A time in milliseconds as minutes and seconds ("2:05"), with hours in front from one hour
   * up ("1:02:05").
   */
  public static String formatTime(int ms) {
    // Negative times count as 0. 125000 ms gives 125 s and "2:05"; 3725000 ms gives 1 h, 2 min and
    // 5 s, and "1:02:05".
    int seconds = Math.max(ms, 0) / 1000;
    int hours = seconds / 3600;
    int minutes = seconds / 60 % 60;
    return hours > 0 ? String.format(Locale.ROOT, "%d:%02d:%02d", hours, minutes, seconds % 60)
        : String.format(Locale.ROOT, "%d:%02d", minutes, seconds % 60);
  }

  /**
   * True for a text in double quotes, which stands for itself rather than naming a timing.
   */
  public static boolean isLiteral(String s) {
    // A text of just two quotes counts as literal and strips to "". A single quote character is
    // too short.
    return s != null && s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"");
  }

  /**
   * The text of a literal without its quotes; any other text as it is.
   */
  public static String stripLiteral(String s) {
    return isLiteral(s) ? s.substring(1, s.length() - 1) : s;
  }
}
