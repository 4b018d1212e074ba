/*
 * Turns numbers into display text for index entries.
 */
package app.settings;

import app.lang.LanguageConfig;

/**
 * Formats numbers for display in a language.
 */
public class VerseFormatter {

	/**
	 * The number as text, for a field of an index entry; the language and field don't change
	 * decimal digits.
	 */
	public static String formatVerse(LanguageConfig language, String field, int number) {
		// For example, 12 gives "12" and -3 gives "-3".
		return Integer.toString(number);
	}
}
