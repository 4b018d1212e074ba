/*
 * Default values for the app's settings and for some book options, kept as key/value string pairs
 * in four tables. The public methods walk a table and hand each pair to a BookOptions object,
 * mostly through setDefault. applyDefaults fills an AppSettings map from the main table. In
 * restricted mode it then passes a second table through overrideValue, so those entries get
 * different values. The reference and EPUB table-of-contents tables are applied only by their own
 * methods, on whatever BookOptions the caller passes in.
 */
package app.settings;

import app.caption.BookOptions;
import app.caption.MediaMode;
import app.caption.ButtonSize;
import app.caption.PlayButtonStyle;
import app.caption.Reference;

/**
 * All members are static, so callers use the methods directly without creating an instance.
 */
public class DefaultSettings {

	/**
	 * Each row is a two-element array: index 0 is the setting key and index 1 is its default
	 * value. Every value is a String, including flags such as "true", numbers such as "800" and
	 * times such as "12:00". Some values come from an enum's getValue() call, so changing that
	 * enum changes the default stored here.
	 */
	private static final String[][] defaultSettings = {
			{"app-layout-direction", "ltr"},
			{"search", "true"},
			{"search-input-buttons", "true"},
			{"search-whole-words-show", "true"},
			{"search-whole-words-default", "true"},
			{"search-accents-show", "false"},
			{"search-accents-default", "false"},
			{"search-accents-to-remove", "\\u0300 \\u0301 \\u0302 \u00E1>a \u00E0>a \u00E8>e \u00E9>e"},
			{"editor", "false"},
			{"editor-folder", "Scripture Editor"},
			{"start-at-reference", ""},
			{"splash-screen", "false"},
			{"splash-screen-duration", "800"},
			{"splash-screen-ios", "false"},
			{"splash-screen-duration-ios", "800"},
			{"annotation-bookmarks", "true"},
			{"annotation-notes", "true"},
			{"annotation-highlights", "true"},
			{"annotation-share-email", ""},
			{"annotation-share-subject", ""},
			{"annotation-max-select", "20"},
			{"history", "true"},
			{"book-select", "list"},
			{"book-group-titles", "true"},
			{"book-show-glossary", "true"},
			{"book-swipe-between-books", "true"},
			{"pinch-zoom", "true"},
			{"text-size-min", "10"},
			{"text-size-max", "60"},
			{"full-screen-double-tap", "true"},
			{"text-font-size-slider", "true"},
			{"text-line-height-slider", "true"},
			{"audio-allow-turn-on-off", "true"},
			{"audio-turn-on-at-startup", "false"},
			{"audio-phrase-end-chars", ". ? ! : ; ,"},
			{"audio-goto-next-chapter", "true"},
			{"audio-goto-next-book", "false"},
			{"audio-pause-on-phone-call", "true"},
			{"audio-search-all", "true"},
			{"audio-no-media-file", "false"},
			{"audio-seekbar-style", AudioSeekbarStyle.SHOW_IF_NO_TIMING_INFO.getValue()},
			{"audio-highlight-phrase", "true"},
			{"audio-speed", "1.0"},
			{"audio-access-method", MediaMode.DOWNLOAD.getValue()},
			{"audio-download-mode", Reference.ALWAYS_PROMPT.getValue()},
			{"audio-play-button-size", ButtonSize.NORMAL.getValue()},
			{"audio-play-button-style", PlayButtonStyle.ARROW.getValue()},
			{"audio-repeat-mode-button", "true"},
			{"audio-repeat-mode-hint", "true"},
			{"audio-repeat-selection-button", "true"},
			{"audio-repeat-selection-wait-time", "2000"},
			{"text-select-play-audio", "true"},
			{"video-allow-fullscreen", "true"},
			{"video-show-titles", "true"},
			{"video-full-screen-width", "true"},
			{"video-youtube-related-same-channel", "true"},
			{"show-chapter-numbers", "true"},
			{"show-verse-numbers", "true"},
			{"chapter-number-format", "drop-cap"},
			{"verse-layout", "paragraphs"},
			{"wj-enabled", "false"},
			{"show-red-letters", "true"},
			{"show-glossary-words", "true"},
			{"show-footnotes", "true"},
			{"show-cross-refs", "true"},
			{"show-illustrations", "false"},
			{"resize-illustrations", "true"},
			{"resize-illustrations-width", "480"},
			{"backgrounds-crop", "true"},
			{"backgrounds-resize", "true"},
			{"backgrounds-resize-width", "1080"},
			{"scripture-refs-display", "popup"},
			{"show-chapter-number-on-app-bar", "true"},
			{"show-chapter-selector", "true"},
			{"show-chapter-selector-after-book", "true"},
			{"show-verse-selector", "true"},
			{"display-images-in-bible-text", "normal"},
			{"display-videos-in-bible-text", "normal"},
			{"hide-empty-verses", "true"},
			{"hide-empty-chapters", "true"},
			{"hide-verse-number-1", "true"},
			{"footnote-caller-type", "default"},
			{"footnote-caller-symbol", ""},
			{"crossref-caller-type", "default"},
			{"crossref-caller-symbol", ""},
			{"verse-of-the-day", "false"},
			{"verse-of-the-day-default", "false"},
			{"verse-of-the-day-time", "12:00"},
			{"verse-of-the-day-christmas-date", "default"},
			{"verse-of-the-day-easter-date", "western"},
			{"verse-of-the-day-book-collection", ""},
			{"verse-of-the-day-style", "default"},
			{"daily-reminder", "false"},
			{"daily-reminder-default", "false"},
			{"daily-reminder-time", "07:30"},
			{"text-on-image", "false"},
			{"text-on-image-video", "false"},
			{"text-on-image-watermark-width", "20"},
			{"text-on-image-watermark-margin", "1"},
			{"text-on-image-watermark-position", "bottom-right"},
			{"layout-config-change-nav-drawer-menu", "true"},
			{"layout-config-change-toolbar-button", "true"},
			{"layout-config-change-viewer-button", "true"},
			{"layout-config-first-launch", "false"},
			{"settings-app-layout-direction", "false"},
			{"settings-book-selection", "true"},
			{"settings-interface-language", "true"},
			{"settings-red-letters", "false"},
			{"settings-display-images-in-bible-text", "true"},
			{"settings-display-videos-in-bible-text", "true"},
			{"settings-show-border", "true"},
			{"settings-verse-numbers", "true"},
			{"settings-verse-layout", "true"},
			{"settings-verse-selection", "true"},
			{"settings-glossary-links", "true"},
			{"settings-audio-highlight-phrase", "true"},
			{"settings-audio-speed", "true"},
			{"settings-audio-download-mode", "true"},
			{"settings-audio-access-method", "true"},
			{"settings-keep-screen-on", "true"},
			{"settings-share-usage-data", "true"},
			{"share-app-link", "false"},
			{"share-download-app-link", "false"},
			{"share-download-app-link-url", ""},
			{"share-apk-file", "true"},
	};

	/**
	 * These values are applied only when the settings report restricted mode, and they go through
	 * overrideValue rather than setDefault. Several rows carry the same value as in
	 * defaultSettings, for example book-select "list", book-group-titles "true" and
	 * hide-empty-chapters "true". Every key here also appears in defaultSettings.
	 */
	private static final String[][] restrictedDefaults = {
			{"annotation-bookmarks", "false"},
			{"annotation-notes", "false"},
			{"annotation-highlights", "false"},
			{"history", "false"},
			{"text-select-play-audio", "false"},
			{"book-select", "list"},
			{"book-group-titles", "true"},
			{"book-show-glossary", "false"},
			{"book-swipe-between-books", "true"},
			{"show-chapter-numbers", "false"},
			{"show-verse-numbers", "false"},
			{"chapter-number-format", "none"},
			{"show-chapter-number-on-app-bar", "true"},
			{"show-chapter-selector", "true"},
			{"show-chapter-selector-after-book", "false"},
			{"show-verse-selector", "false"},
			{"hide-empty-verses", "false"},
			{"hide-empty-chapters", "true"},
			{"settings-red-letters", "false"},
			{"settings-verse-numbers", "false"},
			{"settings-verse-layout", "false"},
			{"settings-verse-selection", "false"},
	};

	/**
	 * None of these keys appear in the other tables, and only applyEpubTocDefaults reads this
	 * table; applyDefaults never touches it.
	 */
	private static final String[][] epubTocDefaults = {
			{"epub-toc-book-names", "true"},
			{"epub-toc-chapter-numbers", "true"},
			{"epub-toc-section-headings", "true"},
	};

	/**
	 * These keys are applied to a BookOptions passed in by the caller, not to the AppSettings map.
	 * That includes the reference separators, such as ":" between chapter and verse and "-" for a
	 * verse range, and the bc-allow flags.
	 */
	private static final String[][] referenceDefaults = {
			{"show-scripture-refs", "true"},
			{"ref-chapter-verse-separator", ":"},
			{"ref-verse-range-separator", "-"},
			{"ref-verse-list-separator", ","},
			{"ref-chapter-range-separator", "\u2014"},
			{"ref-chapter-list-separator", ";"},
			{"ref-extra-material", ""},
			{"ref-parse-introductions", "false"},
			{"ref-parse-glossary", "false"},
			{"numerals-type", "default"},
			{"bc-allow-single-pane", "true"},
			{"bc-allow-copy-text", "true"},
			{"bc-allow-long-press-select", "true"},
			{"bc-allow-share-text", "true"},
			{"bc-allow-text-on-image", "true"},
			{"bc-allow-text-on-image-edit-text", "true"},
			{"bc-allow-verse-of-the-day", "true"},
			{"bc-allow-share-audio", "false"},
			{"bc-allow-share-video", "false"},
	};

	/**
	 * Calls setDefault once per row, in table order; a null options argument throws a
	 * NullPointerException on the first call.
	 */
	public static void applyReferenceDefaults(BookOptions options) {
		for (String[] s : referenceDefaults) {
			options.setDefault(s[0], s[1]);
		}
	}

	/**
	 * Works like applyReferenceDefaults, but takes its three rows from epubTocDefaults.
	 */
	public static void applyEpubTocDefaults(BookOptions options) {
		for (String[] s : epubTocDefaults) {
			options.setDefault(s[0], s[1]);
		}
	}

	/**
	 * Runs in two passes. First every row of defaultSettings is registered with setDefault. Then,
	 * only if isRestrictedMode() is true, each restricted row is passed to overrideValue. Because
	 * the override pass comes second, its overrideValue calls are always the last ones made for
	 * those keys in this method.
	 */
	public static void applyDefaults(AppSettings settings) {
		// The app settings are held in a BookOptions, so they use the same setDefault and
		// overrideValue calls as the per-book options.
		BookOptions options = settings.getSettingsMap();
		for (String[] s : defaultSettings) {
			options.setDefault(s[0], s[1]);
		}
		// In restricted mode some of the defaults above are overridden
		if (settings.isRestrictedMode()) {
			// Only the 22 keys listed in restrictedDefaults are affected; every other key keeps
			// what the first pass gave it.
			for (String[] s : restrictedDefaults) {
				options.overrideValue(s[0], s[1]);
			}
		}
	}

}
