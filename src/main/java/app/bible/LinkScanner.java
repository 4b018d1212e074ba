/*
 * A verse filter for one location string. A verse passes only when the location parses as a
 * VerseRange and that range accepts the verse.
 */
package app.bible;

/**
 * Accepts the verses of one location, such as "3" or "3-5".
 */
public class LinkScanner implements VerseFilter {

	private final String locationId;

	public LinkScanner(String locationId) {
		this.locationId = locationId;
	}

	@Override
	public boolean accepts(String verse) {
		// The location is parsed again on every call. A location that is not valid rejects every
		// verse.
		return VerseRange.isValid(locationId) && new VerseRange(locationId).accepts(verse);
	}
}
