/*
 * Holds an app's configuration state: colour themes and a colour dictionary, zoom and image sizes,
 * image types, languages, text styles, settings and stored preferences. initialize fills the
 * fields with fresh defaults. Until it has run, the getters that return a field directly yield
 * null for every field without an initializer, and reinitialize simply runs it again. Subclasses
 * supply the zoom range and configure. Colour keys pass through resolveColor, which looks a key up
 * in the main source for a colour theme and follows chained keys until it reaches a value starting
 * with #. putSetting stores settings in bookOptions and keeps the input button groups in step with
 * the input-buttons string.
 */
package app.config;

import app.caption.AppInfo;
import app.caption.BookOptions;
import app.caption.BundleInfo;
import app.caption.Chapter;
import app.caption.ChapterList;
import app.caption.GroupList;
import app.caption.LocalizedText;
import app.caption.MediaSourceList;
import app.caption.MenuList;
import app.caption.OptionGroup;
import app.caption.PlacementList;
import app.caption.PreferenceMap;
import app.caption.ProjectConfig;
import app.caption.Reference;
import app.caption.ReplacerList;
import app.caption.OptionEntry;
import app.caption.Stub;
import app.caption.TextDirection;
import app.caption.TitleGroup;
import app.caption.TrialPolicy;

import app.style.ElementRegistry;
import app.style.FontSettings;

import app.util.ColorUtils;
import app.util.Platform;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import app.lang.ContentType;
import app.lang.LanguageConfig;

import app.palette.EntryList;
import app.index.Index;
import app.index.IndexEntry;
import app.index.IndexField;

import app.fonts.Config;

import app.screens.PageStyleList;
import app.screens.Position;

import app.images.ImageLayers;
import app.images.ImageSetList;

import app.keyboard.KeyboardList;
import app.keyboard.LexicalModelList;

public abstract class AppConfig {
  private String appId;
  private String caption;
  private int imageSize;
  private int zoomLevel;
  /**
   * Starts at IndexField.DEFAULT_THEME, and initialize leaves it alone. getText and
   * getTextFromSource pass it to resolveColor to choose which theme's text of a dictionary entry
   * to use.
   */
  private String colorTheme = IndexField.DEFAULT_THEME;
  private EntryList colorThemes;
  /**
   * The dictionary resolveColor searches. setActiveColors replaces it as a whole, and initialize
   * resets it to an empty index named main.
   */
  private Index mainSource;

  private TrialPolicy colorSettings;
  private long lastModified = 0L;
  private MenuList menuList;
  private PageStyleList pageStyles;
  private ChapterList imageTypes;
  private ImageSetList imageSets;
  /**
   * After initialize this is the same object as fontSettings, not a separate Config.
   */
  private Config pageLinks;
  private Position themes;
  private LocalizedText languageSelector;
  private ElementRegistry textSources;
  private OptionGroup languages;
  private Config fontSettings;
  private PlacementList borderImages;
  private GroupList inputButtonGroups;
  private BundleInfo bundleInfo;
  private BookOptions bookOptions;
  private ProjectConfig interfaceOptions;
  private AppInfo appInfo;
  private PreferenceMap statePrefs;
  /**
   * Reached only through getPreferences, which creates it on first use. It is kept apart from
   * statePrefs and from bookOptions.
   */
  private PreferenceMap settingsMap;
  private MediaSourceList settingsData;
  private ReplacerList mediaSettings;
  private app.links.Config linkConfig;
  private ImageLayers imageSettings;
  private KeyboardList keyboards;
  private LexicalModelList lexicalModels;

  /**
   * Resets every field to a fresh default; appId, colorTheme and lastModified keep their
   * current values. borderImages, mediaSettings and settingsMap are created lazily by their getters.
   */
  protected void initialize() {
    this.mainSource = new Index("main");
    this.colorThemes = new EntryList();
    // The colour themes the code knows, disabled until the app definition's color-theme
    // elements enable them.
    this.addColorTheme(IndexField.DEFAULT_THEME);
    this.addColorTheme("Sepia");
    this.addColorTheme("Dark");
    this.caption = "";
    this.interfaceOptions = new ProjectConfig();
    this.fontSettings = new Config();
    this.colorSettings = new TrialPolicy();
    // From here on pageLinks and fontSettings share one Config, so hasPageLinks reports on the
    // font settings object as well.
    this.pageLinks = this.fontSettings;
    // This starting zoom is not checked against getMinZoomLevel or getMaxZoomLevel. Only
    // setZoomLevel clamps, and zoomIn and zoomOut move by one inside the range.
    this.zoomLevel = 17;
    this.imageSize = 120;
    this.pageStyles = new PageStyleList();
    this.themes = new Position();
    this.imageSets = new ImageSetList();
    this.bookOptions = new BookOptions();
    this.menuList = new MenuList();
    this.imageTypes = new ChapterList();
    // getIllustration finds its chapter by the exact name illustration, so hasIllustrations
    // depends on that entry being present in this list.
    this.imageTypes.addChapter("launcher");
    this.imageTypes.addChapter("notification");
    this.imageTypes.addChapter("splash");
    this.imageTypes.addChapter("ios-launcher");
    this.imageTypes.addChapter("ios-splash");
    this.imageTypes.addChapter("illustration");
    this.imageTypes.addChapter("border");
    this.imageTypes.addChapter("drawer");
    // the text-on-image screen's pictures
    this.imageTypes.addChapter("background");
    this.imageTypes.addChapter("watermark");
    this.borderImages = null;
    this.bundleInfo = new BundleInfo();
    this.inputButtonGroups = new GroupList();
    this.appInfo = new AppInfo();
    new Stub();
    this.settingsData = new MediaSourceList();
    this.mediaSettings = null;
    this.textSources = new ElementRegistry();
    this.languages = new OptionGroup();
    this.languageSelector = new LocalizedText();
    this.statePrefs = new PreferenceMap();
    this.linkConfig = new app.links.Config();
    this.imageSettings = new ImageLayers();
    this.keyboards = new KeyboardList();
    this.lexicalModels = new LexicalModelList();
  }

  public abstract int getMaxZoomLevel();

  /**
   * Despite its name, this returns bookOptions, not the settingsMap field. That field is reached
   * through getPreferences.
   */
  public BookOptions getSettingsMap() {
    return this.bookOptions;
  }

  public void setImageSize(int size) {
    this.imageSize = size;
  }

  public MenuList getMenuList() {
    return this.menuList;
  }

  /**
   * Writes to the lazily created preference map, not to statePrefs or bookOptions, and
   * isPreferenceEnabled reads it back.
   */
  public void setPreference(String key, boolean value) {
    this.getPreferences().putBoolean(key, value);
  }

  public MediaSourceList getSettingsData() {
    return this.settingsData;
  }

  /**
   * Reads from statePrefs and gives false when the flag has never been stored.
   */
  public boolean isBackgroundAudioPrepared() {
    return this.getStatePrefs().getBoolean("background-audio-file-prepared", false);
  }

  /**
   * Builds a new list on each call, holding the enabled entries of colorThemes in their original
   * order. Adding to or removing from the result leaves colorThemes unchanged.
   */
  public EntryList getEnabledColorThemes() {
    EntryList enabledEntries = new EntryList();

    for (IndexField entryItem : this.colorThemes) {
      if (entryItem.isEnabled()) {
        enabledEntries.add(entryItem);
      }
    }

    return enabledEntries;
  }

  public int getZoomLevel() {
    return this.zoomLevel;
  }

  /**
   * The comparison is case-sensitive: dark or DARK gives false, as does a null or empty theme.
   */
  public boolean isDarkTheme() {
    String theme = this.getColorTheme();
    return StringUtils.hasText(theme) && theme.equals("Dark");
  }

  public Config getPageLinks() {
    return this.pageLinks;
  }

  public Chapter getIllustration() {
    return this.imageTypes.findChapter("illustration");
  }

  public ChapterList getImageTypes() {
    return this.imageTypes;
  }

  public GroupList getInputButtonGroups() {
    return this.inputButtonGroups;
  }

  public OptionGroup getLanguages() {
    return this.languages;
  }

  public Position getThemes() {
    return this.themes;
  }

  public PageStyleList getPageStyles() {
    return this.pageStyles;
  }

  public int getImageSize() {
    return this.imageSize;
  }

  public int getDefaultWidth() {
    return 250;
  }

  public int getDefaultHeight() {
    return 120;
  }

  public ImageSetList getImageSets() {
    return this.imageSets;
  }

  public ReplacerList getMediaSettingsStore() {
    if (this.mediaSettings == null) {
      this.mediaSettings = new ReplacerList();
    }

    return this.mediaSettings;
  }

  public abstract int getMinZoomLevel();

  /**
   * True when either slider setting is enabled, or when more than one colour theme is enabled. For
   * example, with Default and Dark both enabled it returns true even if no slider setting is on.
   */
  public boolean hasTextSliders() {
    List<IndexField> entries = this.getEnabledColorThemes();
    return this.hasSetting("text-font-size-slider") || this.hasSetting("text-line-height-slider") || entries.size() > 1;
  }

  public Index getMainSource() {
    return this.mainSource;
  }

  public void setActiveColors(Index colors) {
    this.mainSource = colors;
  }

  public int getMinWidth() {
    return 100;
  }

  /**
   * A null or empty input is returned unchanged, and so is anything starting with #. Any other
   * input is taken as a dictionary key, and the entry's text for the given theme replaces it,
   * recursing while that text is itself a key. For example, TextColor maps to Primary in Dark, and
   * Primary maps to #FFFFFF, so the result is #FFFFFF.
   */
  public String resolveColor(String colorOrKey, String colorTheme) {
    if (StringUtils.hasText(colorOrKey)) {
      if (!colorOrKey.startsWith("#")) {
        IndexEntry dictionaryElement = this.getMainSource().findEntry(colorOrKey);
        if (dictionaryElement != null) {
          String colorValue = dictionaryElement.getText(colorTheme);
          // The equals test ends the chain when an entry's text is its own key, so such an entry
          // does not call resolveColor on itself again.
          if (colorValue.startsWith("#") || colorValue.equals(colorOrKey)) {
            colorOrKey = colorValue;
          } else {
            colorOrKey = this.resolveColor(colorValue, colorTheme);
          }
        }
      }

      // Reached both by an unknown key and by a resolved value without #, such as a colour name;
      // ColorUtils.toHexColor turns it into the returned form.
      if (!colorOrKey.startsWith("#")) {
        return ColorUtils.toHexColor(colorOrKey);
      }
    }

    return colorOrKey;
  }

  public PreferenceMap getStatePrefs() {
    return this.statePrefs;
  }

  public String getCaption() {
    return this.caption;
  }

  public ProjectConfig getProjectConfig() {
    return this.interfaceOptions;
  }

  public int getSplashDuration(Platform platform) {
    // Android reads splash-screen-duration and every other platform reads
    // splash-screen-duration-ios. When the setting is missing the result is 1000.
    OptionEntry setting = this.getSettingsMap().getSetting(platform == Platform.ANDROID ? "splash-screen-duration" : "splash-screen-duration-ios");
    return setting != null ? setting.getIntValue() : 1000;
  }

  public void setAppId(String appId) {
    this.appId = appId;
  }

  public String getText(FontSettings style, String textKey) {
    return this.getTextInTheme(style, textKey, this.getColorTheme());
  }

  public EntryList getColorThemes() {
    return this.colorThemes;
  }

  public void setBackgroundAudioPrepared(boolean prepared) {
    this.getStatePrefs().putBoolean("background-audio-file-prepared", prepared);
  }

  /**
   * A null style yields an empty string rather than reaching resolveColor, so a missing text
   * source reads as empty.
   */
  public String getTextInTheme(FontSettings style, String textKey, String colorTheme) {
    return style != null ? this.resolveColor(style.getString(textKey), colorTheme) : "";
  }

  /**
   * If the registry has a style under configName, a new FontSettings is built from it; otherwise a
   * blank one is made with that name. In both cases font-family is overwritten with the current
   * language's font, or system when no current language is found.
   */
  public FontSettings createTextStyle(String configName) {
    FontSettings createdTextStyle = this.getTextSources().findElement(configName);
    if (createdTextStyle == null) {
      createdTextStyle = new FontSettings(configName);
    } else {
      createdTextStyle = new FontSettings(createdTextStyle);
    }

    LanguageConfig language = this.getCurrentLanguage();
    createdTextStyle.put("font-family", language != null ? language.getFontName() : "system");
    return createdTextStyle;
  }

  public String getTextFromSource(String sourceName, String textKey) {
    return this.getTextFromSourceInTheme(sourceName, textKey, this.getColorTheme());
  }

  public void setCaption(String caption) {
    this.caption = caption;
  }

  public String getTextFromSourceInTheme(String sourceName, String textKey, String colorTheme) {
    FontSettings textSettings = this.getTextSources().findElement(sourceName);
    return this.getTextInTheme(textSettings, textKey, colorTheme);
  }

  public ElementRegistry getTextSources() {
    return this.textSources;
  }

  public void addColorTheme(String entryTitle) {
    this.addColorTheme(entryTitle, false);
  }

  /**
   * A missing source gives 0 here and an empty string in getStringValue, so callers cannot tell a
   * missing source from a stored 0 or empty value.
   */
  public int getIntValue(String sourceName, String key) {
    FontSettings textSetting = this.getTextSources().findElement(sourceName);
    return textSetting != null ? textSetting.getInt(key) : 0;
  }

  /**
   * Created on first call and reused afterwards. initialize does not reset the field, so stored
   * preferences survive reinitialize.
   */
  public PreferenceMap getPreferences() {
    if (this.settingsMap == null) {
      this.settingsMap = new PreferenceMap();
    }

    return this.settingsMap;
  }

  public String getStringValue(String sourceName, String key) {
    FontSettings textSetting = this.getTextSources().findElement(sourceName);
    return textSetting != null ? textSetting.getString(key) : "";
  }

  public long getLastModified() {
    return this.lastModified;
  }

  public void setLastModified(long lastModified) {
    this.lastModified = lastModified;
  }

  /**
   * The flag becomes the enabled state, so addColorTheme(String) creates a disabled entry.
   */
  public void addColorTheme(String entryTitle, boolean enabled) {
    IndexField addedEntry = new IndexField(entryTitle);
    addedEntry.setEnabled(enabled);
    this.colorThemes.add(addedEntry);
  }

  public abstract void configure(Index source);

  public LocalizedText getLanguageSelector() {
    return this.languageSelector;
  }

  public String getColorTheme() {
    return this.colorTheme;
  }

  public PlacementList getBorderImages() {
    if (this.borderImages == null) {
      this.borderImages = new PlacementList();
    }

    return this.borderImages;
  }

  /**
   * Unlike getBorderImages, this does not create the list, so it stays false until entries are added.
   */
  public boolean hasBorderImages() {
    return this.borderImages != null && !this.borderImages.isEmpty();
  }

  /**
   * Registers the language for interface content and adds Language_ plus the name to the selector;
   * for example, en adds Language_en, the same title form that BuildSettings builds for its
   * language list.
   */
  public LanguageConfig addLanguage(String name) {
    LanguageConfig addedLanguage = new LanguageConfig(name);
    addedLanguage.setContentType(ContentType.INTERFACE);
    this.getLanguages().add(addedLanguage);
    this.getLanguageSelector().addLanguage("Language_" + name);
    return addedLanguage;
  }

  public boolean isExpiryShown() {
    return this.getStatePrefs().getBoolean("expiry-shown", false);
  }

  public void setColorTheme(String colorTheme) {
    this.colorTheme = colorTheme;
  }

  /**
   * "input-buttons" also rebuilds the input button groups, so that setting must go through here
   * rather than straight into bookOptions.
   */
  public OptionEntry putSetting(String settingName, String value) {
    // The name must not be null, because equals is called on it.
    if (settingName.equals("input-buttons")) {
      this.setInputButtons(value);
    }

    return this.bookOptions.putSetting(settingName, value);
  }

  public boolean hasSetting(String settingKey) {
    return this.bookOptions.isEnabled(settingKey);
  }

  /**
   * Replaces every object that initialize creates, so references callers took earlier from those
   * getters no longer reach the live configuration. appId, colorTheme, lastModified and the
   * preference map keep their values.
   */
  public void reinitialize() {
    this.initialize();
  }

  public boolean hasPageLinks() {
    return !this.pageLinks.isEmpty();
  }

  public void zoomOut() {
    if (this.zoomLevel > this.getMinZoomLevel()) {
      --this.zoomLevel;
    }
  }

  /**
   * getIllustration returns the illustration Chapter, which is treated as a list here. The result
   * is false when no chapter of that name exists or when it holds no items.
   */
  public boolean hasIllustrations() {
    ArrayList<?> illustrations = this.getIllustration();
    return illustrations != null && !illustrations.isEmpty();
  }

  /**
   * Looks the selector's current language tag up among the configured languages. The result may be
   * null, which createTextStyle allows for.
   */
  public LanguageConfig getCurrentLanguage() {
    String languageId = this.getLanguageSelector().getLanguage();
    return this.getLanguages().findByTag(languageId);
  }

  public Config getFontSettings() {
    return this.fontSettings;
  }

  public BundleInfo getBundleInfo() {
    return this.bundleInfo;
  }

  public AppInfo getAppInfo() {
    return this.appInfo;
  }

  public app.links.Config getLinkConfig() {
    return this.linkConfig;
  }

  public ImageLayers getImageSettings() {
    return this.imageSettings;
  }

  public KeyboardList getKeyboards() {
    return this.keyboards;
  }

  public LexicalModelList getLexicalModels() {
    return this.lexicalModels;
  }

  public TrialPolicy getColorSettings() {
    return this.colorSettings;
  }

  public void setGrandroidLoaded(boolean loaded) {
    this.getStatePrefs().putBoolean("grandroid-loaded", loaded);
  }

  /**
   * Stores the raw value first, then rebuilds inputButtonGroups from scratch: each non-empty line
   * becomes one group and each space-separated item an entry. For "a b\\nc" the result is two
   * groups, [a, b] and [c].
   */
  public void setInputButtons(String value) {
    this.getSettingsMap().putString("input-buttons", value);
    this.inputButtonGroups.clear();
    // The regex matches a backslash followed by n, not a newline character, so lines are separated
    // by that two-character sequence in the text left after unescape.
    String[] lines = StringUtils.unescape(value.trim()).split("\\\\n");

    for (String rawLine : lines) {
      String line = rawLine.trim();
      if (line.length() > 0) {
        TitleGroup group = this.inputButtonGroups.addGroup();
        // Splitting on single spaces keeps empty items between repeated spaces; for example, a  b
        // with two spaces adds a, an empty entry and b.
        String[] items = line.split(" ");

        for (String item : items) {
          group.addEntry(item.trim());
        }
      }
    }

  }

  /**
   * Stored as the reference's string value in bookOptions, and getAudioDownloadMode maps it back
   * through Reference.fromValue.
   */
  public void setAudioDownloadMode(Reference value) {
    this.getSettingsMap().putString("audio-download-mode", value.getValue());
  }

  public Reference getAudioDownloadMode() {
    return Reference.fromValue(this.getSettingsMap().getString("audio-download-mode"));
  }

  public void setExpiryShown(boolean onDisplayed) {
    this.getStatePrefs().putBoolean("expiry-shown", onDisplayed);
  }

  public boolean hasScreens() {
    return !this.pageStyles.isEmpty();
  }

  /**
   * Reads the same app-layout-direction key that BuildSettings offers as a list setting, and maps
   * it through TextDirection.fromKey.
   */
  public TextDirection getLayoutDirection() {
    String layoutDirectionValue = this.getSettingsMap().getString("app-layout-direction");
    return TextDirection.fromKey(layoutDirectionValue);
  }

  public String getAppId() {
    return this.appId;
  }

  public boolean isGrandroidLoaded() {
    return this.getStatePrefs().getBoolean("grandroid-loaded", false);
  }

  /**
   * Clamps to the subclass range. For example, if the maximum is 30, setZoomLevel(40) stores 30; a
   * value below the minimum stores the minimum.
   */
  public void setZoomLevel(int zoomLevel) {
    this.zoomLevel = zoomLevel;
    if (zoomLevel > this.getMaxZoomLevel()) {
      this.zoomLevel = this.getMaxZoomLevel();
    }

    if (this.zoomLevel < this.getMinZoomLevel()) {
      this.zoomLevel = this.getMinZoomLevel();
    }

  }

  /**
   * Gives false for a key that was never stored, and reads the same map that setPreference writes.
   */
  public boolean isPreferenceEnabled(String key) {
    return this.getPreferences().getBoolean(key, false);
  }

  public void zoomIn() {
    if (this.zoomLevel < this.getMaxZoomLevel()) {
      ++this.zoomLevel;
    }

  }
}
