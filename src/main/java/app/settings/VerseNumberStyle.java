/*
 * Maps the stored text of the verse-number setting to a constant through a lookup table built
 * once.
 */
package app.settings;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * How verse numbers show in the text.
 */
public enum VerseNumberStyle {
	DEFAULT("default"),
	END_OF_AYAH("end-of-ayah");

	private static final Map<String, VerseNumberStyle> byValue = new HashMap<String, VerseNumberStyle>();

	static {
		for (VerseNumberStyle style : EnumSet.allOf(VerseNumberStyle.class)) {
			byValue.put(style.value, style);
		}
	}

	private final String value;

	VerseNumberStyle(String value) {
		this.value = value;
	}

	/**
	 * Unknown values give DEFAULT.
	 */
	public static VerseNumberStyle fromValue(String value) {
		// A HashMap accepts a null key, so a null value also falls through to DEFAULT.
		VerseNumberStyle style = byValue.get(value);
		return (style != null) ? style : DEFAULT;
	}
}
