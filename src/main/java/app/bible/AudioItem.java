package app.bible;

/**
 * One timed segment of an audio file.
 */
public class AudioItem {

	private int page;
	private long startTime;

	public int getPage() {
		return page;
	}

	/**
	 * The start, in milliseconds from the start of the file.
	 */
	public long getStartTime() {
		return startTime;
	}
}
