package app.bible;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.caption.BookOptions;
import app.caption.Device;
import app.caption.MediaSource;
import app.caption.RetryState;
import app.options.SearchConfig;
import app.caption.SourceEntry;
import app.caption.TranslationEntry;
import app.caption.ResourceList;
import app.config.AppConfig;
import app.config.BuildSettings;
import app.config.TextResourceLoader;
import app.contents.ContentsSettings;
import app.index.Index;
import app.index.IndexEntry;
import app.index.IndexField;
import app.links.Config;
import app.links.Link;
import app.links.LinkKey;
import app.settings.AppSettings;
import app.settings.BookEntry;
import app.settings.BookSelection;
import app.settings.RepeatMode;
import app.settings.SettingItem;
import app.settings.SettingType;
import app.settings.SettingsList;
import app.settings.SettingMode;
import app.settings.VerseFormatter;
import app.render.LayoutMode;
import app.store.Store;
import app.style.ContentKind;
import app.style.StyleParser;
import app.util.LocalizationHelper;
import app.usfm.UsfmParser;
import app.util.StringUtils;
import app.output.OutputFormat;
import app.render.HtmlRenderer;

public class BibleReader extends BuildSettings {

  /**
   * App-wide settings and preference store. clearEntries resets it, and both getAppState and
   * getAppSettings return this same object.
   */
  private final AppSettings settings;
  private final List<Bible> books;
  /**
   * Index of collections keyed by upper-cased name. addBook fills it only for collections that
   * already have a name, and assignBookCodes empties it, so findBookByCode falls back to scanning
   * books.
   */
  private final Map<String, Bible> booksByCode;
  private final Store store;
  /**
   * The book on screen. setCurrentBook replaces a read-only book with its resolved match before
   * storing it here.
   */
  private Book currentBook;
  private Term currentPage;
  /**
   * Search text to highlight. clearEntries sets it to the empty string, so hasHighlight stays
   * false until setHighlight gives non-empty text.
   */
  private String highlight;
  /**
   * Created on the first call to getSelectedBooks and refilled in place by applyBookSelection. Its
   * first entry is the primary collection.
   */
  private List<Bible> selectedBooks;
  /**
   * Last search state, set by setSearchOptions and dropped by clearSearch. getSearchConfig reads
   * its query.
   */
  private RetryState listener = null;
  private boolean singlePane;
  /**
   * Null until initSearchResults or clearSearch creates the list.
   */
  private List<SearchResult> searchResults;
  /**
   * Created on first use by getHistory.
   */
  private History history = null;
  private TextResourceLoader textLoader;
  private boolean editing;

  public BibleReader(String appId) {
    settings = new AppSettings(appId);
    books = new ArrayList<Bible>();
    booksByCode = new HashMap<>();
    store = new Store();
    // clearEntries also sets the initial state here, so the fields it assigns need no initializers
    // of their own.
    clearEntries();
  }

  @Override
  public void clearEntries() {
    // Resets the base state first, then this class's own fields. textLoader, store, search
    // results, history and the editing flag are left as they are.
    super.clearEntries();
    settings.reset();
    books.clear();
    booksByCode.clear();
    currentBook = null;
    currentPage = null;
    highlight = "";
    selectedBooks = null;
    singlePane = false;
    listener = null;
  }

  @Override
  public AppConfig getAppState() {
    return settings;
  }

  /**
   * Collections whose options allow the verse of the day, in library order. buildSettings offers a
   * choice of collection only when more than one qualifies.
   */
  private List<Bible> getVerseOfDayBooks() {
    List<Bible> result = new ArrayList<Bible>();
    for (Bible bible : getBooks()) {
      if (bible.getOptions().isEnabled("bc-allow-verse-of-the-day")) {
        result.add(bible);
      }
    }

    return result;
  }

  /**
   * A null collection does not block, so empty panes do not count against a single-pane layout.
   */
  private boolean isSinglePaneBlocked(Bible bible) {
    return ((bible != null) &&
      !bible.getOptions().isEnabled("bc-allow-single-pane"));
  }

  /**
   * Turns em and en dashes into numeric character references. formatReference applies it to the
   * configured chapter range separator.
   */
  private String escapeDashEntities(String text) {
    String result = text;
    result = result.replace("\u2014", "&#8212;");
    result = result.replace("\u2013", "&#8211;");
    return result;
  }

  /**
   * Finds a read-only book's match in the library. The first collection whose resolveBook gives a
   * non-null book wins, and null comes back when no collection has one.
   */
  private Book resolveBook(Book book) {
    Book result = null;

    for (Bible bible : getBooks()) {
      result = bible.resolveBook(book);

      if (result != null) {
        break;
      }
    }

    return result;
  }

  /**
   * Works like resolveBook but for pages. setCurrentPage uses it to swap a page that is not in the
   * current book.
   */
  private Term resolvePage(Term page) {
    Term result = null;

    for (Bible bible : getBooks()) {
      result = bible.resolveTerm(page);

      if (result != null) {
        break;
      }
    }

    return result;
  }

  /**
   * Builds "collection-book-", or "collection-" when there is no book, or an empty string when
   * there is no collection.
   */
  public static String buildRefPrefix(Bible bible, Book book) {
    if ((bible != null) && (book != null)) {
      return bible.getName() + "-" + book.getBookId() + "-";
    } else if (bible != null) {
      return bible.getName() + "-";
    } else {
      return "";
    }
  }

  /**
   * Looks up the interface text for a resource key through the shared LocalizationHelper, as for
   * the chapter introduction title.
   */
  protected static String localize(String base) {
    return LocalizationHelper.INSTANCE.translate(base);
  }

  /**
   * Adds one single-char substring per position of the text, so the set keeps each distinct char
   * once however often it occurs.
   */
  private void addEachCharacter(String text, Set<String> set) {
    for (int i = 0; i < text.length(); ++i) {
      set.add(text.substring(i, i + 1));
    }
  }

  /**
   * True when some collection object appears more than once in the panes array. countOccurrences
   * compares by reference, not with equals.
   */
  private boolean hasDuplicateBooks(Bible[] bibles) {
    boolean result = false;

    for (Bible bible : bibles) {
      if (countOccurrences(bibles, bible) > 1) {
        result = true;
        break;
      }
    }

    return result;
  }

  private void appendCopyright(StringBuilder result, Bible bible, String mode) {
    ResourceList resources = bible.getResources();
    String ts = resources.getValue("copyright-text");
    String as = resources.getValue("copyright-audio");
    String is = resources.getValue("copyright-images");

    if (mode.equals("all")) {
      if (StringUtils.isNotEmpty(ts)) {
        if (result.length() > 0) {
          result.append("\n\n");
        }

        result.append(ts);
      }

      if (StringUtils.isNotEmpty(as)) {
        if (result.length() > 0) {
          result.append("\n\n");
        }

        result.append(as);
      }

      if (StringUtils.isNotEmpty(is)) {
        if (result.length() > 0) {
          result.append("\n\n");
        }

        result.append(is);
      }
    } else if (mode.equals("text")) {
      if (StringUtils.isNotEmpty(ts)) {
        result.append(ts);
      }
    } else if (mode.equals("audio")) {
      if (StringUtils.isNotEmpty(as)) {
        result.append(as);
      }
    } else if (mode.equals("images")) {
      if (StringUtils.isNotEmpty(is)) {
        result.append(is);
      }
    }
  }

  private int countOccurrences(Bible[] bibles, Bible target) {
    int result = 0;

    for (Bible bible : bibles) {
      if (target == bible) ++result;
    }

    return result;
  }

  /**
   * True when every non-null pane holds a collection that blocks single pane; an array holding
   * only nulls also gives true. Once result turns false it stays false for the rest of the scan.
   */
  private boolean allBlockSinglePane(Bible[] bibles) {
    boolean result = true;

    for (Bible bible : bibles) {
      if (bible != null) {
        if (!result || !isSinglePaneBlocked(bible)) {
          result = false;
        }
      }
    }

    return result;
  }

  /**
   * Compares by identity with the last entry of getPages. When the cached list holds visible pages
   * only, the last visible page counts, not the last stored one.
   */
  public boolean isLastPageOfBook(Book book, Term page) {
    List<Term> pages = getPages(book);
    return (pages != null) &&
      !pages.isEmpty() &&
      (page == pages.get(pages.size() - 1));
  }

  /**
   * Counts the same cached list that getPages returns; a null book gives 0.
   */
  public int getPageCount(Book book) {
    List<Term> pages = getPages(book);
    return (pages != null) ? pages.size() : 0;
  }

  /**
   * Looks only at the first collection in the library, not at the selection.
   */
  public boolean isCurrentBookEnabled() {
    return (getFirstBook() != null) && getFirstBook().hasBooks();
  }

  /**
   * The visible-page list is cached on the book by loadPages. Later calls reuse it even if
   * "hide-empty-chapters" changes, until the cache is replaced.
   */
  public List<Term> getPages(Book book) {
    List<Term> result = null;

    if (book != null) {
      result = book.getExtraPages();

      if (result == null) {
        result = loadPages(book);
      }
    }

    return result;
  }

  @Override
  protected String resolveVariable(String name) {
    String result = super.resolveVariable(name);

    if (name.startsWith("copyright")) {
      Pattern pattern =
        Pattern.compile("copyright-(\\w*)(?::(.*))?");
      Matcher matcher = pattern.matcher(name);

      if (matcher.find()) {
        String mode = matcher.group(1);
        String bookCode = matcher.group(2);
        if (StringUtils.isNotEmpty(mode)) {
          StringBuilder copyright = new StringBuilder();

          if (StringUtils.isNotEmpty(bookCode)) {
            // An unknown code leaves the builder empty, so the variable resolves to the empty
            // string.
            Bible bookWithCode = findBook(bookCode);
            if (bookWithCode != null) {
              appendCopyright(copyright, bookWithCode, mode);
            }
          } else {
            for (Bible bible : books) {
              appendCopyright(copyright, bible, mode);
            }
          }

          // Even an empty builder replaces the base value here, for example when the mode is
          // unknown.
          result = copyright.toString();
        }
      }
    }

    return result;
  }

  public AppSettings getAppSettings() {
    return settings;
  }

  /**
   * The media source named by the file's label; null when there is none.
   */
  public MediaSource getMediaSourceFor(Device file) {
    return settings.getSettingsData().findSourceById(file.getLabel());
  }

  /**
   * Stops at the first book, in any collection, for which isBloomPlayer is true. hasLicense relies
   * on this.
   */
  public boolean hasAnyAudioChapter() {
    boolean result = false;

    for (Bible bible : books) {
      for (Book book : bible.getBooks()) {
        if (book.isBloomPlayer()) {
          result = true;
          break;
        }
      }

      if (result) break;
    }

    return result;
  }

  /**
   * Where book files are read from, such as the app's assets.
   */
  public TextResourceLoader getTextLoader() {
    return textLoader;
  }

  public void setTextLoader(TextResourceLoader textLoader) {
    this.textLoader = textLoader;
  }

  /**
   * Reads the book's files from "books/collection/book/" into its pages. The book's own file holds
   * the whole book, split into pages at each chapter marker; each attached file holds the page
   * its index names.
   */
  public void loadBook(Bible bible, Book book) {
    String folder = getFolder(bible, book);
    // Clearing comes first so that pages from an earlier load do not mix with the new text.
    book.clear();
    // Each attachment's text is stored through setSourceUrl, or null when the file cannot be read,
    // before processSources reads the attachments.
    for (SourceEntry file : book.getAttachments()) {
      // textLoader must have been set by setTextLoader; it is used here without a null check.
      StringBuilder text = textLoader.loadText(folder + file.getFileName(), false);
      file.setSourceUrl((text != null) ? text.toString() : null);
    }
    book.processSources(null);
    // Only USFM books are parsed here. For other formats parsing is skipped and only the timings
    // below are loaded.
    if (book.getSourceFormat() == SourceFormat.SFM) {
      UsfmParser parser = new UsfmParser(this);
      // Pages filled from attachments are parsed first, each split into lines; pages with no text
      // are skipped.
      for (Term page : book.getPages()) {
        if (StringUtils.hasText(page.getText())) {
          parser.parsePage(StringUtils.splitLines(page.getText()), book, page);
        }
      }
      List<String> lines = StringUtils.hasText(book.getFileName()) ? textLoader.loadLines(folder + book.getFileName(), false) : null;
      if (lines != null) {
        // chapter gathers lines until the next chapter marker. page stays null until the first
        // marker, so the lines before it reach parseIntroduction.
        List<String> chapter = new ArrayList<>();
        Term page = null;
        for (String line : lines) {
          Matcher matcher = CHAPTER.matcher(line);
          // The marker line is added after the flush, so it opens the new chapter's lines. For
          // example, "\id X", "\c 1", "\v 1 ...", "\c 2" give the introduction ["\id X"], page 1
          // ["\c 1", "\v 1 ..."] and page 2 ["\c 2"].
          if (matcher.find()) {
            parseChapter(parser, chapter, book, page);
            page = book.getOrCreatePage(Integer.parseInt(matcher.group(1)));
          }
          chapter.add(line);
        }
        // Flushes the last chapter, which has no following marker to trigger it.
        parseChapter(parser, chapter, book, page);
        book.sortPages();
        // A quiz book passes the whole file again to the quiz parser.
        if (book.isQuiz()) {
          parser.parseQuiz(lines, book.getQuiz());
        }
      }
    }
    // Timings are loaded for every page, whatever the source format.
    for (Term page : book.getPages()) {
      loadTimings(book, page);
    }
  }

  /**
   * Reads the timings of the page's audio from the timing file that the app definition names
   * beside the audio file, in the book's folder. A section's timings are read once.
   */
  public void loadTimings(Book book, Term page) {
    Audio section = book.getSectionFor(page);
    Bible bible = findBookOf(book);
    // Skips when the book is in no collection, the section's timings are already loaded, or no
    // timing file is named. An unreadable file leaves the timings unloaded, so a later call tries
    // again.
    if ((section != null) && (bible != null) && !section.getTimings().isLoaded() && StringUtils.hasText(section.getTimingFile())) {
      List<String> lines = textLoader.loadLines(getFolder(bible, book) + section.getTimingFile(), false);
      if (lines != null) {
        section.getTimings().load(lines, page.getNumber());
      }
    }
  }

  /**
   * For example, collection "C01" and book "JHN" give "books/C01/JHN/".
   */
  private static String getFolder(Bible bible, Book book) {
    return "books/" + bible.getName() + "/" + book.getBookId() + "/";
  }

  /**
   * Matches a line that starts with a backslash-c marker, white space and digits, such as "\c 12",
   * and captures 12. Integer.parseInt throws for digit strings beyond the int range.
   */
  private static final Pattern CHAPTER = Pattern.compile("^\\\\c\\s+(\\d+)");

  /**
   * Lines before the first chapter are the book's introduction.
   */
  private void parseChapter(UsfmParser parser, List<String> lines, Book book, Term page) {
    if (page == null) {
      parser.parseIntroduction(lines, book);
    } else {
      parser.parsePage(lines, book, page);
    }
    // The list is cleared after parsing so that the caller can reuse it for the next chapter.
    lines.clear();
  }

  public Store getStore() {
    return store;
  }

  /**
   * The tab is 1-based, so tab 1 picks the first book of the group. A tab outside the group's
   * range makes List.get throw. If the book has exactly one page and no page matched, that page
   * is used.
   */
  public Locator findPageAt(Bible bible, Book book, Term page, int tab) {
    // When the book has no group, the locator holds a null book and a null page.
    List<Book> group = bible.groupFor(book);
    Book foundBook = null;

    if (group != null) {
      foundBook = group.get(tab - 1);
    }

    Term foundPage = null;

    if (foundBook != null) {
      // A null or introduction page maps to the found book's front matter; any other page maps to
      // the page with the same number.
      if ((page == null) || page.isIntroduction()) {
        foundPage = foundBook.getFrontMatter();
      } else {
        foundPage = foundBook.findPage(page.getNumber());
      }

      if ((foundPage == null) && (foundBook.getPages().size() == 1)) {
        foundPage = foundBook.getFirstPage();
      }
    }

    return new Locator(foundBook, foundPage);
  }

  public void setCurrentBook(Book book) {
    // A read-only book is swapped for the first match resolveBook finds. When no collection has a
    // match, the current book becomes null.
    if ((book != null) && book.isReadOnly()) {
      book = resolveBook(book);
    }

    currentBook = book;
  }

  @Override
  protected boolean hasLicense() {
    // The app also counts as licensed when any book is one for which isBloomPlayer is true.
    return super.hasLicense() || hasAnyAudioChapter();
  }

  /**
   * Stored under "tab-index" plus the index, such as "tab-index0"; getTabIndex reads the same key.
   */
  public void setTabIndex(int index, int position) {
    getAppSettings().getStatePrefs().putInt("tab-index" + index, position);
  }

  /**
   * Does nothing if the page is unchanged. With a tab open, a page that belongs neither to the
   * current book's pages nor to its front matter is swapped for its match in another book.
   */
  public void setCurrentPage(Term page) {
    if (page != currentPage) {
      // A position above 0 in either tab 0 or tab 1 turns on the swap. resolvePage may give null,
      // which then becomes the current page.
      if ((getTabIndex(0) > 0) || (getTabIndex(1) > 0)) {
        Book book = getCurrentBook();

        if ((book != null) && (page != null) &&
          !book.getPages().contains(page) &&
          (page != book.getFrontMatter())) {
          page = resolvePage(page);
        }
      }

      AppSettings settings = getAppSettings();
      // The stored mode is read before currentPage changes. Only a stored mode of repeat-selection
      // or continue-to-next-page is recomputed for the new page; other modes are kept.
      RepeatMode oldMode =
        RepeatMode.fromId(settings.getStatePrefs()
          .getString("repeat-mode", null));

      if ((oldMode == RepeatMode.REPEAT_SELECTION) ||
        (oldMode == RepeatMode.REPEAT_OFF_CONTINUE_TO_NEXT_PAGE)) {
        RepeatMode mode =
          getRepeatMode(getCurrentBook(), page);

        settings.setRepeatMode(mode);
      }

      currentPage = page;
    }
  }

  public Book getCurrentBook() {
    return currentBook;
  }

  public void setHighlight(String searchText) {
    highlight = searchText;
  }

  public Bible getPrimaryBook() {
    // The first selected collection, else the first collection in the library, else null.
    return !getSelectedBooks().isEmpty() ?
      getSelectedBooks().get(0) : getFirstBook();
  }

  public void setSinglePane(boolean enabled) {
    singlePane = enabled;
  }

  /**
   * Rebuilds the whole settings list on each call. Each item appears only when its "settings-..."
   * switch is on and its condition holds, such as reading mode, verse numbers or a feature flag.
   */
  @Override
  protected void buildSettings(SettingsList settings) {
    AppSettings appSettings = getAppSettings();
    BookOptions bookOptions = appSettings.getSettingsMap();
    boolean isReadingMode = appSettings.isReadingMode();

    // settings here is the list being filled, which shadows the field; clearing it drops the items
    // of the previous build.
    settings.clear();

    boolean hasVerses = hasVerseNumbers();

    if (bookOptions.isEnabled("settings-verse-numbers") &&
      isReadingMode && hasVerses) {
      SettingItem item =
        settings.addItem(SettingType.CHECKBOX);
      item.setCategory("Settings_Category_Text_Display");
      item.setTitle("Settings_Verse_Numbers");
      item.setKey("show-verse-numbers");
      item.setChecked(bookOptions.isEnabled("show-verse-numbers"));
    }

    if (bookOptions.isEnabled("settings-verse-layout") &&
      isReadingMode && hasVerses) {
      SettingItem item =
        settings.addItem(SettingType.LIST);
      item.setCategory("Settings_Category_Text_Display");
      item.setTitle("Settings_Verse_Layout");
      item.setKey("verse-layout");
      item.setValue(bookOptions.getString("verse-layout"));
      String[] labels = new String[]{
        "Settings_Verse_Layout_Paragraphs", "Settings_Verse_Layout_One_Per_Line"
      };
      String[] values =
        new String[]{"paragraphs", "one-per-line"};
      item.setOptionTitles(labels);
      item.setOptionValues(values);
    }

    if (bookOptions.isEnabled("settings-show-border") &&
      appSettings.hasBorderSupport()) {
      SettingItem item =
        settings.addItem(SettingType.CHECKBOX);
      item.setCategory("Settings_Category_Text_Display");
      item.setTitle("Settings_Show_Border");
      item.setSummary("Settings_Show_Border_Summary");
      item.setKey("show-border");
      item.setChecked(appSettings.getStatePrefs()
        .getBoolean("border-enabled", true));
    }

    if (bookOptions.isEnabled("settings-red-letters") &&
      bookOptions.isEnabled("wj-enabled") && isReadingMode) {
      SettingItem item =
        settings.addItem(SettingType.CHECKBOX);
      item.setCategory("Settings_Category_Text_Display");
      item.setTitle("Settings_Red_Letters");
      item.setSummary("Settings_Red_Letters_Summary");
      item.setKey("show-red-letters");
      item.setChecked(bookOptions.isEnabled("show-red-letters"));
    }

    if (bookOptions.isEnabled("settings-glossary-links") &&
      isReadingMode && hasAnyGlossary()) {
      SettingItem item =
        settings.addItem(SettingType.CHECKBOX);
      item.setCategory("Settings_Category_Text_Display");
      item.setTitle("Settings_Glossary_Words");
      item.setKey("show-glossary-words");
      item.setChecked(bookOptions.isEnabled("show-glossary-words"));
    }

    if (bookOptions.isEnabled("settings-display-images-in-bible-text") &&
      isReadingMode && appSettings.hasIllustrations()) {
      SettingItem item =
        settings.addItem(SettingType.LIST);
      item.setCategory("Settings_Category_Text_Display");
      item.setTitle("Settings_Display_Images_In_Bible_Text");
      item.setKey("display-images-in-bible-text");
      item.setValue(bookOptions.getStringOrDefault(
        "display-images-in-bible-text",
        SettingMode.NORMAL.getValue()));
      String[] labels = new String[]{
        "Settings_Display_Images_Normal",
        "Settings_Display_Images_Hidden"
      };
      String[] values =
        new String[]{"normal", "hidden"};
      item.setOptionTitles(labels);
      item.setOptionValues(values);
    }

    if (bookOptions.isEnabled("settings-display-videos-in-bible-text") &&
      isReadingMode && hasEntries()) {
      SettingItem item =
        settings.addItem(SettingType.LIST);
      item.setCategory("Settings_Category_Text_Display");
      item.setTitle("Settings_Display_Videos_In_Bible_Text");
      item.setKey("display-videos-in-bible-text");
      item.setValue(bookOptions.getStringOrDefault(
        "display-videos-in-bible-text",
        SettingMode.NORMAL.getValue()));
      String[] labels = new String[]{
        "Settings_Display_Videos_Normal",
        "Settings_Display_Videos_Hidden"
      };
      String[] values =
        new String[]{"normal", "hidden"};
      item.setOptionTitles(labels);
      item.setOptionValues(values);
    }

    if (bookOptions.isEnabled("settings-audio-highlight-phrase") &&
      appSettings.hasFeature("has-sync-audio")) {
      SettingItem item =
        settings.addItem(SettingType.CHECKBOX);
      item.setCategory("Settings_Category_Audio");
      item.setTitle("Settings_Audio_Highlight_Phrase");
      item.setSummary("Settings_Audio_Highlight_Phrase_Summary");
      item.setKey("audio-highlight-phrase");
      item.setChecked(bookOptions.isEnabled("audio-highlight-phrase"));
    }

    if (bookOptions.isEnabled("settings-audio-speed") &&
      appSettings.hasFeature("has-audio")) {
      SettingItem item =
        settings.addItem(SettingType.LIST);
      item.setCategory("Settings_Category_Audio");
      item.setTitle("Settings_Audio_Speed");
      item.setKey("audio-speed");
      // The shown value starts at "1.0", not at a stored speed.
      item.setValue("1.0");
      String[] labels = new String[]{
        "0.4x", "0.6x", "0.7x", "0.8x", "Settings_Audio_Speed_Normal",
        "1.2x", "1.4x", "1.6x"
      };
      String[] values = new String[]{
        "0.4", "0.6", "0.7", "0.8", "1.0", "1.2", "1.4",
        "1.6"
      };
      item.setOptionTitles(labels);
      item.setOptionValues(values);
    }

    // These helpers add their items at this point, between the audio speed item and the
    // notification items.
    addAudioSettings(settings, bookOptions);
    addDownloadSettings(settings, bookOptions);

    if (bookOptions.isEnabled("settings-verse-of-the-day") &&
      isReadingMode && hasVerses) {
      SettingItem item =
        settings.addItem(SettingType.CHECKBOX);
      item.setCategory("Settings_Category_Notifications");
      item.setTitle("Settings_Verse_Of_The_Day");
      item.setKey("verse-of-the-day");
      item.setChecked(bookOptions.isEnabled("verse-of-the-day-default"));
    }

    if (bookOptions.isEnabled("settings-verse-of-the-day-time") &&
      isReadingMode && hasVerses) {
      SettingItem item =
        settings.addItem(SettingType.TIME);
      item.setCategory("Settings_Category_Notifications");
      item.setTitle("Settings_Verse_Of_The_Day_Time");
      item.setKey("verse-of-the-day-time");
      item.setValue(bookOptions.getString("verse-of-the-day-time"));
    }

    if (bookOptions.isEnabled("settings-verse-of-the-day-book-collection") &&
      isReadingMode && hasVerses) {
      List<Bible> books = getVerseOfDayBooks();

      // The collection choice appears only when more than one collection allows the verse of the
      // day. The library is then non-empty, so getFirstBook below is non-null.
      if (books.size() > 1) {
        SettingItem item =
          settings.addItem(SettingType.LIST);
        item.setCategory("Settings_Category_Notifications");
        item.setTitle("Settings_Verse_Of_The_Day_Book_Collection");
        item.setKey("verse-of-the-day-book-collection");
        String available =
          bookOptions.getString("verse-of-the-day-book-collection");

        if (StringUtils.isEmpty(available)) {
          available = getFirstBook().getName();
        }

        item.setValue(available);
        String[] labels = new String[books.size()];
        String[] values = new String[books.size()];
        int i = 0;

        for (Bible bible : books) {
          // Labels are the collections' intro text and values their names, in the same order.
          labels[i] = bible.getIntros().getText();
          values[i] = bible.getName();
          ++i;
        }

        item.setOptionTitles(labels);
        item.setOptionValues(values);
      }
    }

    if (bookOptions.isEnabled("settings-daily-reminder")) {
      SettingItem item =
        settings.addItem(SettingType.CHECKBOX);
      item.setCategory("Settings_Category_Notifications");
      item.setTitle("Settings_Daily_Reminder");
      item.setKey("daily-reminder");
      item.setChecked(bookOptions.isEnabled("daily-reminder-default"));
    }

    if (bookOptions.isEnabled("settings-daily-reminder-time")) {
      SettingItem item =
        settings.addItem(SettingType.TIME);
      item.setCategory("Settings_Category_Notifications");
      item.setTitle("Settings_Daily_Reminder_Time");
      item.setKey("daily-reminder-time");
      item.setValue(bookOptions.getString("daily-reminder-time"));
    }

    if (bookOptions.isEnabled("settings-book-selection") &&
      isReadingMode && appSettings.hasFeature("has-multiple-books")) {
      SettingItem item =
        settings.addItem(SettingType.LIST);
      item.setCategory("Settings_Category_Navigation");
      item.setTitle("Settings_Book_Selection");
      item.setKey("book-selection");
      item.setValue(bookOptions.getString("book-select"));
      String[] labels = new String[]{
        "Settings_Book_Selection_List", "Settings_Book_Selection_Grid"
      };
      String[] values = new String[]{"list", "grid"};
      item.setOptionTitles(labels);
      item.setOptionValues(values);
    }

    if (bookOptions.isEnabled("settings-verse-selection") &&
      isReadingMode && hasVerses) {
      SettingItem item =
        settings.addItem(SettingType.CHECKBOX);
      item.setCategory("Settings_Category_Navigation");
      item.setTitle("Settings_Verse_Selection");
      item.setKey("verse-selection");
      item.setChecked(bookOptions.isEnabled("show-verse-selector"));
    }

    addScreenSettings(settings, bookOptions);
    addShareUsageSettings(settings, bookOptions);
    addLanguageSettings(settings, bookOptions);
    addLayoutSettings(settings, bookOptions);
  }

  public List<Bible> getSelectedBooks() {
    if (selectedBooks == null) {
      selectedBooks = new ArrayList<Bible>();
    }

    return selectedBooks;
  }

  public void setSearchOptions(RetryState listener) {
    this.listener = listener;
  }

  /**
   * Returns 0 when the key was never set; setCurrentPage treats a value above 0 as an open tab.
   */
  public int getTabIndex(int index) {
    return getAppSettings().getStatePrefs()
      .getInt("tab-index" + index, 0);
  }

  /**
   * Each new catalog section gets the entry index size minus 1, so numbers follow creation order.
   * For example, the first section added to an empty index gets 0. Sections already present are
   * skipped.
   */
  public void buildIndexes() {
    for (Bible bible : getBooks()) {
      List<String> sections = bible.collectCatalogSections();
      Index index = getAppSettings().getBooksIndex();

      for (String section : sections) {
        // Looks up by section name, so a section found in several collections gets one entry.
        if (getAppSettings().getBooksIndex().findEntry(section) == null) {
          IndexEntry entry =
            index.createEntry(section);
          int number = index.size() - 1;

          // Each color theme field gets a value from formatVerse, built from the current language,
          // the field name and the section number.
          for (IndexField field : getAppSettings().getColorThemes()) {
            String value =
              VerseFormatter.formatVerse(getAppSettings().getCurrentLanguage(),
                field.getName(), number);
            entry.putMapping(field.getName(), value);
          }
        }
      }
    }
  }

  public Term getCurrentPage() {
    return currentPage;
  }

  public void applyBookSelection(BookSelection selection) {
    // The selected list is emptied and refilled in place, so holders of getSelectedBooks see the
    // change.
    List<Bible> booksSelected = getSelectedBooks();
    int count = getBooks().size();
    booksSelected.clear();

    for (BookEntry entry : selection.getEntries()) {
      // Codes that match no collection are dropped.
      Bible found = findBookByCode(entry.getBookId());

      if (found != null) {
        booksSelected.add(found);
      }
    }

    // Example: an empty or all-unknown selection in a two-pane layout, with three collections,
    // ends as [first, second].
    if (booksSelected.isEmpty() && (count > 0)) {
      booksSelected.add(getBooks().get(0));
    }

    // Any layout other than single pane gets the second collection added when the library holds at
    // least two and fewer than two are selected.
    if ((selection.getLayout() != LayoutMode.SINGLE_PANE) &&
      (booksSelected.size() < 2) &&
      (count > 1)) {
      booksSelected.add(getBooks().get(1));
    }

    // Pages are refreshed for every collection, not only the selected ones.
    refreshPages();
  }

  /**
   * Falls back to the current book's front matter, and gives null when there is neither a current
   * page nor front matter.
   */
  public Term getPageOrFirst() {
    Term page = getCurrentPage();

    if (page == null) {
      Book book = getCurrentBook();
      if ((book != null) && book.hasFrontMatter()) {
        page = book.getFrontMatter();
      }
    }

    return page;
  }

  /**
   * Stores its result with setExtraPages, the cache that getPages reads. Calling it again rebuilds
   * the cache with the current hide-empty-chapters setting.
   */
  public List<Term> loadPages(Book book) {
    List<Term> result = null;

    if (book != null) {
      if (getAppSettings().hasSetting("hide-empty-chapters")) {
        result = book.getVisiblePages();
      } else {
        result = book.getPages();
      }

      book.setExtraPages(result);
    }

    return result;
  }

  public String getHighlight() {
    return highlight;
  }

  /**
   * Refits the other panes after the pane at index changed. Nothing happens, and false comes back,
   * when that pane is null or when the panes are already distinct and do not all block single
   * pane.
   */
  public boolean rebalanceBooks(Bible[] books, int index) {
    Bible bible = books[index];
    boolean result = false;

    if (bible != null) {
      if (hasDuplicateBooks(books) || allBlockSinglePane(books)) {
        List<Integer> roomsNeedFill = new ArrayList<Integer>();
        int i = 0;

        // Every pane except the changed one is a room to refill; null rooms are skipped below.
        for (Bible pane : books) {
          if (i != index) {
            roomsNeedFill.add(i);
          }

          ++i;
        }

        List<Bible> booksOpened = getBooks();
        List<Bible> placed = new ArrayList<Bible>();
        placed.add(bible);

        // placed starts with the changed book so it is never copied into another pane. Each
        // placed book is added to it, which keeps the filled panes distinct.
        for (Integer room : roomsNeedFill) {
          if (books[room] != null) {
            // Candidates are tried in library order. A candidate is kept once the panes no longer
            // all block single pane, and the method then reports true.
            for (Bible candidate : booksOpened) {
              if (!placed.contains(candidate)) {
                books[room] = candidate;
                if (!allBlockSinglePane(books)) {
                  placed.add(candidate);
                  result = true;
                  break;
                }
              }
            }
          }
        }
      }
    }

    return result;
  }

  /**
   * Defaults to stopping at the end of the page. On the last page with swiping between books on,
   * it continues only if going to the next book is also set. The rule of shouldAdvanceChapter
   * applies only when the page is not the last one or swiping is off.
   */
  public RepeatMode getRepeatMode(Book book, Term page) {
    RepeatMode mode = RepeatMode.REPEAT_OFF_STOP_AT_END_OF_PAGE;
    if (isLastPageOfBook(book, page) &&
      getAppSettings().hasSetting("book-swipe-between-books")) {
      if (getAppSettings().hasSetting("audio-goto-next-book")) {
        mode = RepeatMode.REPEAT_OFF_CONTINUE_TO_NEXT_PAGE;
      }
    } else if (shouldAdvanceChapter(book)) {
      mode = RepeatMode.REPEAT_OFF_CONTINUE_TO_NEXT_PAGE;
    }

    return mode;
  }

  /**
   * Returns an empty string when links are off, the target is missing or invalid, the ref is
   * empty, or no link domain is set.
   */
  public String buildShareLink(LinkTarget selected) {
    Config config = getAppSettings().getLinkConfig();
    String result = "";

    if (config.isLinksEnabled() && (selected != null) &&
      selected.isValid()) {
      String ref = selected.getRef();

      if (StringUtils.isNotEmpty(ref)) {
        Link link = config.getLinks()
          .find(LinkKey.BRANCH_LINK_DOMAIN);

        if (link != null) {
          result = link.getUrl();
        }

        if (StringUtils.isNotEmpty(result)) {
          // Bars in the ref become slashes: ref "C01|JHN|3" gives the domain URL followed by
          // "?ref=C01/JHN/3".
          result = result + "?ref=" + ref.replace("|", "/");
        }
      }
    }

    return result;
  }

  /**
   * Collects the page's items from verse start through verse end, both ends inclusive, scanning
   * the whole item list.
   */
  public LineList getVersesInRange(Term page, int start,
                                          int end) {
    LineList result = new LineList();
    // Items before the first "v" marker count as verse 1. So a start of 1 takes in the heading and
    // paragraph markers that open the text.
    int number = 1;
    Verse prev = null;
    for (Verse item : page.getItems()) {
      // Each "v" item sets the running verse number.
      if (item.getMarker().equals("v")) {
        String valueStr =
          StringUtils.valueOrDefault(item.getValue(), 0);
        number = Integer.parseInt(valueStr);
      }

      // An item with no number of its own keeps the last verse number seen, so non-verse items
      // follow the verse they come after.
      if ((number >= start) && (number <= end)) {
        // Keep the paragraph-like marker that opens the first verse in range
        if (prev != null) {
          // Example: with items p, v 1, text, q, v 2, text, v 3 and the range 2..3, if the element
          // map gives q the poetry kind, the result is q, v 2, text, v 3. Nothing is added when
          // the first in-range item has no predecessor.
          if (result.size() == 0) {
            if (!prev.isBreak()) {
              String kindStr =
                getAppSettings().getElementTypeMap().get(prev.getMarker());
              EnumSet<ContentKind> kinds =
                StyleParser.parseKinds(kindStr);

              if (kinds.contains(ContentKind.PARAGRAPH) ||
                kinds.contains(ContentKind.POETRY) ||
                kinds.contains(ContentKind.LIST)) {
                result.add(prev);
              }
            }
          }
        }

        result.add(item);
      }

      prev = item;
    }

    return result;
  }

  /**
   * The first source that defines the style wins: the book options, then the collection tables,
   * then the app-wide book options.
   */
  public String getStyleValue(Bible bible, Book book, String style) {
    String result;
    BookOptions options;

    if (book != null && book.getOptions().hasValue(style)) {
      options = book.getOptions();
    } else if (bible != null && bible.getOptions().hasValue(style)) {
      options = bible.getOptions();
    } else {
      options = getAppSettings().getSettingsMap();
    }
    result = options.getString(style);
    return result;
  }

  /**
   * The first book of the primary collection; null when there is no collection.
   */
  public Book getPrimaryChapter() {
    Bible bible = getPrimaryBook();
    return (bible != null) ? bible.getFirstBook() : null;
  }

  public Bible getFirstBook() {
    return (books.size() > 0) ? books.get(0) : null;
  }

  /**
   * Returns the first collection for which hasBook reports the code. It uses the same test as
   * hasBookNamed but returns the collection.
   */
  public Bible findBookMatching(String code) {
    Bible result = null;
    for (Bible bible : books) {
      if (bible.hasBook(code)) {
        result = bible;
        break;
      }
    }
    return result;
  }

  public History getHistory() {
    if (history == null) {
      history = new History();
    }

    return history;
  }

  /**
   * Steps forward in the book's cached page list, then into the collection's next book. A null
   * page gives null.
   */
  public Locator findNextPage(Bible bible, Book book, Term page) {
    Locator result = null;

    if (page != null) {
      // Uses the cached page list, so hidden empty chapters are skipped when that list was built
      // with hide-empty-chapters set.
      List<Term> pages = getPages(book);

      if (pages != null) {
        Term foundPage = null;

        if (page.isIntroduction()) {
          // An introduction page goes to the first page of the list.
          foundPage = (pages.isEmpty()) ? null : pages.get(0);
        } else {
          int index = pages.indexOf(page);
          // If the page is not in the list, indexOf gives -1 and the first page is returned. The
          // last page gives null, which moves on to the next book.
          foundPage = (index >= (pages.size() - 1)) ? null :
            pages.get(index + 1);
        }

        if (foundPage != null) {
          result = new Locator(bible, book, foundPage);
        }
      }

      if (result == null) {
        // When this book has no later page, the locator moves to the next book's start page; at
        // the end of the collection the result stays null.
        Book nextBook = bible.nextBook(book);

        if (nextBook != null) {
          // Loads the next book's pages first so its extra pages are cached before the locator
          // points into it.
          loadPages(nextBook);
          result = new Locator(bible, nextBook,
            nextBook.getStartPage());
        }
      }
    }

    return result;
  }

  /**
   * Gathers the distinct characters that remain in every book's title, summary and tags once
   * letters are removed, such as digits, punctuation and spaces. The order of the result follows
   * HashSet iteration, which is unspecified.
   */
  public String buildCharacterSet(Bible bible) {
    StringBuilder result = new StringBuilder();
    List<Book> books = bible.getBooks();
    Set<String> chars = new HashSet<String>();

    for (Book book : books) {
      String text = book.getTitle();
      // The pattern removes letters and combining marks, so a title "Mark 1:1" adds " ", "1" and
      // ":".
      text = text.replaceAll("[\\p{L}\\p{M}]", "");
      addEachCharacter(text, chars);
      text = book.getSummary();
      text = text.replaceAll("[\\p{L}\\p{M}]", "");
      addEachCharacter(text, chars);

      for (String str : book.getTags()) {
        str = str.replaceAll("[\\p{L}\\p{M}]", "");
        addEachCharacter(str, chars);
      }
    }

    for (String ch : chars) {
      result.append(ch);
    }

    return result.toString();
  }

  public Locator findPreviousPage(Bible bible, Book book,
                                   Term page) {
    Locator result = null;

    if (page != null) {
      // An introduction page skips this book and goes straight to the previous book's last page.
      if (!page.isIntroduction()) {
        List<Term> pages = getPages(book);

        if (pages != null) {
          int index = pages.indexOf(page);

          // Index 0 steps back to the front matter if there is one. Otherwise it falls through to
          // the last page of the previous book.
          if (index > 0) {
            Term foundPage = pages.get(--index);
            result = new Locator(bible, book, foundPage);
          } else if (book.hasFrontMatter()) {
            result =
              new Locator(bible, book, book.getFrontMatter());
          }
        }
      }

      if (result == null) {
        Book prevBook = bible.previousBook(book);

        if (prevBook != null) {
          // As in findNextPage, the previous book's page list is cached before the locator is
          // built.
          loadPages(prevBook);
          result = new Locator(bible, prevBook,
            prevBook.getLastPage());
        }
      }
    }

    return result;
  }

  /**
   * Builds a reference label from the target: the book title (or the target's code when the
   * collection has no such book), then the chapter, the verse start and an optional range. With
   * ":" as the separator, "-" as the range separator and lookUpIn giving numbers back as they are,
   * chapter 3, verse 16, range end 4 and end verse 2 give "John 3:16-4:2".
   */
  public String formatReference(Bible bible, LinkTarget selected) {
    String result;

    if (bible != null) {
      Book displayBook = bible.findBook(selected.getBookCode());

      if (displayBook != null) {
        result = displayBook.getTitle();
      } else {
        result = selected.getBookCode();
      }

      // When set, separators are preceded by a right-to-left mark (U+200F)
      boolean numeric = bible.isScopeActive() &&
        !StringUtils.isNumber(result);
      String separator =
        bible.getOptions().getString("ref-chapter-verse-separator");

      // An empty separator option falls back to ":".
      if (StringUtils.isEmpty(separator)) separator = ":";
      String value;
      // A negative chapter adds no chapter part; chapter 0 adds the localized introduction title.
      if (selected.getChapter() > 0) {
        value = bible.lookUpIn(displayBook,
          Integer.toString(selected.getChapter()));
        // When numeric is set, the whole label also starts with a space.
        result =
          (numeric ? " " : "") + result + " " + value;
      } else if (selected.getChapter() == 0) {
        value = localize("Chapter_Introduction_Title");
        result = result + " " + value;
      }

      if (selected.hasVerseStart()) {
        // An empty looked-up verse adds nothing, not even the separator.
        value = bible.lookUpIn(displayBook, selected.getVerseStart());

        if (StringUtils.isNotEmpty(value)) {
          if (numeric) value = value.replace("-", "\u200f-");
          result = result + (numeric ? "\u200f" : "") + separator + value;
        }
      }

      if (selected.hasRange()) {
        value = bible.lookUpIn(displayBook,
          Integer.toString(selected.getRangeEnd()));
        // The range separator option is used as configured, with only its em and en dashes
        // escaped.
        value = escapeDashEntities(bible.getOptions()
          .getString("ref-chapter-range-separator")) + value;
        result = result + value;

        if (selected.getRangeEndVerse() > 0) {
          result = result + (numeric ? "\u200f" : "") + separator;
          value = bible.lookUpIn(displayBook,
            Integer.toString(selected.getRangeEndVerse()));
          result = result + value;
        }
      }
    } else {
      result = "";
    }
    return result;
  }

  /**
   * Files listed in the book's illustration group get the collection-book prefix, for example
   * "B-C-pic.png". They go under the illustrations folder when one is set.
   */
  public String prefixWithBookPath(String fileName, Bible bible,
                                   Book book) {
    String result;

    if (book.getIllustrationGroup().hasCue(fileName)) {
      result = buildRefPrefix(bible, book);
    } else {
      result = "";
    }

    // For example, an illustrations folder "illustrations" turns "B-C-pic.png" into
    // "illustrations/B-C-pic.png".
    String folder = BuildSettings.getIllustrationsFolder();

    return StringUtils.isNotEmpty(folder) ?
      (folder + "/" + result + fileName) : (result + fileName);
  }

  public boolean shouldAdvanceAudio(Book book) {
    return shouldAdvanceChapter(book);
  }

  public RetryState getSearchOptions() {
    return listener;
  }

  /**
   * This is the live list, not a copy: addBook appends to it and clearEntries empties it.
   */
  public List<Bible> getBooks() {
    return books;
  }

  public List<SearchResult> getSearchResults() {
    return searchResults;
  }

  public boolean hasBookNamed(String code) {
    boolean result = false;

    for (Bible bible : getBooks()) {
      if (bible.hasBook(code)) {
        result = true;
        break;
      }
    }

    return result;
  }

  public boolean hasBooks() {
    return !books.isEmpty();
  }

  public boolean hasBook(String code) {
    return findBookByCode(code) != null;
  }

  public boolean hasStoreData() {
    return getStore().isLoaded();
  }

  public boolean hasCurrentBook() {
    return currentBook != null;
  }

  public boolean hasCurrentPage() {
    return currentPage != null;
  }

  public boolean hasHighlight() {
    return StringUtils.isNotEmpty(highlight);
  }

  /**
   * The collection is registered in booksByCode only if it has a name when added. One named later
   * is found by the list scan in findBookByCode.
   */
  public Bible addBook(String bookCode) {
    Bible result = new Bible(bookCode);
    books.add(result);

    if (result.hasName()) {
      booksByCode.put(result.getName().toUpperCase(), result);
    }

    return result;
  }

  public boolean hasAnyGlossary() {
    boolean result = false;

    for (Bible bible : getBooks()) {
      if (bible.hasGlossary()) {
        result = true;
        break;
      }
    }

    return result;
  }

  /**
   * True only if there is at least one book and every book in every collection is audio-only. The
   * scan stops at the first text book.
   */
  public boolean isFullyAudio() {
    boolean found = false;
    boolean containsText = true;

    for (Bible bible : books) {
      for (Book book : bible.getBooks()) {
        if (book.isBloomPlayer()) {
          found = true;
        } else {
          found = true;
          containsText = false;
          break;
        }
      }

      if (!containsText) {
        break;
      }
    }

    return found && containsText;
  }

  /**
   * Switches the layout to single pane, replaces that layout's stored entries with this
   * collection's name, and applies the selection.
   */
  public void showSingleBook(Bible bible) {
    AppSettings settings = getAppSettings();
    LayoutMode layout = LayoutMode.SINGLE_PANE;
    settings.setLayoutMode(layout);
    BookSelection selection =
      getAppSettings().getLayouts().getLayout(layout);
    selection.getEntries().clear();
    selection.getEntries().addBook(bible.getName());
    applyBookSelection(selection);
  }

  /**
   * False both before initSearchResults and after clearSearch.
   */
  public boolean hasSearchResults() {
    return (searchResults != null) && !searchResults.isEmpty();
  }

  public boolean hasVerseNumbers() {
    return getAppSettings().hasFeature("has-verse-numbers");
  }

  /**
   * Gives each unnamed collection "C" plus its position padded by padNumber, moving to higher
   * numbers while any collection holds the code, compared ignoring case. i is shared with the
   * outer loop, so a skipped number also raises the numbers of later collections. The code map is
   * emptied after each rename, which leaves lookups to the list scan.
   */
  public void assignBookCodes() {
    int i = 0;
    for (Bible bible : books) {
      ++i;

      if (!bible.hasName()) {
        String bookCode = StringUtils.padNumber(i, 2);

        while (hasBookCode("C" + bookCode)) {
          bookCode = StringUtils.padNumber(++i, 2);
        }

        bible.setName("C" + bookCode);
        booksByCode.clear();
      }
    }
  }

  /**
   * Reapplies the stored selection of the current layout, which also refreshes pages.
   */
  public void reloadBooks() {
    LayoutMode layout = getAppSettings().getLayoutMode();
    applyBookSelection(getAppSettings().getLayouts().getLayout(layout));
  }

  /**
   * The books in each book's group are refreshed too, so a grouped book may be refreshed more than
   * once.
   */
  public void refreshPages() {
    for (Bible bible : getBooks()) {
      for (Book book : bible.getBooks()) {
        book.refreshPages();

        List<Book> group = bible.groupFor(book);

        if (group != null) {
          for (Book grouped : group) {
            grouped.refreshPages();
          }
        }
      }
    }
  }

  public void initSearchResults() {
    searchResults = new ArrayList<SearchResult>();
  }

  /**
   * The book's own extras are searched first; without a match there, the lookup falls back to
   * getJobQueue.
   */
  public Device getStyle(String name, Book book) {
    Device result = null;

    if ((book != null) && book.hasExtras()) {
      result = book.getExtras().findDevice(name);
    }

    return (result != null) ? result :
      getJobQueue().findDevice(name);
  }

  public Bible findBook(String code) {
    return findBookByCode(code);
  }

  /**
   * Uses the global setting unless the book option is exactly "yes" or "no". Any other value
   * keeps the global setting.
   */
  public boolean shouldAdvanceChapter(Book book) {
    boolean result =
      getAppSettings().hasSetting("audio-goto-next-chapter");

    if (book != null) {
      String status =
        book.getOptions().getString("audio-goto-next-chapter");

      if (status != null) {
        if (status.equals("yes")) {
          result = true;
        } else if (status.equals("no")) {
          result = false;
        }
      }
    }

    return result;
  }

  /**
   * Within each collection, remarks are matched against the id first; intros are checked only
   * while nothing has matched yet.
   */
  public Bible findBookByReference(String sectionId) {
    Bible result = null;

    for (Bible bible : books) {
      for (TranslationEntry remarks : bible.getRemarks()) {
        if (remarks.getKey().equals(sectionId)) {
          result = bible;
          break;
        }
      }

      if (result == null) {
        for (TranslationEntry intros : bible.getIntros()) {
          if (intros.getKey().equals(sectionId)) {
            result = bible;
            break;
          }
        }
      }
    }

    return result;
  }

  /**
   * The popup page of a note link on the current page: "F-n" a footnote, "E-n" an endnote, "X-n" a
   * cross reference. The references in the popup are numbered in links.
   */
  public String buildPopupHtml(String linkId, LinkIndex links) {
    Bible bible = findBookOf(currentBook);
    LinkIndex pageLinks = currentPage.getLinkIndex();
    // The number after the two-letter prefix is a zero-based list position: "F-3" picks the fourth
    // footnote and "E-0" the first endnote. Any id that starts with neither "X-" nor "E-" reads
    // the footnotes.
    int index = StringUtils.toInt(linkId.substring(2));
    HtmlRenderer renderer = new HtmlRenderer(this, OutputFormat.APP);
    if (linkId.startsWith("X-")) {
      return renderer.buildCrossReference(bible, pageLinks.getCrossReferences().get(index), links);
    }
    List<Footnote> notes = linkId.startsWith("E-") ? pageLinks.getEndnotes() : pageLinks.getFootnotes();
    return renderer.renderFootnote(bible, notes.get(index), links);
  }

  /**
   * Returns the first collection whose containsBook reports the book; null for a null book or when
   * no collection holds it.
   */
  public Bible findBookOf(Book book) {
    if (book != null) {
      for (Bible bible : getBooks()) {
        if (bible.containsBook(book)) {
          return bible;
        }
      }
    }

    return null;
  }

  /**
   * Compares names ignoring case; false for a null or empty code.
   */
  public boolean hasBookCode(String bookCode) {
    if (StringUtils.isNotEmpty(bookCode)) {
      for (Bible bible : books) {
        if (bible.getName().equalsIgnoreCase(bookCode)) {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Tries the upper-cased map first, then a case-insensitive scan for collections missing from the
   * map. A null or empty code gives null.
   */
  public Bible findBookByCode(String bookCode) {
    Bible result = null;

    if (StringUtils.isNotEmpty(bookCode)) {
      result = booksByCode.get(bookCode.toUpperCase());

      if (result == null) {
        for (Bible bible : books) {
          if (bible.getName().equalsIgnoreCase(bookCode)) {
            result = bible;
            break;
          }
        }
      }
    }

    return result;
  }

  /**
   * Front-matter pages use "show-border-intro". "yes"/"true" and "no"/"false" override the global
   * border flag, and other values are ignored.
   */
  public boolean showsBorder(Book book, Term page) {
    boolean result = shouldShowBorder();
    if (book != null) {
      String option = (page != null && page.isIntroduction()) ?
        "show-border-intro" : "show-border";
      String value = book.getOptions().getString(option);

      if (StringUtils.isNotEmpty(value)) {
        if (value.equals("yes") || value.equals("true")) {
          result = true;
        } else if (value.equals("no") || value.equals("false")) {
          result = false;
        }
      }

    }
    return result;
  }

  public boolean isSinglePane() {
    return singlePane;
  }

  /**
   * The Bloom player shows its back button when the library has other books to go back to.
   */
  public boolean showBloomBackButton() {
    // Counts books over all collections; one collection with two books gives true.
    int count = 0;
    for (Bible bible : getBooks()) {
      count += bible.getBooks().size();
    }
    return count > 1;
  }

  /**
   * True while the reader edits the text of the book shown.
   */
  public boolean isEditing() {
    return editing;
  }

  public void setEditing(boolean editing) {
    this.editing = editing;
  }

  /**
   * True when a page of the book has audio from one of the app's sources.
   */
  public boolean hasAudio(Book book) {
    return (book != null) && book.hasAnySectionFlag();
  }

  /**
   * True when the page's audio is the one file of a single-file story: the end of that audio is
   * the end of the book, not of the page (a page with its own audio goes on to the next page).
   */
  public boolean hasAudio(Book book, Term page) {
    return (book != null) && book.isSingleFileStory() && (book.resolveSection(page) != null);
  }

  /**
   * The place of the page of the book in the collection; null without a book or a page.
   */
  public Locator getLocation(Bible bible, Book book, Term page) {
    return ((book != null) && (page != null)) ? new Locator(bible, book, page) : null;
  }

  /**
   * The place of the book in its collection; -1 for a book of no collection.
   */
  public int getBookIndex(Book book) {
    Bible bible = findBookOf(book);
    return (bible != null) ? bible.indexOfBook(book) : -1;
  }

  /**
   * The search the reader made last, headed by the text searched for; null before a search or
   * after clearSearch.
   */
  public SearchConfig getSearchConfig() {
    return (listener != null) ? new SearchConfig(listener.getQuery()) : null;
  }

  /**
   * Forgets the last search and its results, before a new search screen opens.
   */
  public void clearSearch() {
    listener = null;
    // The results become an empty list rather than null, so callers of getSearchResults get a list
    // while hasSearchResults reports false.
    initSearchResults();
  }

  /**
   * True when the app offers bookmarks, highlights or notes.
   */
  public boolean hasAnnotations() {
    AppSettings settings = getAppSettings();
    return settings.hasFeature("annotation-bookmarks") || settings.hasFeature("annotation-highlights")
      || settings.hasFeature("annotation-notes");
  }

  /**
   * True when the chapter label of the title bar opens the chapter selector.
   */
  public boolean hasChapterSelection() {
    return getAppSettings().hasFeature("show-chapter-selector");
  }

  /**
   * True when the book shown is a read-only copy, whose text cannot be edited.
   */
  public boolean isReadOnly() {
    return (currentBook != null) && currentBook.isReadOnly();
  }

  /**
   * The audio file of the current book's page with the number whose file name holds the text,
   * ignoring case; null when there is none.
   */
  public Device findTrackFile(String text, int number) {
    // Only the current book is searched, and the first source whose alias contains the text wins.
    Term page = (currentBook != null) ? currentBook.findPage(number) : null;
    Audio section = (page != null) ? currentBook.getSectionFor(page) : null;
    if (section != null) {
      for (Device file : section.getSources()) {
        if ((file.getAlias() != null) && file.getAlias().toLowerCase().contains(text.toLowerCase())) {
          return file;
        }
      }
    }
    return null;
  }

  /**
   * The contents tree and its settings, read from the app definition's contents element; empty
   * when it has none.
   */
  private final ContentsSettings contentsSettings = new ContentsSettings();

  public ContentsSettings getContentsSettings() {
    return contentsSettings;
  }

  /**
   * True when the app definition has contents, which the app then opens on.
   */
  public boolean hasContents() {
    return contentsSettings.getRoot() != null;
  }

  /**
   * The tag of the interface language, such as "en".
   */
  public String getLanguage() {
    return getAppSettings().getLanguageSelector().getLanguage();
  }
}
