/*
 * Evaluates calculator text with a small recursive-descent reader. sum reads products joined by +
 * and minus, product reads numbers joined by × and ÷, and number reads signs and digits, all
 * moving one shared position along the text. The other methods inspect the text without evaluating
 * it.
 */
package app.util;

/**
 * Reads and works out the calculator's expressions: numbers with a decimal point and the
 * operators ×, ÷, + and − (also written '-'), × and ÷ before + and −.
 */
public final class ExpressionUtils {

  /**
   * Both the Unicode minus and the ASCII hyphen are operators.
   */
  private static final String OPERATORS = "\u00D7\u00F7+\u2212-";

  private ExpressionUtils() {
  }

  public static boolean isMinusSign(String text) {
    return text.equals("\u2212") || text.equals("-");
  }

  public static boolean endsWithOperator(String text) {
    return !text.isEmpty() && OPERATORS.indexOf(text.charAt(text.length() - 1)) >= 0;
  }

  /**
   * A minus at the start is the sign of the first number, not an operator.
   */
  public static boolean hasOperator(String text) {
    // Starting at index 1 means "-5" has no operator while "5-" has one.
    for (int i = 1; i < text.length(); i++) {
      if (OPERATORS.indexOf(text.charAt(i)) >= 0) {
        return true;
      }
    }
    return false;
  }

  /**
   * @throws IllegalArgumentException if the text is no complete expression
   */
  public static double evaluate(String text) {
    Reader reader = new Reader(text);
    double value = reader.sum();
    // The reader stops at the first character it cannot use, so leftover text such as the ")" in
    // "2)" makes the expression fail.
    if (reader.pos < text.length()) {
      throw new IllegalArgumentException("Not an expression: " + text);
    }
    return value;
  }

  private static final class Reader {
    private final String text;
    private int pos;

    Reader(String text) {
      this.text = text;
    }

    private boolean take(char c) {
      if (pos < text.length() && text.charAt(pos) == c) {
        pos++;
        return true;
      }
      return false;
    }

    private boolean takeMinus() {
      return take('\u2212') || take('-');
    }

    double sum() {
      double value = product();
      while (true) {
        if (take('+')) {
          // Evaluation runs left to right: "8−3+1" gives 6. For "2+3×4", the product call takes
          // 3×4 first, giving 14.
          value += product();
        } else if (takeMinus()) {
          value -= product();
        } else {
          return value;
        }
      }
    }

    double product() {
      double value = number();
      while (true) {
        if (take('\u00D7')) {
          value *= number();
        } else if (take('\u00F7')) {
          // Division by zero follows double arithmetic and gives Infinity or NaN rather than
          // throwing.
          value /= number();
        } else {
          return value;
        }
      }
    }

    double number() {
      if (takeMinus()) {
        // Each leading minus flips the sign, so "−−3" gives 3 and "2×−3" gives −6.
        return -number();
      }
      int start = pos;
      while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
        pos++;
      }
      // Double.parseDouble throws NumberFormatException (an IllegalArgumentException) on "" or "."
      return Double.parseDouble(text.substring(start, pos));
    }
  }
}
