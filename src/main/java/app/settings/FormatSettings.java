/*
 * Reads formatting choices from the BookOptions passed in; getWrapping gives DISABLED only for one
 * exact string.
 */
package app.settings;

import app.caption.BookOptions;

/**
 * How the page text is formatted, from the app's settings.
 */
public class FormatSettings {

	private final BookOptions options;

	public FormatSettings(BookOptions options) {
		this.options = options;
	}

	/**
	 * Lines may break at the zero-width spaces of the text unless "text-wrapping" is "false".
	 */
	public Wrapping getWrapping() {
		// Any other value, including a missing one or "False", keeps wrapping on.
		return "false".equals(options.getString("text-wrapping")) ? Wrapping.DISABLED : Wrapping.ENABLED;
	}

	public enum Wrapping {
		ENABLED, DISABLED;

		public boolean isDisabled() {
			return this == DISABLED;
		}
	}
}
