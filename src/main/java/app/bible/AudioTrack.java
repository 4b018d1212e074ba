/*
 * Holds the timed segments of one audio file as AudioItems in file order. load builds them from
 * label-track lines, and the rest of the class queries them by time, page number, id, or key and
 * label. Every lookup is a linear scan that returns the first match, except findAt, which keeps
 * the last segment in list order that has started. That segment is the latest one begun only when
 * the segments are sorted by start time. The loaded flag records that load ran, so a track that
 * was read but had no valid line can be told apart from one never read.
 */
package app.bible;

import app.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The timings of an audio file.
 */
public class AudioTrack extends ArrayList<AudioItem> {

	/**
	 * This is set even when no line produced a segment.
	 */
	private boolean loaded;

	/**
	 * True once the timing file was read.
	 */
	public boolean isLoaded() {
		return loaded;
	}

	/**
	 * Reads the lines of a timing file (an Audacity label track): one segment a line,
	 * "start<tab>end<tab>label", with the times in seconds. Other lines are skipped.
	 */
	public void load(List<String> lines, int chapter) {
		// Earlier segments are cleared first, so a second load replaces them instead of adding to
		// them.
		clear();
		for (String line : lines) {
			// Trimming first lets a line with trailing spaces still split into exactly three
			// fields. A label that itself contains a tab gives more fields, so that line is
			// skipped.
			String[] fields = line.trim().split("\t");
			if ((fields.length == 3) && StringUtils.isNumber(fields[0]) && StringUtils.isNumber(fields[1])) {
				// Every segment read in one call gets the same page number, the chapter passed in.
				add(new AudioItem(fields[2].trim(), chapter, toMillis(fields[0]), toMillis(fields[1])));
			}
		}
		loaded = true;
	}

	private static int toMillis(String seconds) {
		// Seconds become rounded milliseconds; for example "3.25" gives 3250.
		return (int) Math.round(Double.parseDouble(seconds) * 1000);
	}

	/**
	 * The phrase name for a number: "a" to "z", then "aa", "ab" and on.
	 */
	public static String getLabel(int number) {
		String label = "";
		int n = number;
		// Numbers start at 0 for "a". Subtracting one after each division makes the letters work
		// as bijective base 26. For 26, the first pass gives 'a' and n becomes 0; the next pass
		// gives 'a', so the result is "aa". For 702 the result is "aaa".
		do {
			label = (char) ('a' + (n % 26)) + label;
			n = n / 26 - 1;
		} while (n >= 0);
		return label;
	}

	/**
	 * The item at the index, or null outside the list.
	 */
	public AudioItem getItem(int index) {
		return ((index >= 0) && (index < size())) ? get(index) : null;
	}

	public AudioItem getFirst() {
		return getItem(0);
	}

	public AudioItem getLast() {
		// On an empty track this asks for index -1, which getItem turns into null instead of an
		// exception.
		return getItem(size() - 1);
	}

	/**
	 * The segment playing at the time (in milliseconds): the last one started by then, unless it
	 * has ended before it; null before the first.
	 */
	public AudioItem findAt(int time) {
		AudioItem found = null;
		for (AudioItem item : this) {
			if (item.getStart() <= time) {
				found = item;
			}
		}
		// A segment without an end lasts until a later one starts. Take segments 0–1000 and
		// 2000–3000. At 1500 the first one is found, but it ended at 1000, so the result is null;
		// at 2500 the second one is found.
		return ((found != null) && found.hasEnd() && (time >= found.getEnd())) ? null : found;
	}

	/**
	 * The first segment of the page with the number, in a file that holds several pages.
	 */
	public AudioItem findForChapter(int number) {
		for (AudioItem item : this) {
			if (item.getChapter() == number) {
				return item;
			}
		}
		return null;
	}

	public AudioItem findItem(String id) {
		for (AudioItem item : this) {
			if (item.getId().equals(id)) {
				return item;
			}
		}
		return null;
	}

	/**
	 * The index of the first item from start on with the key and label, or -1.
	 */
	public int findIndex(String key, String label, int start) {
		// A negative start is treated as 0.
		for (int i = Math.max(start, 0); i < size(); i++) {
			if (get(i).getKey().equals(key) && get(i).getLabel().equals(label)) {
				return i;
			}
		}
		return -1;
	}

	public boolean hasTimingFor(String verse, String phrase) {
		// The id is built the same way AudioItem.makeLabel builds it, so it must match a segment's
		// id exactly.
		return findItem(AudioItem.makeLabel(verse, phrase)) != null;
	}

	/**
	 * True when headings have timings of their own.
	 */
	public boolean includesHeadings() {
		for (AudioItem item : this) {
			// Verse keys begin with a digit, so any non-empty key that begins with something else
			// counts as a heading timing.
			if (!item.getKey().isEmpty() && !Character.isDigit(item.getKey().charAt(0))) {
				return true;
			}
		}
		return false;
	}

	public boolean isPhraseLevel() {
		for (AudioItem item : this) {
			if (item.getLevel() == MarkerLevel.PHRASE_LEVEL) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The time the page with the number takes in the audio: from the start of its first segment to
	 * the end of its last; 0 when it has none.
	 */
	public int getDuration(int number) {
		// start begins at MAX_VALUE so that a page with no segments keeps end at 0, which is not
		// above start, and the method returns 0. For example, page 2 segments at 1000–4000 and
		// 4000–9500 give 8500.
		int start = Integer.MAX_VALUE;
		int end = 0;
		for (AudioItem item : this) {
			if (item.getChapter() == number) {
				start = Math.min(start, item.getStart());
				end = Math.max(end, item.getEnd());
			}
		}
		return (end > start) ? end - start : 0;
	}
}
