/*
 * Holds one timed segment read from a timing file. The constructor splits the label into a verse
 * key and phrase letters, joins them back into the id, and sets the level from whether there are
 * phrase letters.
 */
package app.bible;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One timed segment of an audio file: a verse or a phrase of a verse, with its start and end in
 * milliseconds.
 */
public class AudioItem {

	private String id = "";
	private String key = "";
	private String label = "";
	private String timing = "";
	private int chapter;
	private int start;
	private int end;
	private int count;
	private MarkerLevel level = MarkerLevel.NONE;
	private boolean open;
	private boolean required;

	/**
	 * A segment of the page with the number, from start to end (in milliseconds), labelled in the
	 * timing file with the verse number and a letter for each phrase ("3", "3a", "3b"), or with a
	 * name for text that is not a verse ("s1" for a heading).
	 */
	public AudioItem(String label, int chapter, int start, int end) {
		// The whole label must match digits followed by lower-case letters. "3b" gives key "3",
		// label "b", id "3b" and PHRASE_LEVEL. "3" gives key "3", an empty label and VERSE_LEVEL.
		// "s1" does not match, so its key and id are "s1" and its level is also VERSE_LEVEL.
		Matcher matcher = VERSE_PHRASE.matcher(label);
		this.key = matcher.matches() ? matcher.group(1) : label;
		this.label = matcher.matches() ? matcher.group(2) : "";
		this.id = makeLabel(this.key, this.label);
		this.chapter = chapter;
		this.start = start;
		this.end = end;
		this.level = this.label.isEmpty() ? MarkerLevel.VERSE_LEVEL : MarkerLevel.PHRASE_LEVEL;
	}

	/**
	 * matches() tests the full label, so "3B" or "3b " does not match and keeps the whole label as
	 * its key.
	 */
	private static final Pattern VERSE_PHRASE = Pattern.compile("(\\d+)([a-z]*)");

	/**
	 * The label of a phrase of a verse, such as "3b".
	 */
	public static String makeLabel(String verse, String phrase) {
		return verse + phrase;
	}

	public String getId() {
		return id;
	}

	/**
	 * The verse or page the segment belongs to.
	 */
	public String getKey() {
		return key;
	}

	public String getLabel() {
		return label;
	}

	/**
	 * The timings of the segment's phrases, as written in the timing file.
	 */
	public String getTiming() {
		return timing;
	}

	public int getChapter() {
		return chapter;
	}

	public int getStart() {
		return start;
	}

	public int getEnd() {
		return end;
	}

	/**
	 * A point label (start and end the same) has no end: the next segment or the file's end
	 * closes it.
	 */
	public boolean hasEnd() {
		// An end before the start also counts as no end.
		return end > start;
	}

	public void setEnd(int end) {
		this.end = end;
	}

	/**
	 * How many phrases the segment has.
	 */
	public int getCount() {
		return count;
	}

	public MarkerLevel getLevel() {
		return level;
	}

	/**
	 * True when the segment's last phrase runs on into the next segment.
	 */
	public boolean isOpen() {
		return open;
	}

	/**
	 * True when the text must be split at the segment even without a phrase mark.
	 */
	public boolean isRequired() {
		return required;
	}
}
