/*
 * Holds the reader app's settings on top of AppConfig. reset replaces the layouts, element types,
 * book index, tabs, sync replacers and EPUB options, then applies the defaults; the constructor
 * sets the app id before calling it. Values come from three places: the app definition's settings
 * map, the state preferences that keep the reader's own choices, and fixed values in code.
 * Preference getters usually fall back to a definition or code value. getStyleInfo merges the app,
 * collection and book styles.
 */
package app.settings;

import app.bible.Bible;
import app.bible.Book;
import app.caption.BookOptions;
import app.caption.ReplacerList;
import app.config.AppConfig;
import app.index.Index;
import app.lang.LanguageConfig;
import app.render.LayoutMode;
import app.style.ElementRegistry;
import app.style.ElementTypeMap;
import app.style.FontSettings;
import app.tabs.BookTabs;
import app.util.LocalizationHelper;
import app.util.StringUtils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The settings of the reader app, read from the app definition over the defaults.
 */
public class AppSettings extends AppConfig {

	/**
	 * Back to SINGLE_PANE on every reset. getLayoutConfig uses it to pick a selection from
	 * layouts.
	 */
	private LayoutMode layoutMode;
	private DeviceState layouts;
	private ElementTypeMap elementTypeMap;
	private Index booksIndex;
	private BookTabs tabs;
	private ReplacerList syncReplacers;
	private BookOptions epubOptions;
	private boolean openedFromLink;
	private int screenLayout;

	/**
	 * The id is in place before reset runs, so everything reset does happens with it already set.
	 */
	public AppSettings(String appId) {
		setAppId(appId);
		reset();
	}

	/**
	 * Back to the defaults; the app's texts become the ones localized lookups use.
	 */
	public void reset() {
		// Every field is given a new object before DefaultSettings.applyDefaults(this) runs, so it
		// works on fresh objects rather than those from before the reset. The EPUB
		// table-of-contents defaults go into epubOptions first, and the texts reach
		// LocalizationHelper last.
		initialize();
		layoutMode = LayoutMode.SINGLE_PANE;
		layouts = new DeviceState();
		elementTypeMap = new ElementTypeMap();
		booksIndex = new Index("books");
		tabs = new BookTabs();
		syncReplacers = new ReplacerList();
		epubOptions = new BookOptions();
		DefaultSettings.applyEpubTocDefaults(epubOptions);
		DefaultSettings.applyDefaults(this);
		LocalizationHelper.INSTANCE.setTexts(getLanguageSelector());
	}

	@Override
	public int getMaxZoomLevel() {
		// Both zoom bounds are read from the settings map on every call rather than kept in a
		// field.
		return getSettingsMap().getSetting("text-size-max").getIntValue();
	}

	@Override
	public int getMinZoomLevel() {
		return getSettingsMap().getSetting("text-size-min").getIntValue();
	}

	@Override
	public void configure(Index source) {
		// Clearing first means entries from an earlier configure call do not remain beside the new
		// ones.
		getMainSource().clear();
		getMainSource().addAll(source);
	}

	/**
	 * In percent.
	 */
	public int getDefaultLineHeight() {
		return 100;
	}

	public FormatSettings getFormatSettings() {
		// A new FormatSettings on each call, wrapping the current settings map.
		return new FormatSettings(getSettingsMap());
	}

	/**
	 * The line height the reader chose, in percent.
	 */
	public int getLineHeight() {
		// Until setLineHeight stores a value, this returns the fixed 100, e.g. 100, then 120 after
		// setLineHeight(120).
		return getStatePrefs().getInt("line-height", getDefaultLineHeight());
	}

	public void setLineHeight(int lineHeight) {
		getStatePrefs().putInt("line-height", lineHeight);
	}

	/**
	 * The text size of the contents screens; the reader's text size until one is chosen there.
	 */
	public int getContentsFontSize() {
		// The fallback is read from getZoomLevel at call time, so it follows later zoom changes
		// until a size is stored.
		return getStatePrefs().getInt("contents-font-size", getZoomLevel());
	}

	public void setContentsFontSize(int size) {
		getStatePrefs().putInt("contents-font-size", size);
	}

	/**
	 * How footnote callers show.
	 */
	public NoteMode getFootnoteMode() {
		// The setting's text is matched against NoteMode's lower-case hyphenated names, so a
		// missing or unknown value gives DEFAULT.
		return NoteMode.fromValue(getSettingsMap().getString("footnote-caller-type"));
	}

	/**
	 * How cross reference callers show.
	 */
	public NoteMode getCrossReferenceMode() {
		return NoteMode.fromValue(getSettingsMap().getString("crossref-caller-type"));
	}

	public ChapterNumberFormat getChapterNumberFormat() {
		// Only the exact string "drop-cap" selects the drop cap.
		return ChapterNumberFormat.parse(getSettingsMap().getString("chapter-number-format"));
	}

	/**
	 * True when a text without a font of its own takes the app's first font.
	 */
	public boolean isFallbackEnabled() {
		return !getFontSettings().isEmpty();
	}

	/**
	 * The font of each language whose font is one of the app's fonts, by language tag.
	 */
	public Map<String, String> getFontOverrides() {
		// A LinkedHashMap keeps the order getLanguages gives. A language whose font findFont
		// cannot find is left out, and a later language with the same tag replaces the earlier
		// entry.
		Map<String, String> overrides = new LinkedHashMap<>();
		for (LanguageConfig language : getLanguages()) {
			if (getFontSettings().findFont(language.getFontName()) != null) {
				overrides.put(language.getTag(), language.getFontName());
			}
		}
		return overrides;
	}

	public boolean hasFeature(String name) {
		return getSettingsMap().isEnabled(name);
	}

	public boolean isRestrictedMode() {
		return hasFeature("restricted-mode");
	}

	/**
	 * False for an app that only plays audio.
	 */
	public boolean isReadingMode() {
		return !hasFeature("audio-only");
	}

	/**
	 * True when border images are defined.
	 */
	public boolean hasBorderSupport() {
		return hasBorderImages();
	}

	/**
	 * True when the app offers reading beside listening.
	 */
	public boolean hasReadFeatures() {
		return hasFeature("has-read-features");
	}

	public BookTabs getTabs() {
		return tabs;
	}

	/**
	 * The text changes applied before text is matched with audio timings.
	 */
	public ReplacerList getSyncReplacers() {
		return syncReplacers;
	}

	public BookOptions getEpubOptions() {
		return epubOptions;
	}

	public Index getBooksIndex() {
		return booksIndex;
	}

	public ElementTypeMap getElementTypeMap() {
		return elementTypeMap;
	}

	public LayoutMode getLayoutMode() {
		return layoutMode;
	}

	public void setLayoutMode(LayoutMode layoutMode) {
		this.layoutMode = layoutMode;
	}

	public DeviceState getLayouts() {
		return layouts;
	}

	public void setRepeatMode(RepeatMode mode) {
		// mode must not be null. Only its string value, such as "repeat-page", is stored.
		getStatePrefs().putString("repeat-mode", mode.getValue());
	}

	/**
	 * The id the system download manager gave the last queued download; 0 before any.
	 */
	public long getDownloadId() {
		// Read back from the decimal string that saveDownloadId stores.
		return StringUtils.toLong(getStatePrefs().getString("download-id", null));
	}

	/**
	 * The room, in bytes, an audio download needs on the device beyond the minimum free space:
	 * the option audio-download-space, in megabytes (0 when not set).
	 */
	public long getRequiredSpace() {
		// The long literals make the product a long, so large values do not overflow an int, e.g.
		// 50 gives 52428800.
		return getSettingsMap().getInt("audio-download-space") * 1024L * 1024L;
	}

	public void saveDownloadId(long id) {
		getStatePrefs().putString("download-id", Long.toString(id));
	}

	/**
	 * True when the quiz questions and answers are read aloud, as they are until the reader turns
	 * the quiz's audio off.
	 */
	public boolean isQuizAudioEnabled() {
		// Defaults to true when the reader has never set it.
		return getStatePrefs().getBoolean("quiz-audio", true);
	}

	public void setQuizAudio(boolean quizAudio) {
		getStatePrefs().putBoolean("quiz-audio", quizAudio);
	}

	/**
	 * True when the verse gone to is to be highlighted once it shows: as the app definition's
	 * feature verse-highlighting says, until the page that highlights it turns it off.
	 */
	public boolean isVerseHighlighting() {
		return getStatePrefs().getBoolean("verse-highlighting", hasFeature("verse-highlighting"));
	}

	public void setVerseHighlighting(boolean highlighting) {
		getStatePrefs().putBoolean("verse-highlighting", highlighting);
	}

	/**
	 * The colour a highlighted verse fades to: the page's background.
	 */
	public String getHighlightFadeColor() {
		// Reads the same style property as getBackgroundColor, so the two always return the same
		// colour.
		return getTextFromSource("ui.background", "background-color");
	}

	/**
	 * True when the audio goes on to the next page once a page's audio ends.
	 */
	public boolean isAutoPlayEnabled() {
		return hasFeature("audio-goto-next-chapter");
	}

	/**
	 * The keep-screen-on setting that the drawer activity applies to its window.
	 */
	public void setKeepScreenOn(boolean on) {
		getStatePrefs().putBoolean("keep-screen-on", on);
	}

	/**
	 * The style of a text of the screen (such as "ui.selector.book") for a book of a collection:
	 * the app's style, with what the collection's and then the book's styles set over it.
	 */
	public FontSettings getStyleInfo(String name, Bible bible, Book book) {
		// A null collection or book contributes a null style to the merge; the app's own style
		// from createTextStyle is always the base.
		FontSettings collectionStyle = (bible != null) ? bible.getScope().getStylesheet().findElement(name) : null;
		FontSettings bookStyle = (book != null) ? book.getPropertyBag().getStylesheet().findElement(name) : null;
		return ElementRegistry.merge(createTextStyle(name), collectionStyle, bookStyle);
	}

	/**
	 * Whether the app was opened through a link to a reference.
	 */
	public void setOpenedFromLink(boolean openedFromLink) {
		this.openedFromLink = openedFromLink;
	}

	/**
	 * The screen's size class (Configuration.SCREENLAYOUT_SIZE_SMALL to _XLARGE).
	 */
	public void setScreenLayout(int screenLayout) {
		this.screenLayout = screenLayout;
	}

	/**
	 * The background colour of the screens, as the style "ui.background" sets it.
	 */
	public String getBackgroundColor() {
		return getTextFromSource("ui.background", "background-color");
	}

	/**
	 * The reader's own data (history, annotations, accounts) is offered: restricted mode, which
	 * turns history and annotations off, offers none.
	 */
	public boolean isUserDataEnabled() {
		return !isRestrictedMode();
	}

	/**
	 * How long, in milliseconds, an audio download may take: the option audio-download-timeout,
	 * in seconds (0, no limit, when not set).
	 */
	public long getDownloadTimeout() {
		// For example, 30 gives 30000. The 1000L literal makes the product a long.
		return getSettingsMap().getInt("audio-download-timeout") * 1000L;
	}

	/**
	 * The layout shown now: the pane selection of the current layout mode.
	 */
	public BookSelection getLayoutConfig() {
		// getLayout adds an unavailable selection when the mode has none, so this never returns
		// null but can add to the layouts list.
		return getLayouts().getLayout(getLayoutMode());
	}
}
