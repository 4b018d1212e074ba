/*
 * Two seek bar styles, each with the string used for it in settings; fromString finds a style by
 * exact string match.
 */
package app.settings;

/**
 * When the audio seek bar shows.
 */
public enum AudioSeekbarStyle {
	SHOW_ALWAYS("show-always"),
	SHOW_IF_NO_TIMING_INFO("show-if-no-timing-info");

	private final String value;

	AudioSeekbarStyle(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	/**
	 * The style with the value; unknown values give the default, SHOW_IF_NO_TIMING_INFO.
	 */
	public static AudioSeekbarStyle fromString(String value) {
		for (AudioSeekbarStyle style : values()) {
			// equals is called on the constant's string, so a null argument matches nothing and
			// gets the default.
			if (style.value.equals(value)) {
				return style;
			}
		}
		return SHOW_IF_NO_TIMING_INFO;
	}
}
