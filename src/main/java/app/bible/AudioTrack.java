package app.bible;

import java.util.ArrayList;

/**
 * The timings of an audio file.
 */
public class AudioTrack extends ArrayList<AudioItem> {

	/**
	 * The first timing of the page, or null.
	 */
	public AudioItem getItem(int page) {
		for (AudioItem item : this) {
			if (item.getPage() == page) {
				return item;
			}
		}
		return null;
	}
}
