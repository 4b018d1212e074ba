package app.bible;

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
