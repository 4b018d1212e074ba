/*
 * Describes how an app package is named and built and which settings screen it offers. App-level
 * data comes from the AppConfig returned by the subclass's getAppState. Output file names are
 * derived from the program type or the app name, then tagged with the version and an optional ABI.
 * Text templates expand %name% placeholders through resolveVariable. The settings list is built
 * once, on the first getSettings call, by the subclass's buildSettings, which can use the
 * protected add helpers. Each helper adds one item only when its settings- key is present in the
 * given BookOptions and any further condition it checks holds.
 */
package app.config;

import app.caption.AppInfo;
import app.caption.BookOptions;
import app.caption.CacheSettings;
import app.caption.CallbackHandler;
import app.caption.JobQueue;
import app.caption.LaunchOptions;
import app.caption.MediaKey;
import app.caption.MediaMode;
import app.caption.MediaSource;
import app.caption.Reference;
import app.caption.TextDirection;
import app.caption.Translation;
import app.caption.SigningSettings;
import app.caption.StorageLocationPolicy;
import app.caption.StorageType;

import app.settings.SettingItem;
import app.settings.SettingType;
import app.settings.SettingsList;

import app.util.StringUtils;

import app.video.EntryList;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.lang.LanguageConfig;

public abstract class BuildSettings {
  /**
   * Created on first access by getPaths, so the list stays null until something asks for it.
   */
  private List<String> paths;
  private final SigningSettings windowSettings;
  private final CallbackHandler dataSettings;
  private final LaunchOptions launchOptions = new LaunchOptions();
  /**
   * Built and cached on the first getSettings call. Later changes to the app state do not alter
   * items already in it.
   */
  private SettingsList settingsPage;
  private final JobQueue jobQueue = new JobQueue();
  private String versionName;
  private final EntryList entryList = new EntryList();
  private String programVersion;
  private boolean hidden = false;
  private String baseName = "";
  private String programType = "";
  private boolean enabled = true;
  private boolean supportsOffline;
  /**
   * Created on first access by getCacheSettings.
   */
  private CacheSettings cacheSettings = null;
  private String extra = "";
  /**
   * getAppName reads the text stored under default, and expandPlaceholders uses it for %app-name%.
   */
  private Translation appNames = new Translation();

  public BuildSettings() {
    this.windowSettings = new SigningSettings();
    this.dataSettings = new CallbackHandler();
    this.versionName = "1.0";
    this.setDataPath("1.0");
    this.supportsOffline = true;
    this.setMinLength(16);
    StorageLocationPolicy installLocation = StorageLocationPolicy.PREFER_EXTERNAL;
    StorageType displayMode = StorageType.DEDICATED;
  }

  /**
   * Maps the two ARM ABI names to short forms: armeabi-v7a becomes arm and arm64-v8a becomes
   * arm64. Any other name, such as x86, is returned as given.
   */
  private String normalizeAbi(String abi) {
    if (abi.equals("armeabi-v7a")) {
      abi = "arm";
    } else if (abi.equals("arm64-v8a")) {
      abi = "arm64";
    }

    return abi;
  }

  public static String getIllustrationsFolder() {
    return "illustrations";
  }

  public String getFileName() {
    return this.getFileNameFor("");
  }

  /**
   * Starts from programType, or from the app name with .apk when programType is empty. While
   * supportsOffline is true, the default, the version name is added. An ABI is added after that.
   * For example, with version 1.0 and ABI armeabi-v7a, the base gains -1.0 and then -arm before
   * .apk.
   */
  public String getFileNameFor(String abi) {
    String fileName = this.getProgramType();
    if (StringUtils.isNullOrEmpty(fileName)) {
      fileName = this.getFileNameWithExtension("apk");
    }

    if (this.isSupportsOffline()) {
      fileName = StringUtils.removeExtension(fileName) + "-" + this.getVersionName() + ".apk";
    }

    if (StringUtils.hasText(abi)) {
      abi = this.normalizeAbi(abi);
      fileName = StringUtils.removeExtension(fileName) + "-" + abi + ".apk";
    }

    // Guarantees the .apk suffix even when programType carries some other extension or none.
    return !StringUtils.getExtension(fileName).equalsIgnoreCase("apk") ? fileName + ".apk" : fileName;
  }

  /**
   * buildSettings runs only on this first call, so a subclass's buildSettings must be ready by the
   * time anything asks for settings, including hasSettings.
   */
  public SettingsList getSettings() {
    if (this.settingsPage == null) {
      this.settingsPage = new SettingsList();
      this.buildSettings(this.settingsPage);
    }

    return this.settingsPage;
  }

  /**
   * Unknown names give an empty string, so an unrecognised %name% is removed from the output.
   * program-type returns the AppConfig's app id, not the programType field.
   */
  protected String resolveVariable(String varName) {
    String result;
    switch (varName) {
      case "program-version":
        result = this.getProgramVersion();
        break;
      case "version-name":
        result = this.getVersionName();
        break;
      case "app-name":
        result = this.getAppName();
        break;
      case "program-type":
        result = this.getAppState().getAppId();
        break;
      default:
        result = "";
        break;
    }

    return result;
  }

  public String getVersionName() {
    return this.versionName;
  }

  public void setVersionName(String versionName) {
    this.versionName = versionName;
  }

  public EntryList getEntryList() {
    return this.entryList;
  }

  protected boolean hasLicense() {
    return this.getAppState().getAppInfo().isLicensed();
  }

  public boolean hasBaseName() {
    return StringUtils.hasText(this.baseName);
  }

  public boolean hasSettings() {
    return !this.getSettings().isEmpty();
  }

  public boolean hasEntries() {
    return !this.entryList.isEmpty();
  }

  protected abstract void buildSettings(SettingsList settingList);

  public boolean isHidden() {
    return this.hidden;
  }

  /**
   * Tests only whether the show-border key exists in the settings, not what value it holds.
   */
  public boolean shouldShowBorder() {
    return this.getAppState().getSettingsMap().hasKey("show-border");
  }

  public boolean isEnabled() {
    return this.enabled;
  }

  public boolean isSupportsOffline() {
    return this.supportsOffline;
  }

  protected String resolveTemplate(String str) {
    return this.expandPlaceholders(str);
  }

  /**
   * The non-greedy pattern matches each %name% pair separately. For example,
   * %app-name%-%version-name% with app name Reader and version 1.0 gives Reader-1.0. A lone % is
   * left as it is, and quoteReplacement keeps any $ or backslash in a value literal.
   */
  public String expandPlaceholders(String str) {
    Pattern p = Pattern.compile("%(.+?)%");
    Matcher matcher = p.matcher(str);
    StringBuffer buffer = new StringBuffer(str.length());

    while(matcher.find()) {
      String repl = matcher.group(1);
      repl = this.resolveVariable(repl);
      matcher.appendReplacement(buffer, Matcher.quoteReplacement(repl));
    }

    matcher.appendTail(buffer);
    return buffer.toString();
  }

  public void setDebug(boolean debug) {
  }

  public void setProgramType(String type) {
    this.programType = type;
  }

  public void setDisplayMode(StorageType displayModeId) {
  }

  public void setSubtitle(String subtitle) {
  }

  public void setHeaderText(String text) {
  }

  public void setHeaderVisible(boolean visible) {
  }

  public void setTheme(String theme) {
  }

  public void setIpaBuild(int build) {
  }

  public void setIpaVersionName(String versionName) {
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public void setExtra(String extra) {
    this.extra = extra;
  }

  public void setSortOrder(StorageLocationPolicy sortOrderId) {
  }

  public void setMaxItems(int maxItems) {
  }

  public void setBaseName(String baseName) {
    this.baseName = baseName;
  }

  public void setProgramVersion(String programVersion) {
    this.programVersion = programVersion;
  }

  /**
   * Clears both the job queue and the entry list, so hasEntries is false afterwards.
   */
  public void clearEntries() {
    this.getJobQueue().clear();
    this.entryList.clear();
  }

  public void setRegion(String region) {
  }

  public void setLocale(String locale) {
  }

  public LaunchOptions getLaunchOptions() {
    return this.launchOptions;
  }

  public void setTarget(String target) {
  }

  /**
   * The stored launch option value can contain %name% placeholders, which are expanded on each
   * call.
   */
  public String getLaunchOptionValue() {
    return this.resolveTemplate(this.getLaunchOptions().getValue());
  }

  public void setLimit(int limit) {
  }

  public String getProgramType() {
    return this.programType;
  }

  public abstract AppConfig getAppState();

  public void setSupportsOffline(boolean supportsOffline) {
    this.supportsOffline = supportsOffline;
  }

  public void setVerbose(boolean verbose) {
  }

  public Translation getAppNames() {
    return this.appNames;
  }

  public JobQueue getJobQueue() {
    return this.jobQueue;
  }

  /**
   * A null key gives null. Otherwise the source is looked up by the key's id in the AppConfig's
   * settingsData.
   */
  public MediaSource getMediaFile(MediaKey file) {
    return file != null ? this.getAppState().getSettingsData().findSourceById(file.getId()) : null;
  }

  public String getExtra() {
    return this.extra;
  }

  /**
   * Unless isDefaultName says the app name is a default, spaces become underscores and _-_
   * collapses to one underscore. For example, My App - Beta becomes My_App_Beta before
   * sanitizeFileName. Otherwise the base name is used if set, or else app. The extension is added
   * only when it is not already there, so app becomes app.apk.
   */
  public String getFileNameWithExtension(String ext) {
    String baseName = this.getAppName();
    if (!StringUtils.isDefaultName(baseName)) {
      baseName = baseName.replace(" ", "_");
      baseName = baseName.replace("_-_", "_");
      baseName = StringUtils.sanitizeFileName(baseName);
    } else if (this.hasBaseName()) {
      baseName = this.getBaseName();
    } else {
      baseName = "app";
    }

    return !StringUtils.getExtension(baseName).equalsIgnoreCase(ext) ? baseName + "." + ext : baseName;
  }

  public String getAppName() {
    return this.appNames.isEmpty() ? "" : this.appNames.getTextFor("default");
  }

  public void setLayoutDirection(String layoutDirection) {

  }

  /**
   * For example, pkg gives pkg.file.provider.
   */
  public String getFileProviderName(String packageName) {
    return packageName + ".file.provider";
  }

  public List<String> getPaths() {
    if (this.paths == null) {
      this.paths = new ArrayList<>();
    }

    return this.paths;
  }

  public String getBaseName() {
    return this.baseName;
  }

  public String getProgramVersion() {
    return this.programVersion;
  }

  public CacheSettings getCacheSettings() {
    if (this.cacheSettings == null) {
      this.cacheSettings = new CacheSettings();
    }

    return this.cacheSettings;
  }

  public CallbackHandler getDataSettings() {
    return this.dataSettings;
  }

  public SigningSettings getWindowSettings() {
    return this.windowSettings;
  }

  public void setDataPath(String dataPath) {

  }

  public void setMinLength(int minLength) {
    int minSdkVersion = Math.max(minLength, 16);
  }

  /**
   * The current value comes from app-layout-direction. The titles and values arrays are parallel
   * by index, so the LTR title pairs with the LEFT_TO_RIGHT key, and both arrays must change
   * together.
   */
  protected void addLayoutSettings(SettingsList settingList, BookOptions settingsMap) {
    if (settingsMap.hasKey("settings-app-layout-direction")) {
      SettingItem setting = settingList.addItem(SettingType.LIST);
      setting.setCategory("Settings_Category_Interface");
      setting.setTitle("Settings_Layout_Direction");
      setting.setKey("app-layout-direction");
      String layoutDirectionValue = settingsMap.getString("app-layout-direction");
      setting.setValue(layoutDirectionValue);
      String[] titles = new String[]{"Settings_Layout_Direction_LTR", "Settings_Layout_Direction_RTL", "Settings_Layout_Direction_Interface_Language", "Settings_Layout_Direction_Text"};
      String[] values = new String[]{TextDirection.LEFT_TO_RIGHT.getKey(), TextDirection.RIGHT_TO_LEFT.getKey(), TextDirection.FROM_INTERFACE_LANGUAGE.getKey(), TextDirection.FROM_TEXT.getKey()};
      setting.setOptionTitles(titles);
      setting.setOptionValues(values);
    }

  }

  /**
   * Also requires that the AppConfig's media sources report both download and stream flags.
   * Otherwise no access-method choice is offered, even when the settings key is present.
   */
  protected void addAudioSettings(SettingsList settingList, BookOptions settingsMap) {
    if (settingsMap.hasKey("settings-audio-access-method") && this.getAppState().getSettingsData().hasDownloadAndStreamFlags()) {
      SettingItem setting = settingList.addItem(SettingType.LIST);
      setting.setCategory("Settings_Category_Audio");
      setting.setTitle("Settings_Audio_Access_Method");
      setting.setKey("audio-access-method");
      String audioMethodValue = settingsMap.getString("audio-access-method");
      setting.setValue(audioMethodValue);
      String[] titles = new String[]{"Settings_Audio_Access_Method_Stream", "Settings_Audio_Access_Method_Download"};
      String[] values = new String[]{MediaMode.STREAM.getValue(), MediaMode.DOWNLOAD.getValue()};
      setting.setOptionTitles(titles);
      setting.setOptionValues(values);
    }

  }

  /**
   * Shown only when some media source supports download. The item's starting value is always the
   * prompt option and is not read from the stored audio-download-mode.
   */
  protected void addDownloadSettings(SettingsList settingList, BookOptions settingsMap) {
    if (settingsMap.hasKey("settings-audio-download-mode") && this.getAppState().getSettingsData().hasDownload()) {
      SettingItem setting = settingList.addItem(SettingType.LIST);
      setting.setCategory("Settings_Category_Audio");
      setting.setTitle("Settings_Audio_Download_Mode");
      setting.setKey("audio-download-mode");
      String autoDownloadValue = Reference.ALWAYS_PROMPT.getValue();
      setting.setValue(autoDownloadValue);
      String[] titles = new String[]{"Settings_Audio_Download_Prompt", "Settings_Audio_Download_Automatic", "Settings_Audio_Download_Automatic_Wifi"};
      String[] values = new String[]{Reference.ALWAYS_PROMPT.getValue(), Reference.AUTOMATIC.getValue(), Reference.AUTOMATIC_IF_WIFI.getValue()};
      setting.setOptionTitles(titles);
      setting.setOptionValues(values);
    }

  }

  /**
   * Needs both the settings key and a licensed AppInfo. The checkbox starts from AppInfo's
   * share-usage state.
   */
  protected void addShareUsageSettings(SettingsList settingList, BookOptions settingsMap) {
    AppInfo value = this.getAppState().getAppInfo();
    if (settingsMap.hasKey("settings-share-usage-data") && this.hasLicense()) {
      SettingItem setting = settingList.addItem(SettingType.CHECKBOX);
      setting.setCategory("Settings_Category_Interface");
      setting.setTitle("Settings_Share_Usage_Data");
      setting.setKey("share-usage-data");
      boolean usageShared = value.isShareUsage();
      setting.setChecked(usageShared);
    }

  }

  /**
   * Offered only when more than one language is enabled. The arrays are sized by countEnabled and
   * filled with the enabled languages in list order. For example, enabled en and fr give the
   * titles Language_en and Language_fr with the values en and fr.
   */
  protected void addLanguageSettings(SettingsList settingList, BookOptions settingsMap) {
    int languageCount = this.getAppState().getLanguages().countEnabled();
    if (settingsMap.hasKey("settings-interface-language") && languageCount > 1) {
      SettingItem setting = settingList.addItem(SettingType.LIST);
      setting.setCategory("Settings_Category_Interface");
      setting.setTitle("Settings_Interface_Language");
      setting.setKey("interface-language");
      String languageId = this.getAppState().getLanguageSelector().getLanguage();
      setting.setValue(languageId);
      String[] titles = new String[languageCount];
      String[] values = new String[languageCount];
      int index = 0;

      for (LanguageConfig language : this.getAppState().getLanguages()) {
        if (language.isEnabled()) {
          titles[index] = "Language_" + language.getTag();
          values[index] = language.getTag();
          ++index;
        }
      }

      setting.setOptionTitles(titles);
      setting.setOptionValues(values);
    }

  }

  /**
   * The checkbox always starts unchecked; no stored keep-screen-on value is read here.
   */
  protected void addScreenSettings(SettingsList settingList, BookOptions settingsMap) {
    if (settingsMap.hasKey("settings-keep-screen-on")) {
      SettingItem setting = settingList.addItem(SettingType.CHECKBOX);
      setting.setCategory("Settings_Category_Interface");
      setting.setTitle("Settings_Keep_Screen_On");
      setting.setKey("keep-screen-on");
      setting.setChecked(false);
    }

  }
}
