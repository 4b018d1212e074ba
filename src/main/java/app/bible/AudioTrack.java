package app.bible;

import java.util.ArrayList;

/**
 * The timings of an audio file.
 */
public class AudioTrack extends ArrayList<AudioItem> {

	/**
	 * The phrase name for a number: "a" to "z", then "aa", "ab" and on.
	 */
	public static String getLabel(int number) {
		String label = "";
		int n = number;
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
		for (int i = Math.max(start, 0); i < size(); i++) {
			if (get(i).getKey().equals(key) && get(i).getLabel().equals(label)) {
				return i;
			}
		}
		return -1;
	}

	public boolean hasTimingFor(String verse, String phrase) {
		return findItem(AudioItem.makeLabel(verse, phrase)) != null;
	}

	/**
	 * True when headings have timings of their own.
	 */
	public boolean includesHeadings() {
		for (AudioItem item : this) {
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
}
