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
}
