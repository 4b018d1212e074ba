/*
 * Reads a project configuration XML document into a BuildSettings object and the AppConfig it
 * holds, as a handler whose startElement and endElement are called for each element. Each section
 * is named by a Section value looked up from the element name. startElement creates or looks up a
 * target object, reads its attributes and keeps it in a context field such as font, style, color,
 * audioSource or video. Child elements then write into that field, and endElement applies the
 * element text and clears the field again. getParentElement decides between targets when the same
 * element name appears under different parents. setProject must be called before parsing, because
 * nearly every branch reaches through project, and setVersion supplies the version that style
 * declarations are filtered against. endDocument then computes analytics digests, adjusts
 * translations, renames access texts and migrates legacy color entries.
 */
package app.xml;

import app.style.ElementRegistry;
import app.style.FontSettings;
import app.style.StyleDeclaration;
import app.style.StyleType;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import app.lang.ContentType;
import app.lang.LanguageConfig;
import app.access.FormField;
import app.config.AppConfig;
import app.config.BuildSettings;
import app.caption.ExpiryType;
import app.caption.BookOptions;
import app.caption.CacheSettings;
import app.caption.CacheScope;
import app.caption.StorageType;
import app.caption.TriggerMode;
import app.caption.CallbackHandler;
import app.caption.Cue;
import app.caption.LockMode;
import app.caption.MediaSource;
import app.caption.SigningSettings;
import app.caption.SourceType;
import app.caption.Orientation;
import app.caption.Chapter;
import app.caption.WritingDirection;
import app.caption.CuePlacement;
import app.caption.TranslationEntry;
import app.caption.ScreenEdge;
import app.caption.Project;
import app.caption.OptionGroup;
import app.caption.LocalizedText;
import app.caption.RegexReplacer;
import app.caption.Translation;
import app.caption.ReplacerList;
import app.caption.MediaMode;
import app.caption.ResourceList;
import app.caption.ThemeItem;
import app.caption.AnalyticsEvent;
import app.caption.AnalyticsProvider;
import app.caption.StorageLocationPolicy;

import app.util.StringUtils;
import app.util.Clock;

import app.index.Index;
import app.index.IndexEntry;
import app.color.ColorMapping;
import app.index.IndexField;

import app.video.IndexTerm;
import app.video.HookPoint;
import app.video.ChildList;
import app.video.IndexGroup;

import app.keyboard.EntryStyle;
import app.keyboard.KeyboardType;
import app.keyboard.LexicalModel;

import app.menu.MenuItemConfig;
import app.menu.MenuItemType;

import app.links.Config;
import app.links.LinkKey;

import app.fonts.DeviceCapabilities;
import app.fonts.Font;

import org.xml.sax.Attributes;

public abstract class ProjectConfigParser extends BaseXmlHandler {

  /**
   * Replacer list chosen by the latest changes element; change elements add replacers only while
   * it is set.
   */
  private ReplacerList changes = null;
  /**
   * Names passed to addFeature, recorded even when the feature itself is dropped; startDocument
   * creates a new list for each parse.
   */
  private List<String> featureNames;

  /**
   * Color index opened by a colors element; color children look up or create entries in it, and a
   * color outside any group is read as a background color instead.
   */
  private Index colorGroup = null;
  /**
   * Entry that following color-mapping elements add theme mappings to.
   */
  private IndexEntry color = null;
  /**
   * Cue that receives the text, size and placements of the image being read; an open cue also
   * captures text in setTextValue before the lexical-model and video parents are checked.
   */
  private Cue image = null;
  /**
   * Chapter an images element resolved to; while set, each image element appends a new cue to it
   * instead of using the foreground or background image.
   */
  private Chapter images = null;
  private CuePlacement borderImage = null;
  /**
   * Set by translation-mapping; while set, translation elements create their entries here instead
   * of in currentText.
   */
  private Project translation = null;
  /**
   * Translation that translation elements fill when no mapping is open; set by title, description,
   * link, link-id and list-item starts.
   */
  protected Translation currentText = null;
  private ThemeItem device = null;
  /**
   * Open style; while set, style-decl writes to it, and only when it is null do declarations go to
   * the open font.
   */
  private FontSettings style = null;
  protected ElementRegistry styles = null;
  private Font font = null;
  private MediaSource audioSource = null;
  private EntryStyle keyboard = null;
  private LexicalModel lexicalModel = null;
  private MenuItemConfig menuItem = null;
  private FormField userDetail = null;
  private IndexGroup video = null;
  /**
   * Next insert position for languages listed inside interface-languages; reset to 0 when that
   * element starts.
   */
  private int interfaceLanguageIndex;
  /**
   * True between the start and end of a security element; it redirects styles, translation
   * mappings, features and the default language to the project config.
   */
  private boolean hasSecurity = false;
  private BuildSettings project;
  /**
   * Feature type from the enclosing features element, or "" outside one; addFeature routes each
   * feature by this value.
   */
  private String type = "";
  /**
   * Version that fromVersion and toVersion limits on style declarations are compared with.
   */
  private String version = "";
  /**
   * Format attribute of a filename element inside a font, applied together with the family once
   * the filename text closes.
   */
  private String fontFormat = null;
  /**
   * Entry created empty at the start of a translation or app-name element, which receives the
   * element text when it closes.
   */
  protected TranslationEntry currentEntry = null;
  /**
   * Language of the current form element, used as the key when the form text is stored.
   */
  protected String formLang = "";
  /**
   * Writing system being read; only non-null inside interface-languages, and it receives
   * font-family, form and trait values.
   */
  protected LanguageConfig writingSystem = null;
  protected boolean inInterfaceLanguages = false;
  private RegexReplacer change = null;
  /**
   * Three optional digit groups separated by optional dots; for "2.5.1" the groups are "2", "5"
   * and "1".
   */
  private final Pattern versionPattern = Pattern.compile("([0-9]*)[.]?([0-9]*)[.]?([0-9]*)", 0);
  protected AnalyticsEvent analyticsProvider = null;

  /**
   * Rewrites legacy entries of the main color index after parsing: top colors are folded into the
   * entries that replace them, bottom colors are dropped, and style declarations naming a removed
   * entry are renamed.
   */
  private void migrateColors() {
    Index mainColors = project.getAppState().getMainSource();
    ArrayList<FontSettings> styles = project.getAppState().getTextSources();
    // ActionBarTopColor is copied onto PrimaryColor before it is removed, so its value and
    // mappings survive under the new name.
    IndexEntry actionBarTopColor = mainColors.findEntry("ActionBarTopColor");
    if (actionBarTopColor != null) {
      IndexEntry primaryColor = mainColors.findEntry("PrimaryColor");
      if (primaryColor != null) {
        primaryColor.copyFrom(actionBarTopColor);
      }
      IndexEntry actionBarColor = mainColors.findEntry("ActionBarColor");
      if (actionBarColor != null) {
        // Mappings of ActionBarColor lose any "PrimaryColor" theme reference.
        Iterator<ColorMapping> iter = actionBarColor.getMappings().iterator();
        while (iter.hasNext()) {
          ColorMapping mapping = iter.next();
          mapping.removeTheme("PrimaryColor");
        }
      }
      // Declarations that still name ActionBarTopColor are pointed at PrimaryColor, since the old
      // entry is removed just below.
      for (FontSettings style : styles) {
        for (StyleDeclaration decl : style.getDeclarations()) {
          if (decl.getName().equals("ActionBarTopColor")) {
            decl.setName("PrimaryColor");
          }
        }
      }
      // Removal comes last because the copy above reads from this entry.
      mainColors.remove(actionBarTopColor);
    }
    // ActionBarBottomColor has no replacement and is simply removed.
    IndexEntry actionBarBottomColor = mainColors.findEntry("ActionBarBottomColor");
    if (actionBarBottomColor != null)
      mainColors.remove(actionBarBottomColor);
    // StatusBarColor itself is kept; its value goes to PrimaryDarkColor only when it starts with
    // "#", and any other value leaves PrimaryDarkColor as it is.
    IndexEntry statusBarColor = mainColors.findEntry("StatusBarColor");
    if (statusBarColor != null) {
      IndexEntry primaryColorDark = mainColors.findEntry("PrimaryDarkColor");
      if (primaryColorDark != null) {
        String val = statusBarColor.getFieldValue(IndexField.VALUE);
        if (val.startsWith("#"))
          primaryColorDark.copyFrom(statusBarColor);
      }
      // The "PrimaryDarkColor" theme is removed from StatusBarColor mappings whether or not the
      // copy happened.
      Iterator<ColorMapping> iter = statusBarColor.getMappings().iterator();
      while (iter.hasNext()) {
        ColorMapping mapping = iter.next();
        mapping.removeTheme("PrimaryDarkColor");
      }
    }
    // AudioBarTopColor is folded into AudioBarColor the same way as the action bar top color, then
    // removed.
    IndexEntry audioBarTopColor = mainColors.findEntry("AudioBarTopColor");
    if (audioBarTopColor != null) {
      IndexEntry audioBarColor = mainColors.findEntry("AudioBarColor");
      if (audioBarColor != null)
        audioBarColor.copyFrom(audioBarTopColor);
      mainColors.remove(audioBarTopColor);
    }
    IndexEntry audioBarBottomColor = mainColors.findEntry("AudioBarBottomColor");
    if (audioBarBottomColor != null)
      mainColors.remove(audioBarBottomColor);
  }

  /**
   * Replaces the whole text for key and lang when the current text contains match; String.contains
   * is case sensitive, so "No internet connection" matches "internet" but "No Internet connection"
   * does not. A missing text is left alone.
   */
  private void replaceTextIfContains(LocalizedText translations, String key, String lang, String match, String value) {
    String s = translations.getText(key, lang);
    if (s != null && s.contains(match)) {
      translations.putText(lang, key, value);
    }
  }

  /**
   * Renames two access entries in the project config features to their current keys; an entry that
   * is absent is skipped.
   */
  private void migrateAccessText() {
    LocalizedText translations = this.getAppSettings().getProjectConfig().getFeatures();
    final String ADD_USER_TITLE = "Access_Add_User_Title";
    Project addUser = translations.findLanguage("Access_Generate_Title");
    if (addUser != null) {
      addUser.setName(ADD_USER_TITLE);
    }
    final String ACCESS_USER_INFO = "Access_Add_User_Message_Top";
    Project accessNeeded = translations.findLanguage("Access_Generate_Info");
    if (accessNeeded != null) {
      accessNeeded.setName(ACCESS_USER_INFO);
    }
  }

  /**
   * Supplied by subclasses; when it returns null, meta elements are ignored.
   */
  protected abstract ResourceList getResourceList();

  /**
   * Runs at the start of a filename element, so the format is known before setTextValue reads it
   * when the element closes; outside a font it is not recorded.
   */
  protected void readFileFormat(Attributes atts) {
    if (this.font != null) {
      this.fontFormat = atts.getValue("format");
    }
  }

  /**
   * Builds the content type set by substring tests on the type attribute; a type containing both
   * the vernacular and gloss values yields both. A null code does nothing, and writingSystem stays
   * null whenever getOrCreateWritingSystem gives no config.
   */
  protected void readWritingSystem(String code, String type, boolean enabled) {
    if (code != null) {
      EnumSet<ContentType> types = EnumSet.noneOf(ContentType.class);
      if (type != null) {
        if (type.contains(ContentType.VERNACULAR.getValue())) {
          types.add(ContentType.VERNACULAR);
        }
        if (type.contains(ContentType.GLOSS.getValue())) {
          types.add(ContentType.GLOSS);
        }
        if (type.contains(ContentType.INTERFACE.getValue())) {
          types.add(ContentType.INTERFACE);
        }
      }
      this.writingSystem = getOrCreateWritingSystem(code, types);
      if (this.writingSystem != null) {
        this.writingSystem.setEnabled(enabled);
      }
    }
  }

  @Override
  protected void endElement(String name, String text) {
    // Names without their own case reach the default branch below.
    Section section = Section.fromName(name);
    // Other elements are matched by name in the default branch
    switch (section) {
      // Closing a context element clears its field so later siblings cannot write into the object
      // it opened.
      case ANALYTICS_PROVIDER:
        this.analyticsProvider = null;
        break;
      case APP_OUTPUT_FILENAME:
        this.project.setProgramType(text);
        break;
      case AUDIO_SOURCE:
        this.audioSource = null;
        break;
      case CHANGE:
        this.change = null;
        break;
      case COLOR:
        this.color = null;
        break;
      case COLORS:
        this.colorGroup = null;
        break;
      // The description text goes to an open style; the start of the same element points
      // currentText at a user detail's description instead.
      case DESCRIPTION:
        if (this.style != null) {
          this.style.setDescription(text);
        }
        break;
      case DEVICE:
        this.device = null;
        break;
      // An open font takes precedence over an open user detail.
      case DISPLAY_NAME:
        if (this.font != null) {
          this.font.setDisplayName(text);
        } else if (this.userDetail != null) {
          this.userDetail.setTitle(text);
        }
        break;
      // Resets the feature type so features outside a features element fall through addFeature's
      // routing.
      case FEATURES:
        this.type = "";
        break;
      // setTextValue picks the target from the parent element.
      case FILENAME:
        this.setTextValue(text);
        break;
      case FONT:
        this.font = null;
        break;
      // A value already set, for example by a nested filename through setTextValue, wins; the
      // element's own non-empty text is used only as a fallback, after unescaping.
      case IMAGE:
        if (this.image != null) {
          if (!this.image.hasValue() && StringUtils.hasText(text)) {
            this.image.setValue(StringUtils.unescape(text));
          }
          this.image = null;
        }
        break;
      // Also clears image, so a cue from the list is not carried past its images element.
      case IMAGES:
        this.images = null;
        this.image = null;
        break;
      case IMAGE_STORAGE:
        this.project.setDisplayMode(StorageType.fromKey(text));
        break;
      case IMAGE_SUBTITLE:
        this.project.setSubtitle(text);
        break;
      // Boolean.parseBoolean gives true only for "true" in any case; other text, including an
      // empty body, gives false.
      case INDEX_HEADER:
        this.project.setHeaderVisible(Boolean.parseBoolean(text));
        break;
      case INDEX_HEADER_TEXT:
        this.project.setHeaderText(text);
        break;
      case INDEX_THEME:
        this.project.setTheme(text);
        break;
      case INTERFACE_LANGUAGES:
        this.inInterfaceLanguages = false;
        break;
      // Checked in order: inside an open audio source the key is its extra value, directly under
      // security it is the security key, and anywhere else it is added to the project path list.
      case KEY:
        if (this.audioSource != null) {
          this.audioSource.setExtra(text);
        } else if (this.getParentElement().equals("security")) {
          this.getAppSettings().getProjectConfig().setSecurity(text);
        } else {
          this.project.getPaths().add(text);
        }
        break;
      case KEYBOARD:
        this.keyboard = null;
        break;
      case LEXICAL_MODEL:
        this.lexicalModel = null;
        break;
      // Clears the link translation target so later translation elements cannot write into it.
      case LINK:
      case LINK_ID:
        this.currentText = null;
        break;
      case MENU_ITEM:
        this.menuItem = null;
        break;
      case SECURITY:
        this.hasSecurity = false;
        break;
      case STYLE:
        this.style = null;
        break;
      case THUMBNAIL:
        if (this.video != null) {
          this.video.setThumbnail(text);
        }
        break;
      // The title text also becomes the video title when a video is open; currentText, set at the
      // start for a user detail or menu item, is cleared.
      case TITLE:
        if (this.video != null) {
          this.video.setTitle(text);
        }
        this.currentText = null;
        break;
      // The entry was created with empty text at the start, and the body text fills it here.
      case TRANSLATION:
        if (this.currentEntry != null) {
          this.currentEntry.setText(text);
          this.currentEntry = null;
        }
        break;
      case TRANSLATION_MAPPING:
        this.translation = null;
        break;
      case USER_DETAIL:
        this.userDetail = null;
        break;
      case VIDEO:
        this.video = null;
        break;
      case WRITING_SYSTEM:
        this.writingSystem = null;
        break;
      // Each test below ends the switch on its first match, so order decides when a name could
      // satisfy several parent checks.
      default:
        if (name.equals("app-name") && this.currentEntry != null) {
          this.currentEntry.setText(text);
          break;
        }
        if (name.equals("api-key")) {
          this.project.getAppState().getMenuList().setApiKey(text);
          break;
        }
        if (name.equals("database-filename")) {
          this.project.setExtra(text);
          break;
        }
        // A pin element outside security falls through to the later parent checks.
        if (name.equals("pin") && this.getParentElement().equals("security")) {
          this.getAppSettings().getProjectConfig().setPin(text);
          break;
        }
        if (name.equals("find")) {
          if (this.getParentElement().equals("change") && change != null) {
            // Only the &lt; and &gt; entities become characters again, so "&lt;b&gt;" becomes
            // "<b>"; other escapes stay as written.
            change.setPattern(text.replaceAll("&lt;", "<").replaceAll("&gt;", ">"));
          }
          break;
        }
        if (name.equals("font-name")) {
          if (this.font != null) {
            this.font.setName(text);
          }
          break;
        }
        if (name.equals("font-family")) {
          if (this.writingSystem != null) {
            this.writingSystem.setFontName(text);
          }
          break;
        }
        // The parent selects the target: display-names fills getFontFamily and abbrev fills
        // getFontFamilyOverride, both keyed by formLang from the form start; other parents store
        // nothing.
        if (name.equals("form")) {
          if (this.writingSystem != null) {
            Translation translation;
            if (this.getParentElement().equalsIgnoreCase("display-names")) {
              translation = this.writingSystem.getFontFamily();
            } else if (this.getParentElement().equalsIgnoreCase("abbrev")) {
              translation = this.writingSystem.getFontFamilyOverride();
            } else {
              break;
            }
            translation.putEntry(this.formLang, text);
          }
          break;
        }
        // Decoded like find, so only the &lt; and &gt; entities are turned back into characters.
        if (name.equals("replace")) {
          if (this.getParentElement().equals("change") && change != null) {
            change.setReplacement(text.replaceAll("&lt;", "<").replaceAll("&gt;", ">"));
          }
          break;
        }
        if (name.equals("online-url") && this.video != null) {
          this.video.setOnlineUrl(text);
          break;
        }
        if (name.equals("package")) {
          this.project.setBaseName(text);
          break;
        }
        if (name.equals("project-name")) {
          this.project.setTarget(text);
          break;
        }
        if (name.equals("project-description")) {
          this.project.setRegion(text);
          break;
        }
        if (name.equals("project-group")) {
          this.project.setLocale(text);
          break;
        }
        // Under publishing only project-url and url are stored; other names end the switch without
        // effect.
        if (this.getParentElement().equals("publishing")) {
          CacheSettings publishing = this.project.getCacheSettings();
          if (name.equals("project-url")) {
            publishing.setProjectUrl(text);
            break;
          }
          if (name.equals("url")) {
            publishing.setUrl(text);
          }
          break;
        }
        // Under signing, four names map to keystore and alias fields; anything else is ignored.
        if (this.getParentElement().equals("signing")) {
          SigningSettings signing = this.project.getWindowSettings();
          if (name.equals("keystore")) {
            signing.setKeystore(text);
            break;
          }
          if (name.equals("keystore-password")) {
            signing.setKeystorePassword(text);
            break;
          }
          if (name.equals("alias")) {
            signing.setAlias(text);
            break;
          }
          if (name.equals("alias-password")) {
            signing.setAliasPassword(text);
          }
          break;
        }
        // Under resigning only signing-identity and provisioning-profile are stored.
        if (this.getParentElement().equals("resigning")) {
          CallbackHandler resigning = this.project.getDataSettings();
          if (name.equals("signing-identity")) {
            resigning.setSigningIdentity(text);
            break;
          }
          if (name.equals("provisioning-profile")) {
            resigning.setProvisioningProfile(text);
          }
          break;
        }
        // Device children are applied only while a device element is open.
        if (this.getParentElement().equals("device") && this.device != null) {
          if (name.equals("device-name")) {
            this.device.setName(text);
            break;
          }
          if (name.equals("device-id")) {
            this.device.setDeviceId(text);
            break;
          }
          if (name.equals("imei")) {
            this.device.setImei(text);
            break;
          }
          if (name.equals("serial")) {
            this.device.setSerial(text);
            break;
          }
          if (name.equals("android-id")) {
            this.device.setAndroidId(text);
          }
          break;
        }
        // This is the only check that guards against a null parent; audio-source children fill the
        // title, URL, path and note of the open source.
        if (getParentElement() != null && getParentElement().equals("audio-source") && this.audioSource != null) {
          if (name.equals("name")) {
            this.audioSource.setTitle(text);
          } else {
            if (name.equals("folder")) {
              this.audioSource.setUrl(text);
            } else if (name.equals("address")) {
              this.audioSource.setPath(text);
            } else if (name.equals("dam-id")) {
              this.audioSource.setNote(text);
            }
          }
        }
        break;
    }
  }

  @Override
  protected void startElement(String name, Attributes atts) {
    // Looks up the section, then creates or finds the target for it and reads its attributes;
    // targets kept in fields are used by child elements and cleared in endElement.
    Section section = Section.fromName(name);
    String temp;
    switch (section) {
      // An empty or missing type attribute sets the app id to "SAB".
      case APP_DEFINITION: {
        temp = atts.getValue("type");
        if (StringUtils.hasText(temp)) {
          this.project.getAppState().setAppId(temp);
        } else {
          this.project.getAppState().setAppId("SAB");
        }
        String ver = atts.getValue("program-version");
        if (StringUtils.hasText(ver)) {
          this.project.setProgramVersion(ver);
        }
        break;
      }
      case APP_NAME:
        temp = atts.getValue("lang");
        if (StringUtils.hasText(temp)) {
          // currentEntry holds the new entry until the element closes and its text becomes the
          // name. A missing lang uses the "default" key.
          this.currentEntry = this.project.getAppNames().putEntry(temp, "");
        } else {
          this.currentEntry = this.project.getAppNames().putEntry("default", "");
        }
        break;
      case ABOUT:
        // The launch options flag changes only when the attribute is present.
        temp = atts.getValue("enabled");
        if (temp != null) {
          this.project.getLaunchOptions().setEnabled(Boolean.parseBoolean(temp));
        }
        break;
      case ACCESS_METHODS:
        // The flags are cleared and rebuilt by substring tests, so a value containing both mode
        // names sets both, and a missing value leaves none.
        temp = atts.getValue("value");
        this.audioSource.getFlags().clear();
        if (temp != null) {
          if (temp.contains(MediaMode.DOWNLOAD.getValue())) {
            this.audioSource.getFlags().add(MediaMode.DOWNLOAD);
          }
          if (temp.contains(MediaMode.STREAM.getValue())) {
            this.audioSource.getFlags().add(MediaMode.STREAM);
          }
        }
        break;
      case ANDROID_SDK:
        // Integer.parseInt throws NumberFormatException for a value that is not a whole number.
        temp = atts.getValue("min");
        if (temp != null) {
          int min = Integer.parseInt(temp);
          this.project.setMinLength(min);
        }
        break;
      case ANALYTICS:
        temp = atts.getValue("enabled");
        if (temp != null) {
          this.getAppSettings().getAppInfo().setEnabled(StringUtils.toBoolean(temp, false));
        }
        break;
      // An event is created only when the type is non-empty and fromKey returns a provider;
      // otherwise analyticsProvider stays null and the following analytics-parameter elements are
      // skipped.
      case ANALYTICS_PROVIDER: {
        String id = atts.getValue("id");
        String providerType = atts.getValue("type");
        String providerName = atts.getValue("name");
        if (StringUtils.hasText(providerType)) {
          AnalyticsProvider provider = AnalyticsProvider.fromKey(providerType);
          if (provider != null) {
            this.analyticsProvider = this.project.getAppState().getAppInfo().getProviders().createEvent(provider);
            this.analyticsProvider.setName(providerName);
            this.analyticsProvider.setId(id);
          }
        }
        break;
      }
      case ANALYTICS_PARAMETER: {
        // A parameter needs a non-empty name and value and an open provider.
        String parameterName = atts.getValue("name");
        String value = atts.getValue("value");
        if (StringUtils.hasText(parameterName) && StringUtils.hasText(value)) {
          if (this.analyticsProvider != null) {
            this.analyticsProvider.getParams().put(parameterName, value);
          }
        }
        break;
      }
      case APK_FILENAME:
        // The flag changes only when append-version is present.
        temp = atts.getValue("append-version");
        if (temp != null) {
          this.project.setSupportsOffline(Boolean.parseBoolean(temp));
        }
        break;
      case IPA_FILENAME:
        temp = atts.getValue("append-version");
        if (temp != null) {
          this.project.setVerbose(Boolean.parseBoolean(temp));
        }
        break;
      case INSTALL_LOCATION:
        // The install location changes only when value is present.
        temp = atts.getValue("value");
        if (temp != null) {
          this.project.setSortOrder(StorageLocationPolicy.fromKey(temp));
        }
        break;
      case AUDIO_SOURCE: {
        // Without an id the source is added by type and enabled; with an id it is added by id,
        // given the type, and enabled only when a default attribute is present. A missing type
        // adds nothing.
        String sourceType = atts.getValue("type");
        String sourceId = atts.getValue("id");
        temp = atts.getValue("default");
        if (StringUtils.hasText(sourceType)) {
          SourceType type2 = SourceType.fromKey(sourceType);
          if (StringUtils.isEmpty(sourceId)) {
            this.audioSource = this.project.getAppState().getSettingsData().addSourceOfType(type2);
            this.audioSource.setEnabled(true);
          } else {
            this.audioSource = this.project.getAppState().getSettingsData().addSource(sourceId);
            this.audioSource.setType(type2);
            if (StringUtils.hasText(temp)) {
              this.audioSource.setEnabled(Boolean.parseBoolean(temp));
            }
          }
          if (this.audioSource != null) {
            // The title uses the collection size after the add; with two sources already present
            // and this one added it reads "Source 3".
            String title = "Source " + this.project.getAppState().getSettingsData().size();
            this.audioSource.setTitle(title);
            // Download and FCBH sources are reset to the download mode alone, replacing any
            // earlier flags.
            if (type2 == SourceType.DOWNLOAD || type2 == SourceType.FCBH) {
              this.audioSource.getFlags().clear();
              this.audioSource.getFlags().add(MediaMode.DOWNLOAD);
            }
          }
        }
        break;
      }
      case BRANCH: {
        // Enabled falls back to false when absent, and the key is stored even when missing.
        String enabled = atts.getValue("enabled");
        String key = atts.getValue("key");
        Config config = this.getAppSettings().getLinkConfig();
        config.setBranchEnabled(StringUtils.toBoolean(enabled, false));
        config.setBranchKey(key);
        break;
      }
      case CHANGE:
        // Change elements outside a changes element add nothing.
        if (this.changes != null) {
          String changeName = atts.getValue("name");
          if (changeName == null) {
            changeName = "";
          }
          // A missing or empty enabled attribute leaves the replacer enabled.
          boolean enabled = true;
          String enabledValue = atts.getValue("enabled");
          if (StringUtils.hasText(enabledValue)) {
            enabled = Boolean.parseBoolean(enabledValue);
          }
          this.change = this.changes.addReplacer(changeName);
          this.change.setEnabled(enabled);
        }
        break;
      case CHANGES:
        // Every replacer is disabled before the children are read, so each change element's own
        // enabled value is applied afterwards.
        temp = atts.getValue("type");
        this.changes = this.createChanges(temp);
        this.changes.setAllEnabled(false);
        break;
      case BORDER_IMAGE: {
        // Both pos and orient are required; otherwise borderImage keeps its earlier value.
        ScreenEdge edge = null;
        String pos = atts.getValue("pos");
        String orient = atts.getValue("orient");
        if (pos != null && orient != null) {
          edge = ScreenEdge.fromLabel(pos);
          Orientation display = Orientation.fromLabel(orient);
          this.borderImage = this.getAppSettings().getBorderImages().addPlacement(edge, display);
        }
        break;
      }
      case BORDER_IMAGES: {
        // Width and height are applied independently and only when non-empty.
        String width = atts.getValue("width");
        String height = atts.getValue("height");
        if (StringUtils.hasText(width)) {
          int w = StringUtils.toInt(width);
          this.getAppSettings().getBorderImages().setWidth(w);
        }
        if (StringUtils.hasText(height)) {
          int h = StringUtils.toInt(height);
          this.getAppSettings().getBorderImages().setHeight(h);
        }
        break;
      }
      case COLOR:
        // Inside a colors group the named entry is found or created; outside one, a color under
        // background sets the image background color from its value attribute.
        if (this.colorGroup != null) {
          temp = atts.getValue("name");
          if (temp != null) {
            this.color = this.colorGroup.findEntry(temp);
            if (this.color == null) {
              this.color = this.colorGroup.createEntry(temp);
            }
          }
        } else if (this.getParentElement().equals("background")) {
          temp = atts.getValue("value");
          if (temp != null) {
            this.getAppSettings().getImageSettings().setColor(temp);
          }
        }
        break;
      case COLORS:
        // The group comes from the subclass; the "main" type also makes the main source the active
        // color set.
        temp = atts.getValue("type");
        if (temp != null) {
          this.colorGroup = this.createColorGroup(temp);
          if (temp.equals("main")) {
            this.getAppSettings().setActiveColors(this.getAppSettings().getMainSource());
          }
        }
        break;
      case COLOR_SCHEME:
        temp = atts.getValue("name");
        if (temp != null) {
          this.getAppSettings().setCaption(temp);
        }
        break;
      case COLOR_MAPPING:
        // A mapping needs an open color plus both theme and value.
        if (this.color != null) {
          temp = atts.getValue("theme");
          String value = atts.getValue("value");
          if (temp != null && value != null) {
            this.color.putMapping(temp, value);
          }
        }
        break;
      case COLOR_THEME: {
        // Only themes already present are changed; unknown names are ignored, and each flag
        // changes only when its attribute is present.
        String themeName = atts.getValue("name");
        if (themeName != null) {
          IndexField field = this.getAppSettings().getColorThemes().findField(themeName);
          if (field != null) {
            temp = atts.getValue("enabled");
            if (temp != null) {
              field.setEnabled(Boolean.parseBoolean(temp));
            }
            temp = atts.getValue("default");
            if (temp != null) {
              field.setDefault(Boolean.parseBoolean(temp));
            }
          }
        }
        break;
      }
      case COMPRESSION:
        temp = atts.getValue("enabled");
        if (temp != null) {
          this.project.setEnabled(Boolean.parseBoolean(temp));
        }
        break;
      case CROSSWALK:
        // An "embedded" mode in any case turns crosswalk on, and any other non-empty mode turns it
        // off.
        temp = atts.getValue("mode");
        if (StringUtils.hasText(temp)) {
          boolean primary = temp.equalsIgnoreCase("embedded");
          this.getAppSettings().getFontSettings().getDeviceCapabilities().setCrosswalk(primary);
        }
        break;
      case DESCRIPTION:
        if (this.userDetail != null) {
          this.currentText = this.userDetail.getDescription();
        }
        break;
      case DEVICE: {
        // The device starts with an empty code; its name and ids come from child elements handled
        // in endElement.
        String code = "";
        this.device = this.getAppSettings().getProjectConfig().getSettings().addItem(code);
        break;
      }
      case DEEP_LINKING: {
        temp = atts.getValue("enabled");
        Config config = this.getAppSettings().getLinkConfig();
        config.setDeepLinkingEnabled(StringUtils.toBoolean(temp, false));
        break;
      }
      case EXPIRY: {
        // Both values are set every time; a missing stop-on-expiry parses as false.
        String type3 = atts.getValue("type");
        String stopUsage = atts.getValue("stop-on-expiry");
        this.getAppSettings().getColorSettings().setType(ExpiryType.fromKey(type3));
        this.getAppSettings().getColorSettings().setStopOnExpiry(Boolean.parseBoolean(stopUsage));
        break;
      }
      case EXPIRY_DATE: {
        String date = atts.getValue("value");
        // A value not in year-month-day form raises ParseException, which is swallowed, so the
        // stored date stays as it was.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        try {
          Calendar calendar = Clock.toCalendar(format.parse(StringUtils.orEmpty(date)));
          this.getAppSettings().getColorSettings().setDate(calendar);
        } catch (ParseException exception) {
        }
        break;
      }
      case EXPIRY_DAYS: {
        String days = atts.getValue("value");
        // Integer.parseInt throws for non-numeric text.
        if (StringUtils.hasText(days)) {
          this.getAppSettings().getColorSettings().setDays(Integer.parseInt(days));
        }
        break;
      }
      case FEATURES:
        // A missing type becomes "", which addFeature treats as neither main, writing-system nor
        // firebase.
        this.type = atts.getValue("type");
        if (this.type == null) {
          this.type = "";
        }
        break;
      case FEATURE: {
        temp = atts.getValue("name");
        String value = atts.getValue("value");
        if (temp != null && value != null) {
          this.addFeature(temp, value);
        }
        break;
      }
      case FILENAME:
        this.readFileFormat(atts);
        break;
      case FONT:
        temp = atts.getValue("family");
        // Finds or creates the font by family; without a family attribute, font keeps its earlier
        // value.
        if (temp != null) {
          this.font = this.getAppSettings().getFontSettings().getOrCreateFont(temp);
        }
        break;
      case FOREGROUND:
        // A trailing percent sign is dropped before parsing, so "12.5%" stores 12.5.
        temp = atts.getValue("inset");
        if (StringUtils.hasText(temp)) {
          float f = Float.parseFloat(temp.replace("%", ""));
          this.getAppSettings().getImageSettings().setInset(f);
        }
        break;
      case FORM:
        this.formLang = atts.getValue("lang");
        break;
      case GOOGLE_PLAY: {
        // A missing verify attribute parses as false.
        boolean retain = Boolean.parseBoolean(atts.getValue("verify"));
        this.project.getCacheSettings().setRetained(retain);
        break;
      }
      case GRANDROID: {
        // The enabled flag changes only when the attribute is present.
        DeviceCapabilities caps = this.getAppSettings().getFontSettings().getDeviceCapabilities();
        temp = atts.getValue("enabled");
        if (temp != null) {
          caps.setEnabled(Boolean.parseBoolean(temp));
        }
        temp = atts.getValue("versions");
        if (temp != null) {
          // "all" enables every version. Otherwise a list such as "21, 23," adds 21 and 23,
          // skipping blank items, and the codes are appended to the existing list. A missing
          // attribute also means all versions.
          if (temp.equals("all")) {
            caps.setAllVersions(true);
          } else {
            caps.setAllVersions(false);
            List<Integer> versionCodes = caps.getVersionCodes();
            String[] codes = temp.split(",");
            for (String s : codes) {
              if (!StringUtils.isBlank(s)) {
                versionCodes.add(Integer.parseInt(s.trim()));
              }
            }
          }
        } else {
          caps.setAllVersions(true);
        }
        break;
      }
      case IMAGE:
        // The cue comes from the open images chapter, else from the foreground or background image
        // by parent; any other parent leaves image unchanged.
        if (this.images != null) {
          this.image = this.images.addCue();
        } else if (this.getParentElement().equals("foreground")) {
          this.image = this.getAppSettings().getImageSettings().getForeground();
        } else if (this.getParentElement().equals("background")) {
          this.image = this.getAppSettings().getImageSettings().getBackground();
        }
        if (this.image != null) {
          // Width and height are stored only when both are present, as the cue's start index and
          // length.
          String width = atts.getValue("width");
          String height = atts.getValue("height");
          if (width != null && height != null) {
            this.image.setStartIndex(Integer.parseInt(width));
            this.image.setLength(Integer.parseInt(height));
          }
        }
        break;
      case IMAGES:
        // createImages may return null, in which case image elements fall back to the foreground
        // and background parents.
        temp = atts.getValue("type");
        this.images = this.createImages(temp);
        break;
      case INTERFACE_LANGUAGES:
        // Resets the insert position so the languages listed inside are placed from the front.
        this.inInterfaceLanguages = true;
        this.interfaceLanguageIndex = 0;
        break;
      case KEYBOARD:
        // Created with an empty id; traits, the space bar and filename text fill it in.
        this.keyboard = this.getAppSettings().getKeyboards().createKeyboard("");
        break;
      case LEXICAL_MODEL:
        this.lexicalModel = this.getAppSettings().getLexicalModels().createLexicalModel("");
        break;
      case LINK:
        if (this.menuItem != null) {
          this.currentText = this.menuItem.getLinkTranslation();
        }
        break;
      case LINK_ID:
        if (this.menuItem != null) {
          this.currentText = this.menuItem.getLinkIdTranslation();
        }
        break;
      case LIST_ITEM:
        // currentText points at the option's label, so the translation children of the list item
        // fill it.
        if (this.userDetail != null) {
          String id = atts.getValue("value");
          if (id != null) {
            this.currentText = this.userDetail.addOption(id).getLabel();
          }
        }
        break;
      case MENU_ITEM: {
        // The config is added to the image sets at once and filled by later title, link and images
        // children.
        String menuType = atts.getValue("type");
        this.menuItem = new MenuItemConfig();
        this.menuItem.setType(MenuItemType.fromKey(menuType));
        this.getAppSettings().getImageSets().add(this.menuItem);
        break;
      }
      case META: {
        String key = atts.getValue("name");
        String lang = atts.getValue("lang");
        String value = atts.getValue("content");
        // The two characters backslash and n in the content are turned into a newline, so
        // "Line1\nLine2" is stored on two lines; lang may be null.
        if (StringUtils.hasText(key) && value != null) {
          if (this.getResourceList() != null) {
            value = value.replace("\\n", "\n");
            this.getResourceList().putVariant(key, lang, value);
          }
        }
        break;
      }
      case MULTIPLE_APKS:
        temp = atts.getValue("value");
        if (temp != null) {
          boolean debug = StringUtils.toBoolean(temp, false);
          this.project.setDebug(debug);
        }
        break;
      case PLACEMENT: {
        ChildList placements = null;
        IndexTerm term = null;
        String pos = atts.getValue("pos");
        String ref = atts.getValue("ref");
        String caption = atts.getValue("caption");
        // Pos and ref are both required; an open video takes precedence over an open image, and
        // the term is found or created by hook point and ref before the caption is set, which may
        // be null.
        if (pos != null && ref != null) {
          HookPoint hookPoint = HookPoint.fromKey(pos);
          if (this.video != null) {
            placements = this.video.getChildList();
            term = placements.findOrCreate(hookPoint, ref);
          } else if (this.image != null) {
            placements = this.image.getChildren();
            term = placements.findOrCreate(hookPoint, ref);
          }
          if (term != null) {
            term.setCaption(caption);
          }
        }
        break;
      }
      case PUBLISHING: {
        // The update mode changes only when a mode attribute is present.
        String publishType = atts.getValue("mode");
        if (publishType != null) {
          this.project.getCacheSettings().setUpdateMode(TriggerMode.fromKey(publishType));
        }
        break;
      }
      case SCRIPTURE_EARTH: {
        // A missing notify attribute parses as false.
        boolean notify = Boolean.parseBoolean(atts.getValue("notify"));
        project.getCacheSettings().setOfflineEnabled(notify);
        break;
      }
      case SECURITY:
        // hasSecurity is set whether or not a mode is given.
        temp = atts.getValue("mode");
        if (StringUtils.hasText(temp)) {
          this.project.getAppState().getProjectConfig().setAccessMode(LockMode.fromCode(temp));
        }
        this.hasSecurity = true;
        break;
      case SIGNING_IDENTITY:
        temp = atts.getValue("hash");
        if (temp != null) {
          this.project.getDataSettings().onProgress(temp);
        }
        break;
      case SPACE_BAR:
        // Applied only inside a keyboard element.
        if (this.keyboard != null) {
          String barType = atts.getValue("type");
          String value = atts.getValue("value");
          this.keyboard.setKeyboardType(KeyboardType.fromKey(barType));
          this.keyboard.setValue(value);
        }
        break;
      case STYLES:
        temp = atts.getValue("type");
        // The registry for the style elements that follow outside security; the type is passed to
        // createStyles.
        this.styles = this.createStyles(temp);
        break;
      case STYLE: {
        // Inside security the style goes to the project config registry instead of the current
        // styles registry.
        String value = atts.getValue("name");
        String category = atts.getValue("category");
        String styleType = atts.getValue("type");
        this.style = this.createStyle(value, this.hasSecurity ? this.getAppSettings().getProjectConfig()
                .getRegistry() : this.styles);
        if (StringUtils.hasText(category)) {
          this.style.setCategory(category);
        }
        if (StringUtils.hasText(styleType)) {
          this.style.setStyleType(StyleType.fromKey(styleType));
        }
        break;
      }
      case STYLE_DECL: {
        // A declaration needs both property and value, and goes to the open style or, when none is
        // open, to the open font.
        String property = atts.getValue("property");
        String value = atts.getValue("value");
        if (property != null && value != null) {
          if (this.style != null) {
            boolean use = true;
            String toVersion = atts.getValue("toVersion");
            String fromVersion = atts.getValue("fromVersion");
            // A negative comparison with fromVersion or a positive one with toVersion drops the
            // declaration; a zero result keeps it at either limit.
            if (fromVersion != null) {
              if (StringUtils.compareVersions(version, fromVersion, versionPattern) < 0) {
                use = false;
              }
            }
            if (use && toVersion != null) {
              if (StringUtils.compareVersions(version, toVersion, versionPattern) > 0) {
                use = false;
              }
            }
            if (use) {
              this.style.put(property, value);
            }
            // The style is marked not editable even when the declaration was dropped.
            this.style.setEditable(false);
          } else if (this.font != null) {
            this.font.setProperty(property, value);
          }
        }
        break;
      }
      case TITLE:
        // An open user detail takes precedence over an open menu item.
        if (this.userDetail != null) {
          this.currentText = this.userDetail.getTitle();
        } else if (this.menuItem != null) {
          this.currentText = this.menuItem.getTitle();
        }
        break;
      case THUMBNAIL:
        if (this.video != null) {
          // The frame is stored only inside a video and when the attribute is present.
          String frame = atts.getValue("frame");
          if (frame != null) {
            int frameNum = StringUtils.toInt(frame);
            this.video.setFrame(frameNum);
          }
        }
        break;
      case TRANSLATION:
        // Without a lang attribute no entry is created, and the body text is discarded when the
        // element closes.
        temp = atts.getValue("lang");
        if (temp != null) {
          if (this.translation != null) {
            // The new entry is kept in currentEntry, the field whose entry receives element text
            // when it closes.
            this.currentEntry = this.translation.createItem(temp, "");
          } else if (this.currentText != null) {
            this.currentEntry = this.currentText.putEntry(temp, "");
          }
        }
        break;
      case TRANSLATION_MAPPING:
        // Inside security the mapping is added to the project config features, otherwise to the
        // language selector.
        temp = atts.getValue("id");
        if (temp != null) {
          LocalizedText tl;
          if (this.hasSecurity) {
            tl = this.getAppSettings().getProjectConfig().getFeatures();
          } else {
            tl = this.getAppSettings().getLanguageSelector();
          }
          this.translation = tl.getOrAddLanguage(temp);
        }
        break;
      case TRANSLATION_MAPPINGS: {
        // The default language is applied only outside security.
        String value = atts.getValue("default-lang");
        if (value != null) {
          if (!this.hasSecurity) {
            this.getAppSettings().getLanguageSelector().setLanguage(value);
          }
        }
        break;
      }
      case TRAIT: {
        temp = atts.getValue("name");
        String value = atts.getValue("value");
        // A trait goes to the first open target in order: keyboard, lexical model, writing system;
        // with none open, use-system-language toggles the language list and any other name becomes
        // a preference.
        if (temp != null && value != null) {
          if ((this.keyboard != null)) {
            this.keyboard.put(temp, value);
          } else if (this.lexicalModel != null) {
            this.lexicalModel.put(temp, value);
          } else if (this.writingSystem != null) {
            this.applyWritingSystemTrait(temp, value);
          } else {
            if (temp.equalsIgnoreCase("use-system-language")) {
              boolean enable = Boolean.parseBoolean(value);
              this.getAppSettings().getLanguages().setEnabled(enable);
            } else {
              this.project.getAppState().getPreferences().putString(temp, value);
            }
          }
        }
        break;
      }
      case SYNC_OPTIONS: {
        // The audio attribute sets the main cache scope and the video attribute sets the fallback
        // scope.
        String syncType = atts.getValue("audio");
        CacheScope cacheType = CacheScope.fromKey(syncType);
        this.project.getCacheSettings().setScope(cacheType);
        syncType = atts.getValue("video");
        cacheType = CacheScope.fromKey(syncType);
        this.project.getCacheSettings().setFallbackScope(cacheType);
        break;
      }
      case URI: {
        String urlType = atts.getValue("type");
        // A missing type uses LinkKey.NONE; the link is added even when value is missing.
        LinkKey key = LinkKey.NONE;
        if (urlType != null) {
          key = LinkKey.fromKey(urlType);
        }
        String url = atts.getValue("value");
        this.getAppSettings().getLinkConfig().getLinks().addLink(url, key);
        break;
      }
      case USER_DETAIL: {
        // A field is added only when code is present; required changes only when that attribute is
        // non-empty.
        String code = atts.getValue("code");
        if (code != null) {
          this.userDetail = this.getAppSettings().getProjectConfig().getFormFields()
                  .addField(code);
          String detailType = atts.getValue("type");
          this.userDetail.setType(detailType);
          String str = atts.getValue("required");
          if (StringUtils.hasText(str)) {
            boolean required = StringUtils.toBoolean(str, false);
            this.userDetail.setRequired(required);
          }
        }
        break;
      }
      case VERSION:
        // Each value is stored only when present, and Integer.parseInt throws for a non-numeric
        // code.
        temp = atts.getValue("code");
        if (temp != null) {
          int versionCode = Integer.parseInt(temp);
          this.project.setLimit(versionCode);
        }
        temp = atts.getValue("name");
        if (temp != null) {
          this.project.setVersionName(temp);
        }
        break;
      case IPA_VERSION:
        // Same handling as version, for the iOS build number and version name.
        temp = atts.getValue("build");
        if (temp != null) {
          int build = Integer.parseInt(temp);
          this.project.setIpaBuild(build);
        }
        temp = atts.getValue("name");
        if (temp != null) {
          this.project.setIpaVersionName(temp);
        }
        break;
      case VIEWER: {
        // Crosswalk and GeckoView are set as opposites; an empty type turns both off, and any
        // other non-empty type leaves both as they were.
        String viewerType = atts.getValue("type");
        if (StringUtils.hasText(viewerType)) {
          if (viewerType.equalsIgnoreCase("crosswalk")) {
            this.getAppSettings().getFontSettings().getDeviceCapabilities().setCrosswalk(true);
            this.getAppSettings().getFontSettings().getDeviceCapabilities().setGeckoView(false);
          } else if (viewerType.equalsIgnoreCase("geckoview")) {
            this.getAppSettings().getFontSettings().getDeviceCapabilities().setGeckoView(true);
            this.getAppSettings().getFontSettings().getDeviceCapabilities().setCrosswalk(false);
          }
        } else {
          this.getAppSettings().getFontSettings().getDeviceCapabilities().setCrosswalk(false);
          this.getAppSettings().getFontSettings().getDeviceCapabilities().setGeckoView(false);
        }
        break;
      }
      case VIDEO: {
        // A video is created for every video element; id, source and size are set only when their
        // attributes are present.
        this.video = getProject().getEntryList().createVideo();
        temp = atts.getValue("id");
        if (temp != null) {
          this.video.setVideoId(temp);
        }
        String value = atts.getValue("src");
        if (value != null) {
          this.video.setSource(value);
        }
        String width = atts.getValue("width");
        String height = atts.getValue("height");
        if (width != null && height != null) {
          this.video.setWidth(Integer.parseInt(width));
          this.video.setHeight(Integer.parseInt(height));
        }
        break;
      }
      case WRITING_SYSTEM: {
        // A missing enabled attribute leaves the writing system enabled.
        String code = atts.getValue("code");
        String contentType = atts.getValue("type");
        boolean enable = StringUtils.toBoolean(atts.getValue("enabled"), true);
        this.readWritingSystem(code, contentType, enable);
        break;
      }
      default:
        break;
    }
  }

  @Override
  public void endDocument() {
    super.endDocument();
    if (!this.project.isHidden()) {
      Iterator<AnalyticsEvent> iter = this.getAppSettings().getAppInfo().getProviders().iterator();
      while (iter.hasNext()) {
        AnalyticsEvent event = iter.next();
        if (event.getProvider() == AnalyticsProvider.FCBH_DIGEST) {
          event.computeDigest();
        }
      }
    }
    this.addDefaultTranslations();
    this.migrateAccessText();
    this.migrateColors();
  }

  /**
   * Places a language at the current interface position, creating it as an interface language when
   * the tag is not yet known, and advances the position.
   */
  protected LanguageConfig createWritingSystem(String code) {
    OptionGroup langs = this.project.getAppState().getLanguages();
    LanguageConfig config = langs.findByTag(code);
    if (config == null) {
      config = new LanguageConfig(code);
      config.setContentType(ContentType.INTERFACE);
    } else {
      langs.remove(config);
    }
    // Each language listed inside interface-languages is moved to, or created at, position
    // interfaceLanguageIndex, so the listed languages end up at the front in document order. With
    // [fr, en, de] and the list en, de, the result is [en, de, fr].
    langs.add(this.interfaceLanguageIndex, config);
    this.interfaceLanguageIndex++;
    return config;
  }

  /**
   * Returns a config only inside interface-languages; anywhere else it returns null, so the
   * writing system's children are ignored. The content types are not used here.
   */
  protected LanguageConfig getOrCreateWritingSystem(String code, EnumSet<ContentType> types) {
    LanguageConfig config = null;
    if (this.inInterfaceLanguages) {
      config = this.createWritingSystem(code);
    }
    return config;
  }

  /**
   * Returns the type of the enclosing features element, or "" outside one.
   */
  protected String getFeatureType() {
    return this.type;
  }

  /**
   * Supplied by subclasses; the colors handler keeps the result as colorGroup.
   */
  protected abstract Index createColorGroup(String type);

  /**
   * The type is ignored here, and the media settings store is returned for every changes element.
   */
  protected ReplacerList createChanges(String type) {
    return this.getAppSettings().getMediaSettingsStore();
  }

  /**
   * The type is ignored, and the app's text sources registry is returned.
   */
  protected ElementRegistry createStyles(String type) {
    return this.getAppSettings().getTextSources();
  }

  /**
   * Inside a menu item its own images chapter is used; otherwise a null type gives null and a
   * non-null type is looked up by name.
   */
  protected Chapter createImages(String type) {
    if (this.menuItem != null) {
      return this.menuItem.getImages();
    }
    return type != null ? this.getImage(type) : null;
  }

  protected Chapter getImage(String type) {
    return this.getAppSettings().getImageTypes().findChapter(type);
  }

  /**
   * Finds or creates the named style in the given registry and marks it not editable; a null name
   * gives null.
   */
  protected FontSettings createStyle(String value, ElementRegistry registry) {
    FontSettings style = null;
    if (value != null) {
      style = registry.getOrCreateStyle(value);
      style.setEditable(false);
    }
    return style;
  }

  /**
   * Routes filename text by parent element; the order matters because an open image is checked
   * before the lexical-model and video parents, so it takes the text whenever no earlier parent
   * matches.
   */
  protected void setTextValue(String value) {
    String parent = this.getParentElement();
    if (parent.equals("font")) {
      if (this.font != null) {
        this.font.setFamily(value);
        this.font.setFormat(this.fontFormat);
      }
    } else if (parent.equals("about")) {
      this.project.getLaunchOptions().setText(value);
    } else if (parent.equals("border-image") && this.borderImage != null) {
      this.borderImage.setValue(value);
    } else if (parent.equals("expiry")) {
      this.getAppSettings().getColorSettings().setMessage(value);
    } else if (parent.equals("keyboard") && this.keyboard != null) {
      this.keyboard.setLabel(value);
      // A label ending in "js" is also stored as the keyboard script.
      if (StringUtils.endsWith(value, "js")) {
        this.keyboard.setScript(value);
      }
    } else if (this.image != null) {
      value = StringUtils.unescape(value);
      this.image.setValue(value);
    } else if (parent.equals("lexical-model")) {
      if (this.lexicalModel != null) {
        this.lexicalModel.setLabel(value);
      }
    } else if (parent.equals("video")) {
      if (this.video != null) {
        this.video.setUrl(value);
      }
    }
  }

  public BuildSettings getProject() {
    return this.project;
  }

  /**
   * Shorthand for the project's app state; requires setProject to have been called.
   */
  protected AppConfig getAppSettings() {
    return this.project.getAppState();
  }

  @Override
  public void startDocument() {
    super.startDocument();
    // A new list for each parse, so names do not carry over between documents.
    this.featureNames = new ArrayList<String>();
  }

  /**
   * Must be set before parsing for the fromVersion and toVersion limits on style declarations to
   * apply.
   */
  public void setVersion(String value) {
    this.version = value;
  }

  /**
   * Target of the whole parse; required before any element is handled.
   */
  public void setProject(BuildSettings project) {
    this.project = project;
  }

  /**
   * Names are matched case-insensitively and unknown names are ignored; it relies on writingSystem
   * being non-null, which the trait handler checks first.
   */
  protected void applyWritingSystemTrait(String name, String value) {
    if (name.equalsIgnoreCase("indexed")) {
      value = value.trim();
      this.writingSystem.setFlag(Boolean.parseBoolean(value));
    } else if (name.equalsIgnoreCase("text-direction")) {
      WritingDirection direction = WritingDirection.fromCode(value);
      this.writingSystem.setDirection(direction);
    } else if (name.equalsIgnoreCase("font-relative-size")) {
      int val = StringUtils.toInt(value);
      this.writingSystem.setFontSize(val);
    } else if (name.equalsIgnoreCase("keyboard-id")) {
      this.writingSystem.setLabel(value);
    }
  }

  /**
   * Routes a feature by the enclosing features type: main goes to the app settings, writing-system
   * goes to the open writing system's options, and firebase goes to the menu list options. Any
   * other type is stored in the project config preferences inside security and dropped outside it;
   * an empty name is ignored.
   */
  protected void addFeature(String name, String value) {
    if (StringUtils.hasText(name)) {
      this.featureNames.add(name);
      if (this.type.equals("main")) {
        this.getAppSettings().putSetting(name, value);
      } else {
        BookOptions options;
        if (this.type.equals("writing-system") && this.writingSystem != null) {
          options = this.writingSystem.getOptions();
        } else if (this.type.equals("firebase")) {
          options = this.getAppSettings().getMenuList().getOptions();
        } else {
          if (!this.hasSecurity) {
            return;
          }
          this.getAppSettings().getProjectConfig().getPreferences().put(name, value);
          return;
        }
        options.putString(name, value);
      }
    }
  }

  /**
   * Adds the custom language when the selector has text for it and the list lacks it, removes two
   * translation keys, and replaces four account error messages whose English text contains
   * "internet" or whose French text contains "Internet".
   */
  protected void addDefaultTranslations() {
    AppConfig state = project.getAppState();
    if (state.getLanguageSelector().hasText("custom") && !this.getAppSettings().getLanguages()
            .containsTag("custom")) {
      this.getAppSettings().addLanguage("custom");
    }

    LocalizedText translations = state.getLanguageSelector();

    translations.removeLanguage("Language_hin");
    translations.removeLanguage("Looking_For_File_On_Device");

    final String sign_in_message = "Account_Message_Sign_In_Error";
    this.replaceTextIfContains(translations, sign_in_message, "en", "internet", "Sorry, we were unable to sign you in.");
    this.replaceTextIfContains(translations, sign_in_message, "fr", "Internet", "Désolé, nous n'avons pas pu vous connecter.");

    final String sign_up_message = "Account_Message_Sign_Up_Error";
    this.replaceTextIfContains(translations, sign_up_message, "en", "internet", "Sorry, we were unable to sign you up.");
    this.replaceTextIfContains(translations, sign_up_message, "fr", "Internet", "Désolé, nous n'avons pas pu vous inscrire.");

    final String account_message_change_error = "Account_Message_Change_Profile_Error";
    this.replaceTextIfContains(translations, account_message_change_error, "en", "internet", "Sorry, we were unable to change your profile.");
    this.replaceTextIfContains(translations, account_message_change_error, "fr", "Internet", "Désolé, nous n'avons pas pu modifier votre profil.");

    final String account_message_delete_error = "Account_Message_Delete_Account_Error";
    this.replaceTextIfContains(translations, account_message_delete_error, "en", "internet", "Sorry, we were unable to delete your account.");
    this.replaceTextIfContains(translations, account_message_delete_error, "fr", "Internet", "Désolé, nous n'avons pas pu supprimer votre compte.");
  }
}
