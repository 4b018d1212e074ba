/*
 * Maps the stored text of a show or hide setting to a constant.
 */
package app.settings;

/**
 * Whether images or videos show in the text.
 */
public enum SettingMode {
	NORMAL("normal"),
	HIDDEN("hidden");

	private final String value;

	SettingMode(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	/**
	 * Unknown values give NORMAL.
	 */
	public static SettingMode fromValue(String value) {
		// The comparison is made on the constant's side, so a null value does not throw and gives
		// NORMAL.
		return HIDDEN.value.equals(value) ? HIDDEN : NORMAL;
	}
}
