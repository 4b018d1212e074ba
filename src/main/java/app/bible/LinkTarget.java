/*
 * Reads references to places in the library and writes them back with getRef, whose output the
 * parsing constructor accepts again. A target is valid once it has a book code and a chapter of at
 * least 0; text that does not parse leaves the chapter at -1. The fields stay mutable, so callers
 * can fill in the collection, verses, range end, end verse and looked-up text after construction.
 */
package app.bible;

import app.util.StringUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A reference to a place in the library, written as "[collection|]BOOK.chapter[.verse][~chapter[.verse]]",
 * such as "C01|JHN.3.16" or "JHN.3.16-18~4.2". The verse may be a span such as "16-18"; after "~"
 * comes the end of a range over chapters. Chapter 0 is the book's introduction.
 */
public class LinkTarget {

	/**
	 * The groups are: 1, the collection before "|"; 2, the book code up to the first "." or "~";
	 * 3, the chapter digits; 4, the verse text up to "~"; 5, the end chapter; 6, the end verse.
	 * "C01|JHN.3.16-18~4.2" gives C01, JHN, 3, "16-18", 4 and 2.
	 */
	private static final Pattern REF = Pattern.compile("(?:([^|]*)\\|)?([^.~]+)\\.(\\d+)(?:\\.([^~]+))?(?:~(\\d+)(?:\\.(\\d+))?)?");

	private String collectionId = "";
	private String bookCode = "";
	/**
	 * -1 marks that no chapter was read; 0 is a real chapter, the introduction.
	 */
	private int chapter = -1;
	private String verseStart = "";
	/**
	 * 0 means there is no range over chapters; hasRange tests for a value above 0.
	 */
	private int rangeEnd;
	private int rangeEndVerse;
	/**
	 * Stays null until setText is called.
	 */
	private String text;

	/**
	 * Text that is not a reference gives a target that is not valid.
	 */
	public LinkTarget(String ref) {
		Matcher matcher = REF.matcher(StringUtils.orEmpty(ref).trim());
		// The whole trimmed text must match. Anything else, such as extra trailing text, leaves
		// every field at its default.
		if (matcher.matches()) {
			collectionId = StringUtils.orEmpty(matcher.group(1));
			bookCode = matcher.group(2);
			chapter = StringUtils.toInt(matcher.group(3));
			verseStart = StringUtils.orEmpty(matcher.group(4));
			rangeEnd = StringUtils.toInt(matcher.group(5));
			rangeEndVerse = StringUtils.toInt(matcher.group(6));
		}
	}

	/**
	 * Built without a range: rangeEnd and rangeEndVerse stay 0.
	 */
	public LinkTarget(String collectionId, String bookCode, int chapter, String verse) {
		this.collectionId = StringUtils.orEmpty(collectionId);
		this.bookCode = StringUtils.orEmpty(bookCode);
		this.chapter = chapter;
		this.verseStart = StringUtils.orEmpty(verse);
	}

	public LinkTarget(String bookCode, int chapter, String verse) {
		this("", bookCode, chapter, verse);
	}

	public LinkTarget(String collectionId, String bookCode, int chapter) {
		this(collectionId, bookCode, chapter, "");
	}

	public boolean isValid() {
		return StringUtils.hasText(bookCode) && (chapter >= 0);
	}

	public String getCollectionId() {
		return collectionId;
	}

	public boolean hasCollection() {
		return StringUtils.hasText(collectionId);
	}

	public void setCollection(String collectionId) {
		this.collectionId = StringUtils.orEmpty(collectionId);
	}

	public String getBookCode() {
		return bookCode;
	}

	public boolean hasBook() {
		return StringUtils.hasText(bookCode);
	}

	public int getChapter() {
		return chapter;
	}

	public String getVerseStart() {
		return verseStart;
	}

	/**
	 * A verse of 0, as a target opened without a verse carries, is no verse.
	 */
	public boolean hasVerseStart() {
		return getFirstVerse() > 0;
	}

	public void setVerses(String verses) {
		this.verseStart = StringUtils.orEmpty(verses);
	}

	/**
	 * The first verse, such as 16 for "16-18"; 0 without a verse.
	 */
	public int getFirstVerse() {
		return StringUtils.parseRangeStart(verseStart);
	}

	/**
	 * The last verse: the end verse of a range over chapters, or else the last of the verses.
	 */
	public int getLastVerse() {
		// For "JHN.3.16-18~4.2" the last verse is 2, because the span of the starting verse is
		// ignored once there is a range.
		return hasRange() ? rangeEndVerse : StringUtils.parseRangeEnd(verseStart);
	}

	public boolean hasRange() {
		return rangeEnd > 0;
	}

	public int getRangeEnd() {
		return rangeEnd;
	}

	public int getRangeEndVerse() {
		return rangeEndVerse;
	}

	/**
	 * Only the end chapter is set here; the end verse comes through setSuffix.
	 */
	public void setEndChapter(int rangeEnd) {
		this.rangeEnd = rangeEnd;
	}

	/**
	 * The text of the place, where it has been looked up.
	 */
	public boolean hasText() {
		return StringUtils.hasText(text);
	}

	public void setText(String text) {
		this.text = text;
	}

	/**
	 * The end verse of a range over chapters, as it follows the end chapter in the text.
	 */
	public void setSuffix(String endVerse) {
		this.rangeEndVerse = StringUtils.toInt(endVerse);
	}

	/**
	 * Rebuilds the text form from the fields: collection C01, book JHN, chapter 3 and verse "16"
	 * give "C01|JHN.3.16". A target that is not valid always gives "".
	 */
	public String getRef() {
		if (!isValid()) {
			return "";
		}
		StringBuilder ref = new StringBuilder();
		if (StringUtils.hasText(collectionId)) {
			ref.append(collectionId).append('|');
		}
		ref.append(bookCode).append('.').append(chapter);
		// A verse whose first number is 0 is left out, so a target opened at verse 0 writes back
		// as "JHN.3".
		if (hasVerseStart()) {
			ref.append('.').append(verseStart);
		}
		if (hasRange()) {
			ref.append('~').append(rangeEnd);
			// An end verse of 0 is left out, so only "~4" is written.
			if (rangeEndVerse > 0) {
				ref.append('.').append(rangeEndVerse);
			}
		}
		return ref.toString();
	}

	public void setBookCode(String bookCode) {
		this.bookCode = StringUtils.orEmpty(bookCode);
	}
}
