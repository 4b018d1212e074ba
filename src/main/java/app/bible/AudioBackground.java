/*
 * Maps the text values "none" and "music" to constants through a table built once when the enum
 * loads.
 */
package app.bible;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * The background sound of an audio section.
 */
public enum AudioBackground {
	NONE("none"),
	MUSIC("music");

	private static final Map<String, AudioBackground> byValue = new HashMap<String, AudioBackground>();

	static {
		for (AudioBackground b : EnumSet.allOf(AudioBackground.class)) {
			byValue.put(b.value, b);
		}
	}

	private final String value;

	AudioBackground(String value) {
		this.value = value;
	}

	/**
	 * Unknown values give NONE.
	 */
	public static AudioBackground fromValue(String value) {
		// A null or unmatched value finds nothing in the map, so the result is never null.
		AudioBackground background = byValue.get(value);
		return (background != null) ? background : NONE;
	}
}
