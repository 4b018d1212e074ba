/*
 * Four repeat modes, each with the string stored for it in preferences, such as by setRepeatMode.
 * A map filled once in the static block turns a string back into its mode.
 */
package app.settings;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * What audio does at the end of the selection or page.
 */
public enum RepeatMode {
	REPEAT_SELECTION("repeat-selection"),
	REPEAT_PAGE("repeat-page"),
	/**
	 * The stored strings of the two off modes leave out the "repeat-off" part of their names, e.g.
	 * "stop-at-end-of-page".
	 */
	REPEAT_OFF_STOP_AT_END_OF_PAGE("stop-at-end-of-page"),
	REPEAT_OFF_CONTINUE_TO_NEXT_PAGE("continue-to-next-page");

	private static final Map<String, RepeatMode> byValue = new HashMap<String, RepeatMode>();

	static {
		for (RepeatMode mode : EnumSet.allOf(RepeatMode.class)) {
			byValue.put(mode.value, mode);
		}
	}

	private final String value;

	RepeatMode(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	/**
	 * Null for an unknown value or null.
	 */
	public static RepeatMode fromId(String value) {
		// Unlike BlockList and AudioSeekbarStyle, an unknown value gives null here, not a default.
		return (value != null) ? byValue.get(value) : null;
	}
}
