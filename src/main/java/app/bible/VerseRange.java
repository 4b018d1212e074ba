/*
 * Holds one inclusive verse range and tests other ranges or verse names against it.
 */
package app.bible;

import java.util.regex.Pattern;

import app.util.StringUtils;

/**
 * A verse or a range of verses, such as "3" or "3-5".
 */
public class VerseRange implements VerseFilter {

	/**
	 * Digits, an optional single lower-case letter, then optionally a hyphen and the same again:
	 * "3", "3b" and "3-5a" match, "3-" and "a3" do not.
	 */
	private static final Pattern RANGE = Pattern.compile("\\d+[a-z]?(-\\d+[a-z]?)?");

	private final int first;
	private final int last;

	public VerseRange(String range) {
		// The constructor does not validate; call isValid first when the input may be malformed.
		first = StringUtils.parseRangeStart(range);
		last = StringUtils.parseRangeEnd(range);
	}

	public static boolean isValid(String range) {
		return (range != null) && RANGE.matcher(range).matches();
	}

	public boolean contains(VerseRange other) {
		// Ends count as inside: 3-5 contains 3-5 and 4, but not 4-6.
		return (first <= other.first) && (other.last <= last);
	}

	public boolean overlaps(VerseRange other) {
		// Inclusive at both ends, so 3-5 overlaps 5-7 because 5 is shared.
		return (first <= other.last) && (other.first <= last);
	}

	@Override
	public boolean accepts(String verse) {
		// Checking isValid first means a malformed name is rejected before the constructor tries
		// to parse it.
		return isValid(verse) && overlaps(new VerseRange(verse));
	}
}
