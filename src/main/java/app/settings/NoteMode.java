/*
 * Four caller modes; fromValue derives each mode's setting string from its constant name.
 */
package app.settings;

/**
 * How footnote callers are shown: as written, as letters, as one symbol, or as a sequence.
 */
public enum NoteMode {
	DEFAULT,
	ABC,
	CUSTOM_SYMBOL,
	CUSTOM_SEQUENCE;

	/**
	 * The mode named in lower case with hyphens, such as "custom-symbol"; unknown values give
	 * DEFAULT.
	 */
	public static NoteMode fromValue(String value) {
		for (NoteMode mode : values()) {
			// For example, CUSTOM_SEQUENCE becomes "custom-sequence". The comparison is exact, so
			// upper-case input gives DEFAULT.
			if (mode.name().toLowerCase().replace('_', '-').equals(value)) {
				return mode;
			}
		}
		return DEFAULT;
	}
}
