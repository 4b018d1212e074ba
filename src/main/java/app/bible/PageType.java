/*
 * The kinds of book, each with the text value that names it. A static map built once from all the
 * constants turns a value back into its kind.
 */
package app.bible;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum PageType {
	UNDEFINED("undefined"),
	DEFAULT("default"),
	GLOSSARY("glossary"),
	AUDIO_ONLY("audio-only"),
	BLOOM_PLAYER("bloom-player"),
	SONG_BOOK("song-book"),
	PICTURE_STORY("picture-story"),
	QUIZ("quiz"),
	CONTENTS("contents");

	private static final Map<String, PageType> byValue = new HashMap<String, PageType>();

	static {
		// This runs in the static initializer after every constant exists, so every value is
		// registered.
		for (PageType t : EnumSet.allOf(PageType.class)) {
			byValue.put(t.value, t);
		}
	}

	private final String value;

	PageType(String value) {
		this.value = value;
	}

	/**
	 * Unknown values give DEFAULT.
	 */
	public static PageType fromValue(String value) {
		PageType type = byValue.get(value);
		// A null value also gives DEFAULT, because HashMap allows null lookups. UNDEFINED comes
		// only from the value "undefined".
		return (type != null) ? type : DEFAULT;
	}
}
