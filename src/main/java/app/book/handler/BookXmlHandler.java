/*
 * Builds the in-memory library model from a project XML document as a SAX-style parser runs over
 * it. startElement creates or selects the objects an element refers to (collections, books, book
 * tabs, audio sections, layouts, contents items, style scopes) and remembers them in the "current"
 * fields. setTextValue and endElement then attach element text to whichever object is current, and
 * clear it when its element closes. The overridden hooks of the base parser send shared sections
 * (changes, resources, images, styles, features, writing systems) to the open book first, then the
 * open collection, before falling back to the base behaviour. endDocument finishes the model after
 * the whole document is read: book codes, Bloom settings, fonts, style registration, footer
 * cleanup, layout name resolution, preference migration and license merging. setLibrary must be
 * called before parsing, because almost every handler dereferences the library.
 */
package app.book.handler;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EnumSet;
import java.util.List;

import org.xml.sax.Attributes;

import app.bible.Audio;
import app.bible.AudioBackground;
import app.bible.Bible;
import app.bible.BibleReader;
import app.bible.Book;
import app.bible.BookCatalog;
import app.bible.ExportMode;
import app.bible.Outline;
import app.bible.PageType;
import app.bible.Preferences;
import app.bible.SourceFormat;
import app.caption.BookOptions;
import app.caption.ColorSettings;
import app.caption.Device;
import app.caption.Chapter;
import app.caption.ExtraDataMap;
import app.caption.LocalizedText;
import app.caption.MediaSource;
import app.caption.OptionEntry;
import app.caption.ReplacerList;
import app.caption.ResourceList;
import app.caption.ResourceEntry;
import app.caption.SourceEntry;
import app.caption.SourceType;
import app.caption.Translation;
import app.caption.WritingDirection;
import app.contents.ContentsItem;
import app.contents.NavigationMode;
import app.contents.StartupMode;
import app.settings.AppSettings;
import app.settings.BlockList;
import app.settings.BookEntry;
import app.settings.BookSelection;
import app.settings.CollectionType;
import app.settings.PropertyBag;
import app.settings.TabSettings;
import app.settings.VerseNumberStyle;

import app.style.ContentKind;
import app.style.ElementRegistry;
import app.style.ElementTypeMap;
import app.style.FontSettings;
import app.style.LineMode;
import app.style.StyleParser;
import app.style.StyleType;

import app.render.LayoutMode;

import app.xml.ProjectConfigParser;

import app.util.NumeralSystem;
import app.util.StringUtils;

import app.lang.ContentType;
import app.lang.LanguageConfig;

import app.index.Index;

/**
 * Holds the parse state for one document. Nothing in this class resets layoutCollections,
 * hasBloomBook, audioChapterFound or textDirectionSet, so each instance keeps them for the whole
 * parse.
 */
public class BookXmlHandler extends ProjectConfigParser {

    /**
     * Target model for the whole parse; setLibrary also hands it to the base parser as its
     * project.
     */
    private BibleReader library;

    /**
     * Book whose element is open. Set at a book start that has an id, replaced by the tab's book
     * at a book-tab start, and cleared when the book element ends; most hooks prefer it over the
     * collection.
     */
    private Book currentBook = null;
    /**
     * Collection opened by the books element and cleared at its end; book, tab, count and
     * collection-text elements depend on it.
     */
    private Bible currentBooks = null;
    /**
     * Audio section for the chapter named by the open audio element; stays null for audio under
     * audio-files or outside a book, and for chapters below zero.
     */
    private Audio currentAudio = null;
    /**
     * File-options device used when audio is listed under audio-files or outside any book;
     * setTextValue fills it only when currentAudio is null.
     */
    private Device currentAudioFile = null;
    /**
     * Epub info list of the open book or, failing that, of the collection; each epub-info
     * element's text is appended to it.
     */
    private Preferences currentEpub = null;
    /**
     * Layout chosen by a layout element's mode; null when the mode is missing or unknown, which
     * makes layout-collection elements and layout features inside it be skipped.
     */
    private BookSelection currentLayout = null;
    /**
     * Property bag that font, size, direction and similar elements write to: the collection scope
     * after a books start, switched to the book's bag by a styles-info element inside a book, and
     * null after a book or books element ends.
     */
    private PropertyBag currentStyles = null;
    /**
     * Page or chapter number from the last page element with an integer num; -1 until then, and an
     * audio element without a chapter attribute uses it, so -1 gives no section.
     */
    private int currentPage = -1;
    /**
     * Language of the last title, collection text or footer element; null means the entry goes
     * under Translation.DEFAULT_KEY, and a footer stores "" instead of null.
     */
    private String currentLang = null;
    /**
     * Footer markup being built: a footer start resets it to "", the I, B, U and A elements add
     * their tags around the text, and the footer end completes it.
     */
    private String textBuffer = null;
    /**
     * The audio attributes below are read by readFileFormat and used by the next audio file name;
     * audioSrc is set back to null after each text value.
     */
    private String audioId = null;
    private String audioSrc = null;
    /**
     * Becomes true once any audio element resolves to a chapter of zero or more; endDocument uses
     * it to decide whether a lone NONE media source is dropped.
     */
    private boolean audioChapterFound = false;
    /**
     * Volume defaults to 100 when the attribute is missing or not an integer.
     */
    private int audioVolume = 100;
    private int audioLength = 0;
    private long audioSize = 0;
    private String audioObf = null;
    private TabSettings currentTab = null;
    /**
     * Set when a text-direction element gives a value; while false, migratePreferences copies the
     * global body direction to every collection.
     */
    private boolean textDirectionSet = false;
    /**
     * Type of the first element seen, normally the root, set only once; isBookDetails compares it
     * to tell a book-details document from a full project.
     */
    private ElementType currentElement = null;
    /**
     * Set when any book has bloom="true"; endDocument then turns off swiping between books.
     */
    private boolean hasBloomBook = false;

    /**
     * Layout entries given by collection name rather than id; endDocument replaces each name with
     * the matching collection's name.
     */
    private final List<BookEntry> layoutCollections = new ArrayList<>();

    /**
     * The contents items open at this point of the document, the innermost on top.
     */
    private final Deque<ContentsItem> contentsItems = new ArrayDeque<>();

    /**
     * Gives every chapter of a New Testament book an audio section, tagged with the active source
     * id, but only when the enabled media source is of type FCBH. For example, with 3 chapters and
     * only section 2 present, sections 1 and 3 are created and section 2 is left as it is.
     */
    private void applyFcbhDefaults() {
        MediaSource mediaSource = library.getAppSettings().getSettingsData().findEnabledSource();
        if ((mediaSource == null) || (mediaSource.getType() != SourceType.FCBH)) {
            return;
        }

        // The chapter count is read before the testament check, but the loop runs only for New
        // Testament books.
        boolean isNT = BookCatalog.isNewTestament(currentBook.getBookId());
        int chapterCount = BookCatalog.getChapterCount(currentBook.getBookId());
        if (!isNT) {
            return;
        }

        // Add an audio section for every chapter that has none yet
        for (int i = 1; i <= chapterCount; i++) {
            if (currentBook.findSection(i) == null) {
                currentBook.getOrCreateSection(i, library.getAppSettings().getSettingsData().getActiveId());
            }
        }
    }

    /**
     * True only when the document's first element was book-details, meaning the document describes
     * a single book rather than a full project.
     */
    private boolean isBookDetails() {
        return (currentElement == ElementType.BOOK_DETAILS);
    }

    private void moveLicenseText(ResourceList resources, String copyrightKey, String licenseKey) {
        String licenseText = resources.getValue(licenseKey);
        if (StringUtils.hasText(licenseText)) {
            ResourceEntry copyrightEntry = resources.findEntry(copyrightKey);
            if (copyrightEntry != null) {
                licenseText = copyrightEntry.getValue() + "\n\n" + licenseText;
            }
            resources.putValue(copyrightKey, licenseText);
        }
        resources.removeEntry(licenseKey);
    }

    /**
     * Moves one option from source to target, overwriting any target value with the same key;
     * nothing changes when the source lacks the key.
     */
    private void movePreference(String key, BookOptions source, BookOptions target) {
        OptionEntry entry = source.getSetting(key);
        if (entry != null) {
            target.putSetting(entry.getKey(), entry.getValue());
            source.remove(entry);
        }
    }

    private void moveLicenseTexts() {
        for (Bible bible : getLibrary().getBooks()) {
            ResourceList resources = bible.getResources();
            moveLicenseText(resources, "copyright-text", "license-text");
            moveLicenseText(resources, "copyright-audio", "license-audio");
            moveLicenseText(resources, "copyright-images", "license-images");
        }
    }

    /**
     * Works through the main stylesheet. Disabled rules and names containing a space (compound
     * selectors) are skipped. The div. and span. prefixes are stripped and then every remaining
     * dot is removed, so "div.intro" becomes "intro" and "a.b" becomes "ab".
     */
    private void registerStyles() {
        // Register stylesheet styles that have no marker definition yet
        ElementTypeMap styleParsers = getLibrary().getAppSettings().getElementTypeMap();
        for (FontSettings fontSettings: getAppSettings().getTextSources()) {
            if (fontSettings.isEnabled()) {
                String styleName = fontSettings.getName();

                if (!styleName.contains(" ")) {
                    // Remove any HTML matching
                    styleName = styleName.replace("div.", "").replace("span.", "").replace(".", "");

                    // Only names with no parser yet are added, so markers declared earlier keep
                    // their own type.
                    if (!styleParsers.hasStyle(styleName)) {
                        StyleType styleType;
                        EnumSet<ContentKind> kinds;
                        switch (fontSettings.getStyleType()) {
                            case CHARACTER_STYLE:
                                styleType = StyleType.CHARACTER_STYLE;
                                kinds = EnumSet.of(ContentKind.CHARACTER_STYLING, ContentKind.INLINE);
                                break;
                            case PARAGRAPH_STYLE:
                                styleType = StyleType.PARAGRAPH_STYLE;
                                kinds = EnumSet.of(ContentKind.PARAGRAPH);
                                break;
                            // Any style type other than character or paragraph skips to the next
                            // stylesheet rule; the continue applies to the for loop, not to the
                            // switch.
                            default:
                                continue;
                        }
                        styleParsers.addStyle(styleName, styleType, kinds);
                    }
                }
            }
        }
    }

    /**
     * Does nothing for a book-details document. Otherwise it moves the reference-format and
     * numeral options from the app-wide map to the first collection, which replaces any value
     * already stored there.
     */
    private void migratePreferences() {
        if (!isBookDetails()) {
            // Move global preferences to first book
            BookOptions readerOptions = library.getAppSettings().getSettingsMap();
            BookOptions collectionOptions = library.getFirstBook().getOptions();
            movePreference("show-scripture-refs", readerOptions, collectionOptions);
            movePreference("ref-chapter-verse-separator", readerOptions, collectionOptions);
            movePreference("ref-verse-range-separator", readerOptions, collectionOptions);
            movePreference("ref-verse-list-separator", readerOptions, collectionOptions);
            movePreference("ref-chapter-range-separator", readerOptions, collectionOptions);
            movePreference("ref-chapter-list-separator", readerOptions, collectionOptions);
            movePreference("numerals-type", readerOptions, collectionOptions);

            // If text direction not set, then set from global
            if (!textDirectionSet) {
                // Any non-empty value other than "RTL" (compared without case) is treated as
                // left-to-right.
                String textDirection = library.getAppSettings().getStringValue("body", "direction");
                if (StringUtils.hasText(textDirection)) {
                    WritingDirection direction = textDirection.equalsIgnoreCase("RTL") ? WritingDirection.RIGHT_TO_LEFT : WritingDirection.LEFT_TO_RIGHT;
                    for (Bible bible : library.getBooks()) {
                        bible.getScope().setTextDirection(direction);
                    }
                }
            }

            // Split bc-allow-copy-share into its separate options
            for (Bible bible : getLibrary().getBooks()) {
                BookOptions bcPrefs = bible.getOptions();
                if (bcPrefs.hasKey("bc-allow-copy-share")) {
                    boolean allow = bcPrefs.isEnabled("bc-allow-copy-share");
                    bcPrefs.putBoolean("bc-allow-copy-text", allow);
                    bcPrefs.putBoolean("bc-allow-share-text", allow);
                    bcPrefs.putBoolean("bc-allow-long-press-select", allow);
                    bcPrefs.removeKey("bc-allow-copy-share");
                }
            }
        }
    }

    /**
     * Removes "RTL"/"LTR" values that were stored in the footer's left/right properties.
     */
    private void fixFooterDirection() {
        // Remove text direction values from the footer's left/right properties
        if (getLibrary().hasBooks()) {
            for (Bible bible : getLibrary().getBooks()) {
                ElementRegistry style = bible.getScope().getStylesheet();
                FontSettings footer = style.findElement("div.footer");
                // Only the values "RTL" and "LTR", in any case, are removed; any other left or
                // right value is kept.
                if (footer != null) {
                    String left = footer.getString("left");
                    if ((left != null) && (left.equalsIgnoreCase("RTL") || left.equalsIgnoreCase("LTR"))) {
                        footer.remove("left");
                    }
                    String right = footer.getString("right");
                    if ((right != null) && (right.equalsIgnoreCase("RTL") || right.equalsIgnoreCase("LTR"))) {
                        footer.remove("right");
                    }
                }
            }
        }
    }

    /**
     * Fills unassigned UI font families, first from the locale font for the main stylesheet, then
     * from each collection's and each book's font. A book falls back to its collection stylesheet
     * for line spacing.
     */
    private void applyFonts() {
        // Fill in UI font families that are not yet assigned
        if (library.hasBooks()) {
            ElementRegistry mainStylesheet = library.getAppSettings().getTextSources();
            LanguageConfig fontInfo = library.getAppSettings().getCurrentLanguage();
            // With no interface language, the family is set to an empty string.
            String mainFontFamily = (fontInfo != null) ? fontInfo.getFontName() : "";

            // No default stylesheet is passed here, so new rules take their line spacing from the
            // main stylesheet itself.
            applyFontFamilies(mainStylesheet, mainFontFamily, null);

            for (Bible bible : library.getBooks()) {
                ElementRegistry collectionStylesheet = bible.getScope().getStylesheet();
                String collectionFontFamily = bible.getScope().getFontFamily();
                applyFontFamilies(collectionStylesheet, collectionFontFamily, null);

                for (Book book : bible.getBooks()) {
                    PropertyBag scope = book.getPropertyBag();
                    // A book with an empty property bag is skipped, so it gets no UI rules of its
                    // own.
                    if (!scope.isEmpty()) {
                        String bookFontFamily = book.getPropertyBag().getFontFamily();
                        // The collection stylesheet is passed as the default, so a new book rule
                        // copies the collection rule's line spacing before falling back to the
                        // main stylesheet.
                        applyFontFamilies(book.getPropertyBag().getStylesheet(), bookFontFamily, collectionStylesheet);
                    }
                }
            }
        }
    }

    /**
     * For an existing rule, font-family is filled only when it is empty, and line spacing is left
     * alone. For a missing rule, the rule is created, its single-line spacing is copied from the
     * default stylesheet's rule of the same selector (or else the main stylesheet's rule), and the
     * family is set.
     */
    private void applyFontFamily(ElementRegistry stylesheet, String selectorName, String fontFamily, ElementRegistry defaultStylesheet) {
        FontSettings rule = stylesheet.findElement(selectorName);
        if (rule != null) {
            if (StringUtils.isEmpty(rule.getString("font-family"))) {
                rule.put("font-family", fontFamily);
            }
        } else {
            rule = stylesheet.getOrCreateStyle(selectorName);

            FontSettings defaultRule = null;
            if (defaultStylesheet != null) {
                defaultRule = defaultStylesheet.findElement(selectorName);
            }
            if (defaultRule == null) {
                defaultRule = library.getAppSettings().getTextSources().findElement(selectorName);
            }
            rule.setLineSpacing(defaultRule.getLineSpacing(LineMode.SINGLE_LINE));
            rule.put("font-family", fontFamily);
        }
    }

    /**
     * Applies the family to eleven fixed UI selectors; a null stylesheet is ignored.
     */
    private void applyFontFamilies(ElementRegistry stylesheet, String fontFamily, ElementRegistry defaultStylesheet) {
        // Override only fonts that are not already assigned
        if (stylesheet != null) {
            applyFontFamily(stylesheet, "ui.selector.book", fontFamily, defaultStylesheet);
            applyFontFamily(stylesheet, "ui.selector.chapter", fontFamily, defaultStylesheet);
            applyFontFamily(stylesheet, "ui.button.book-list", fontFamily, defaultStylesheet);
            applyFontFamily(stylesheet, "ui.button.book-grid", fontFamily, defaultStylesheet);
            applyFontFamily(stylesheet, "ui.text.book-group-title", fontFamily, defaultStylesheet);
            applyFontFamily(stylesheet, "ui.button.chapter-number", fontFamily, defaultStylesheet);
            applyFontFamily(stylesheet, "ui.button.chapter-intro", fontFamily, defaultStylesheet);
            applyFontFamily(stylesheet, "ui.button.verse-number", fontFamily, defaultStylesheet);
            applyFontFamily(stylesheet, "ui.song.number", fontFamily, defaultStylesheet);
            applyFontFamily(stylesheet, "ui.song.title", fontFamily, defaultStylesheet);
            applyFontFamily(stylesheet, "ui.search.entry-text", fontFamily, defaultStylesheet);
        }
    }

    /**
     * Reads the audio file attributes into fields that later elements use. A len or size that is
     * missing or not an integer becomes 0, and volume becomes 100. The values stay until the next
     * call, so both the background-file end and setTextValue under audio see them.
     */
    @Override
    protected void readFileFormat(Attributes attributes) {
        super.readFileFormat(attributes);
        audioId = attributes.getValue("id");
        audioSrc = attributes.getValue("src");
        String value = attributes.getValue("len");
        audioLength = StringUtils.isInteger(value) ? StringUtils.toInt(value) : 0;
        value = attributes.getValue("size");
        audioSize = StringUtils.isInteger(value) ?StringUtils.toLong(value) : 0;
        value = attributes.getValue("volume");
        audioVolume = StringUtils.isInteger(value) ? StringUtils.toInt(value) : 100;
        audioObf = attributes.getValue("obf");
    }

    public BibleReader getLibrary() {
        return library;
    }

    public void setCurrentBook(Book book) {
        currentBook = book;
    }

    public void setCurrentBooks(Bible currentBooks) {
        this.currentBooks = currentBooks;
    }

    /**
     * The same library object serves as the base parser's project, so base sections and this
     * handler's overrides write into one model.
     */
    public void setLibrary(BibleReader library) {
        this.library = library;
        setProject(library);
    }

    @Override
    protected void endElement(String name, String text) {
        // The base parser handles the element first; the switch then applies this handler's model
        // updates.
        super.endElement(name, text);

        ElementType element = ElementType.fromName(name);
        switch (element) {
            // The matching start added the preceding text and the opening tag to textBuffer; here
            // the element's own text and the closing tag follow, and clearText() hands the text
            // over so the footer end does not take it again.
            case I:
                textBuffer += (text + "</i>");
                clearText();
                break;
            case B:
                textBuffer += (text + "</b>");
                clearText();
                break;
            case U:
                textBuffer += (text + "</u>");
                clearText();
                break;
            case A:
                textBuffer += (text + "</a>");
                clearText();
                break;
            case LAYOUT:
                currentLayout = null;
                break;
            // Pops the item pushed at its start, so the next item becomes a sibling again rather
            // than a child.
            case CONTENTS_ITEM:
                contentsItems.pop();
                break;
            case CONTENTS_TITLE:
                // A title outside any item is dropped; inside one it goes to the innermost open
                // item.
                if (!contentsItems.isEmpty()) {
                    String langId = (StringUtils.hasText(currentLang)) ? currentLang : Translation.DEFAULT_KEY;
                    contentsItems.peek().getTitles().addEntry(langId, text);
                }
                break;
            case FOOTER:
                // The footer start always sets currentLang, at least to "", so this runs for every
                // footer; the text after the last inline tag completes the markup.
                if (currentLang != null) {
                    textBuffer += text;
                    // Literal backslash-n sequences written in the XML become real line breaks.
                    String styledText = textBuffer.replace("\\n", "\n");

                    Translation target;
                    // The footer goes to the open book, otherwise to the collection's intros, and
                    // is dropped when neither is open.
                    if (currentBook != null) {
                        target = currentBook.getFooter();
                    } else if (currentBooks != null) {
                        target = currentBooks.getIntros();
                    } else {
                        break;
                    }
                    target.putEntry(currentLang, styledText);
                }
                break;
            case BOOK_SUMMARY:
                if (currentBook != null) {
                    currentBook.setSummary(text);
                }
                break;
            case BOOK_TITLE:
                // The same element name has two meanings: under book it sets the title and
                // caption, and under additional-names it adds an extra name to the book's tags.
                if (getParentElement().equals("book")) {
                    if (currentBook != null) {
                        currentBook.setTitle(text);
                        // The book's caption is its title as its collection writes it.
                        currentBook.setCaption(text);
                    }
                } else if (getParentElement().equals("additional-names")) {
                    currentBook.getTags().add(text);
                }
                break;
            case BOOK_GENRE:
                if (currentBook != null) {
                    currentBook.setGenre(text);
                }
                break;
            case EPUB_INFO:
                if (currentEpub != null) {
                    currentEpub.add(text);
                }
                break;
            case BOOK_IMAGES_FOLDER:
                if (currentBook != null) {
                    currentBook.setImageFolder(text);
                }
                break;
            // Closing the audio element detaches the section, so later file names cannot attach to
            // it.
            case AUDIO:
                currentAudio = null;
                break;
            case BACKGROUND_FILENAME:
                if (currentAudio != null) {
                    // Each background file becomes a new device on the section, built from the
                    // attributes that readFileFormat stored at the element's start.
                    Device audio = currentAudio.createAudio();
                    audio.setLength(audioLength);
                    audio.setSize(audioSize);
                    audio.setCapacity(audioVolume);
                    audio.setAlias(text);
                    if (StringUtils.hasText(audioObf)) {
                        audio.addFile(audioObf, true);
                    }
                    // An empty source falls back to the active source id, and audioSrc keeps that
                    // value afterwards.
                    if (StringUtils.isEmpty(audioSrc)) {
                        audioSrc = library.getAppSettings().getSettingsData().getActiveId();
                    }
                    audio.setLabel(audioSrc);
                }
                break;
            case BOOK:
                // Runs on whatever currentBook holds, which is the tab's book when a book-tab
                // element opened inside this book.
                if (currentBook != null) {
                    if (library.hasBooks()) {
                        applyFcbhDefaults();
                    }

                    // Picture stories with a single flagged section use single-file storage
                    if (currentBook.isPictureStory() && (currentBook.countFlaggedSections() == 1) && (currentBook.getStorageMode() == ExportMode.NONE)) {
                        currentBook.setStorageMode(ExportMode.SINGLE_FILE);
                    }
                    currentBook = null;
                    // currentStyles is cleared rather than set back to the collection scope, so
                    // style elements after a book are ignored until a styles-info element selects
                    // a scope again.
                    currentStyles = null;
                }
                break;
            case BOOKS:
                currentBooks = null;
                currentStyles = null;
                break;
            case BOOK_COLLECTION_NAME:
                if (currentBooks != null) {
                    // A name without a language is stored under Translation.DEFAULT_KEY; the
                    // abbreviation and description below follow the same rule.
                    String langId = (StringUtils.hasText(currentLang)) ? currentLang : Translation.DEFAULT_KEY;
                    currentBooks.getRemarks().addEntry(langId, text);
                }
                break;
            case BOOK_COLLECTION_ABBREV:
                if (currentBooks != null) {
                    String langId = (StringUtils.hasText(currentLang)) ? currentLang : Translation.DEFAULT_KEY;
                    currentBooks.getAbbreviations().addEntry(langId, text);
                }
                break;
            case BOOK_COLLECTION_DESCRIPTION:
                if (currentBooks != null) {
                    String langId = (StringUtils.hasText(currentLang)) ? currentLang : Translation.DEFAULT_KEY;
                    currentBooks.getIntros().addEntry(langId, text);
                }
                break;
            case CONCORDANCE_STORE:
                // Text of each concordance-store element is added to the library's store in
                // document order.
                library.getStore().addText(text);
                break;
            case AUDIO_CHAPTER_IMAGE_SETTING:
                if (currentBook != null) {
                    // The label goes to the page info of the last page element's number, and only
                    // for picture stories.
                    if (currentBook.isPictureStory()) {
                        currentBook.getOrCreatePageInfo(currentPage).setLabel(text);
                    }
                }
                break;
            case SEARCH_INDEX:
                if (currentBooks != null) {
                    // Each search-index element builds a new outline that replaces the
                    // collection's previous one.
                    Outline outline = new Outline();
                    outline.setText(text);
                    currentBooks.setOutline(outline);
                }
                break;
            case GROUP:
                if (currentBook != null) {
                    currentBook.setGroup(text);
                }
                break;
            case BOOK_INFO_TITLE:
                if (currentBook != null) {
                    currentBook.setTitleKey(text);
                }
                break;
            case BOOK_INFO_AUTHOR:
                if (currentBook != null) {
                    currentBook.setAuthorKey(text);
                }
                break;
            case BOOK_LEGACY_MODE:
                // The legacy mode counts only directly under book or book-tab; the same element
                // elsewhere is ignored.
                String parentName = getParentElement();
                if (!parentName.equals("book") && !parentName.equals("book-tab")) {
                    break;
                }
                if (currentBook != null) {
                    currentBook.setLegacyMode(text);
                }
                break;
            case SUBGROUP:
                if (currentBook != null) {
                    currentBook.setSubgroup(text);
                }
                break;
            case TAB_TYPE:
                // Closing the tab type ends the redirection of image sections in createImages.
                currentTab = null;
                break;
            case AUDIO_TRACK_NAME:
                if (currentAudio != null) {
                    currentAudio.setTitle(text);
                }
                break;
            // The timing file of the audio, named beside its audio file.
            case TIMING_FILENAME:
                if (currentAudio != null) {
                    currentAudio.setTimingFile(text);
                }
                break;
        }
    }

    @Override
    protected void startElement(String name, Attributes attributes) {
        super.startElement(name, attributes);

        boolean inAudioFiles;
        ElementType elementType = ElementType.fromName(name);
        // Only the first element reaches this, so currentElement records the document's root type.
        if (currentElement == null) {
            currentElement = elementType;
        }

        switch (elementType) {
            case COUNT:
                // Both the c and i values are added to the collection's running count unless the
                // book is read-only; for example c="5" and i="2" on an editable book add 7. A
                // missing attribute sets 0 on the book and adds nothing, and a non-numeric one
                // makes Integer.parseInt throw NumberFormatException.
                String value = attributes.getValue("c");
                if (value != null) {
                    int count = Integer.parseInt(value);
                    currentBook.setSelectedCount(count);
                    if (!currentBook.isReadOnly()) {
                        currentBooks.addCount(count);
                    }
                } else {
                    currentBook.setSelectedCount(0);
                }

                value = attributes.getValue("i");
                if (value != null) {
                    int offset = Integer.parseInt(value);
                    currentBook.setPageOffset(offset);
                    if (!currentBook.isReadOnly()) {
                        currentBooks.addCount(offset);
                    }
                } else {
                    currentBook.setPageOffset(0);
                }
                break;
            case PAGE:
                // A num that is missing or not an integer leaves currentPage unchanged, so later
                // audio, labels and motions keep going to the previous page.
                value = attributes.getValue("num");
                if (StringUtils.isInteger(value)) {
                    currentPage = StringUtils.toInt(value);
                    String character = attributes.getValue("char");
                    if (StringUtils.hasText(character)) {
                        currentBook.getOrCreatePageInfo(currentPage).setCharacter(character);
                    }
                }
                break;
            // The contents tree: an item inside another is one of its children, and the outermost
            // item is the root the contents screen opens on.
            case CONTENTS:
                value = attributes.getValue("startup");
                // Unknown or missing startup and navigation keys leave the current settings
                // unchanged.
                if (StartupMode.fromKey(value) != null) {
                    library.getContentsSettings().setStartupMode(StartupMode.fromKey(value));
                }
                value = attributes.getValue("navigation");
                if (NavigationMode.fromKey(value) != null) {
                    library.getContentsSettings().setNavigationMode(NavigationMode.fromKey(value));
                }
                break;
            case CONTENTS_ITEM: {
                // Each item is linked under the innermost open item and is also registered in the
                // flat list of the contents settings, then pushed so nested items become its
                // children.
                ContentsItem item = new ContentsItem(attributes.getValue("id"));
                item.setReference(attributes.getValue("ref"));
                item.setLayout(attributes.getValue("layout"));
                if (!contentsItems.isEmpty()) {
                    contentsItems.peek().addChild(item);
                }
                library.getContentsSettings().addItem(item);
                contentsItems.push(item);
                break;
            }
            case CONTENTS_TITLE:
                // These four elements only record the language here; the text is stored when the
                // element ends.
                currentLang = attributes.getValue("lang");
                break;
            case BOOK_COLLECTION_ABBREV:
                currentLang = attributes.getValue("lang");
                break;
            case BOOK_COLLECTION_NAME:
                currentLang = attributes.getValue("lang");
                break;
            case BOOK_COLLECTION_DESCRIPTION:
                currentLang = attributes.getValue("lang");
                break;
            case BOOKS:
                value = attributes.getValue("id");
                // The collection is created from the id attribute, and its scope becomes the
                // target for style elements until a book or styles-info changes it.
                currentBooks = library.addBook(value);
                value = attributes.getValue("lang");
                if (StringUtils.hasText(value)) {
                    currentBooks.addRemark(value);
                }
                currentStyles = currentBooks.getScope();
                break;
            case BOOK:
                value = attributes.getValue("id");
                // A book element without an id creates nothing and leaves currentBook as it was.
                if (value != null) {
                    currentBook = currentBooks.addBook(value);
                    value = attributes.getValue("type");
                    if (value != null) {
                        // A missing type gives PageType.DEFAULT.
                        PageType currentType = PageType.fromValue(value);
                        currentBook.setBookType(currentType);
                    } else {
                        currentBook.setBookType(PageType.DEFAULT);
                    }
                    value = attributes.getValue("bloom");
                    if (value != null) {
                        // Only an explicit true value marks the document as holding a Bloom book;
                        // any other value is read as false, the default.
                        boolean bloom = StringUtils.toBoolean(value, false);
                        currentBook.setHtmlProcessed(bloom);
                        if (bloom) {
                            hasBloomBook = true;
                        }
                    }
                    value = attributes.getValue("group");
                    if (value != null) {
                        currentBook.setGroup(value);
                    }
                    value = attributes.getValue("subgroup");
                    if (value != null) {
                        currentBook.setSubgroup(value);
                    }
                    value = attributes.getValue("format");
                    if (value != null) {
                        // "html" in any case selects HTML, any other value selects SFM, and a
                        // missing attribute keeps the format the book already has.
                        if (value.equalsIgnoreCase("html")) {
                            currentBook.setSourceFormat(SourceFormat.HTML);
                        } else {
                            currentBook.setSourceFormat(SourceFormat.SFM);
                        }
                    }
                }
                break;
            case BOOK_TAB:
                // The tab is looked up in a group keyed by the open book's id, and the tab's book
                // then replaces currentBook until the book element ends.
                value = currentBook.getBookId();
                String tabId = attributes.getValue("type");
                currentBook = currentBooks.getOrCreateGroup(value).getTab(tabId);
                value = attributes.getValue("format");
                if (value != null) {
                    if (value.equalsIgnoreCase("html")) {
                        currentBook.setSourceFormat(SourceFormat.HTML);
                    } else {
                       currentBook.setSourceFormat(SourceFormat.SFM);
                    }
                }
                break;
            case AUDIO_CHAPTERS:
                value = attributes.getValue("value");
                // An empty page range is still stored, while an empty chapter selection below is
                // ignored.
                if (value != null) {
                    currentBook.setPageRange(value);
                }
                break;
            case CHAPTER_NUMBERS:
                value = attributes.getValue("value");
                if (StringUtils.hasText(value)) {
                    currentBook.setPageSelection(value);
                }
                break;
            case PORTIONS:
                if (currentBook != null) {
                    value = attributes.getValue("value");
                    if (StringUtils.hasText(value)) {
                        currentBook.setLegacyName(value);
                    }
                }
                break;
            case FOOTER:
                // A missing lang becomes "" so that the footer end still stores the text.
                if ((currentLang = attributes.getValue("lang")) == null) {
                    currentLang = "";
                }
                textBuffer = "";
                break;
            case STYLES_INFO:
                // The book's bag wins over the collection's scope; with neither open,
                // currentStyles keeps its previous value.
                if (currentBook != null) {
                    currentStyles = currentBook.getPropertyBag();
                } else if (currentBooks != null) {
                    currentStyles = currentBooks.getScope();
                }
                break;
            case TEXT_FONT:
                // Each style element below needs an open scope and a non-empty value, and clears
                // the scope's dirty flag after writing.
                if (currentStyles != null) {
                    value = attributes.getValue("family");
                    if (StringUtils.hasText(value)) {
                        currentStyles.setTextFont(value);
                        currentStyles.setDirty(false);
                    }
                }
                break;
            case TEXT_SIZE:
                if (currentStyles != null) {
                    value = attributes.getValue("value");
                    if (StringUtils.hasText(value)) {
                        int size = StringUtils.toInt(value);
                        currentStyles.setTextSize(size);
                        currentStyles.setDirty(false);
                    }
                }
                break;
            case LINE_HEIGHT:
                if (currentStyles != null) {
                    value = attributes.getValue("value");
                    if (StringUtils.hasText(value)) {
                        int factor = StringUtils.toInt(value);
                        currentStyles.setLineHeight(factor);
                        currentStyles.setDirty(false);
                    }
                }
                break;
            case KEYBOARD_ID:
                if (currentStyles != null) {
                    value = attributes.getValue("value");
                    if (StringUtils.hasText(value)) {
                        currentStyles.setKeyboardId(value);
                        currentStyles.setDirty(false);
                    }
                }
                break;
            case LANGUAGE_CODE:
                if (currentStyles != null) {
                    value = attributes.getValue("value");
                    if (StringUtils.hasText(value)) {
                        currentStyles.setLanguageCode(value);
                        currentStyles.setDirty(false);
                    }
                }
                break;
            case NUMERAL_SYSTEM:
                if (currentStyles != null) {
                    value = attributes.getValue("value");
                    if (StringUtils.hasText(value)) {
                        currentStyles.setNumeralSystem(NumeralSystem.fromValue(value));
                        currentStyles.setDirty(false);
                    }
                }
                break;
            case TEXT_DIRECTION:
                if (currentStyles != null) {
                    value = attributes.getValue("value");
                    if (StringUtils.hasText(value)) {
                        currentStyles.setTextDirection(WritingDirection.fromCode(value));
                        currentStyles.setDirty(false);
                        // Recording that a direction was set stops migratePreferences from
                        // applying the global body direction.
                        textDirectionSet = true;
                    }
                }
                break;
            case VERSE_NUMBER_STYLE:
                if (currentStyles != null) {
                    value = attributes.getValue("value");
                    if (StringUtils.hasText(value)) {
                        currentStyles.setVerseNumberStyle(VerseNumberStyle.fromValue(value));
                        currentStyles.setDirty(false);
                    }
                }
                break;
            case VERSE_MAPPING:
                String from = attributes.getValue("from");
                String to = attributes.getValue("to");
                // A verse mapping needs an open book and both a from and a to value.
                if ((currentBook != null) && StringUtils.hasText(from) && StringUtils.hasText(to)) {
                    currentBook.getExporter().add(from, to);
                }
                break;
            case A:
                value = attributes.getValue("href");
                // The text before the link and the opening anchor tag go into textBuffer; the link
                // text and closing tag follow at the element's end.
                textBuffer = textBuffer + currentText() + "<a href=\"" + value + "\">";
                break;
            case EPUB:
                if (currentBook != null) {
                    currentEpub = currentBook.getEpubInfo();
                } else if (currentBooks != null) {
                    currentEpub = currentBooks.getEpubInfo();
                }
                break;
            case AUDIO_STORY_BOOK:
                if (currentBook != null) {
                    value = attributes.getValue("mode");
                    if (value != null) {
                        currentBook.setStorageMode(ExportMode.fromValue(value));
                    }
                }
                break;
            case BOOKSHELF:
                if (currentBooks != null) {
                    value = attributes.getValue("id");
                    if (value != null) {
                        currentBooks.onRemarkChanged(value);
                    }
                }
                break;
            case AUDIO:
                // Both targets are cleared first, so the branch below leaves only one of them set.
                currentAudio = null;
                currentAudioFile = null;
                ExtraDataMap folderOptions;

                if (currentBook != null) {
                    value = getParentElement();
                    // Audio directly under audio-files describes file options instead of a chapter
                    // section.
                    inAudioFiles = StringUtils.hasText(value) && value.equals("audio-files");

                    if (!inAudioFiles) {
                        int page = currentPage;
                        value = attributes.getValue("chapter");
                        // If chapter attribute is present override current chapter
                        if (value != null) {
                            // A chapter attribute overrides the page number; for example, with
                            // currentPage 3 and chapter="7", section 7 is used.
                            page = StringUtils.toInt(value);
                        }
                        // A valid chapter gets an audio section and marks chapter audio as found
                        if (page >= 0) {
                            currentAudio = currentBook.getSection(page);
                            audioChapterFound = true;
                        }

                        // Check if audio section is valid
                        if (currentAudio != null) {
                            AudioBackground mode;
                            value = attributes.getValue("background");
                            if (value != null) {
                                mode = AudioBackground.fromValue(value);
                                currentAudio.setBackground(mode);
                            }
                            value = attributes.getValue("duration");
                            if (value != null) {
                                currentAudio.setDuration(value);
                            }
                        }
                        // Leaving here keeps currentAudioFile null, so setTextValue fills the
                        // section rather than the file options.
                        break;
                    } else {
                        folderOptions = currentBook.getExtras();
                    }
                } else {
                    folderOptions = library.getJobQueue();
                }

                // Audio file options of the book or of the whole library
                currentAudioFile = (folderOptions.findDevice("") != null) ? folderOptions.findDevice("") : folderOptions.addDevice("");
                break;
            case IMAGE_MOTION:
                value = attributes.getValue("start");
                String end = attributes.getValue("end");
                // A motion needs both start and end, and it is attached to the page info of the
                // current page.
                if ((value != null) && (end != null)) {
                    ColorSettings motion = new ColorSettings(value, end);
                    currentBook.getOrCreatePageInfo(currentPage).addMotion(motion);
                }
                break;
            case FILE:
                value = attributes.getValue("name");
                if (StringUtils.hasText(value)) {
                    // A file entry needs a non-empty name and an open book; the same name is found
                    // again rather than added twice.
                    if (currentBook != null) {
                        SourceEntry file = currentBook.getAttachments().findOrAddAsset(value);
                        String obfCount = attributes.getValue("obf");
                        if (StringUtils.hasText(obfCount)) {
                            file.setObf(obfCount);
                        }
                        String indexCount = attributes.getValue("index");
                        if (StringUtils.hasText(indexCount)) {
                            file.setIndex(indexCount);
                        }
                        String enabled = attributes.getValue("enabled");
                        if (enabled != null) {
                            // Boolean.parseBoolean gives true only for "true" in any case, so any
                            // other value disables the file.
                            file.setEnabled(Boolean.parseBoolean(enabled));
                        }
                    }
                }
                break;
            case BACKGROUND_FILENAME:
                // Only the attributes are read here; the device is created when the element ends,
                // once its text is known.
                readFileFormat(attributes);
                break;
            case I:
                textBuffer += (currentText() + "<i>");
                break;
            case B:
                textBuffer += (currentText() + "<b>");
                break;
            case U:
                textBuffer += (currentText() + "<u>");
                break;
            case LAYOUTS:
                // The default layout is set only when the attribute is present.
                String mode = attributes.getValue("default");
                if (mode != null) {
                    library.getAppSettings().getLayouts().setDefaultLayout(LayoutMode.fromKey(mode));
                }
                break;
            case LAYOUT_COLLECTION:
                if (currentLayout == null) {
                    // Collections inside a layout of unknown mode are skipped
                    break;
                }
                value = attributes.getValue("id");
                String type = attributes.getValue("type");
                // An entry given by id is added only when that collection exists, and processing
                // stops there, so a name attribute on the same element is then ignored.
                if (value != null) {
                    CollectionType layoutType = (type != null) ? CollectionType.fromValue(type) : CollectionType.MAIN;
                    // Only add if the collection exists
                    if (library.hasBook(value)) {
                        // currentLayout is null when the layout mode was unknown; a collection
                        // inside such a layout was skipped above.
                        currentLayout.getEntries().addEntry(layoutType, value);
                    }
                    break;
                }

                // An entry given by name is added without a check and remembered, so endDocument
                // can swap the name for the collection's id.
                value = attributes.getValue("name");
                if (value != null) {
                    CollectionType layoutType = (type != null) ? CollectionType.fromValue(type) : CollectionType.MAIN;
                    BookEntry entry = currentLayout.getEntries().addEntry(layoutType, value);
                    layoutCollections.add(entry);
                }
                break;
            case LAYOUT:
                // A missing or unknown mode leaves currentLayout null, and the enabled attribute
                // is then ignored.
                mode = attributes.getValue("mode");
                if (mode != null) {
                    LayoutMode layoutMode = LayoutMode.fromKey(mode);
                    currentLayout = (layoutMode != null) ? library.getAppSettings().getLayouts().getLayout(layoutMode) : null;
                    if (currentLayout == null) {
                        // Fail silently if not found
                        break;
                    }
                } else {
                    break;
                }

                String enabled = attributes.getValue("enabled");
                if (enabled != null) {
                    currentLayout.setEnabled(Boolean.parseBoolean(enabled));
                }
                break;
            case MARKER:
                String parserName = attributes.getValue("name");
                String markerType = attributes.getValue("type");
                // Both name and type are needed; a type other than character or paragraph returns
                // from startElement at once, leaving the parser's kinds unchanged.
                if ((parserName != null) && (markerType != null)) {
                    StyleType styleType = StyleType.fromKey(markerType);
                    StyleParser parser = library.getAppSettings().getElementTypeMap().getStyleParser(parserName, styleType);
                    EnumSet<ContentKind> kinds;
                    switch (styleType) {
                        case CHARACTER_STYLE:
                            kinds = EnumSet.of(ContentKind.CHARACTER_STYLING, ContentKind.INLINE);
                            break;
                        case PARAGRAPH_STYLE:
                            kinds = EnumSet.of(ContentKind.PARAGRAPH);
                            break;
                        default:
                            return;
                    }
                    parser.setKinds(kinds);
                }
                break;
            case BOOK_TABS:
                // The main tab type becomes the open book's subject.
                value = attributes.getValue("main-type");
                if (StringUtils.hasText(value)) {
                    currentBook.setSubject(value);
                }
                break;
            case TAB_TYPE:
                // The found tab stays current until the tab type ends, so image sections inside it
                // go to the tab.
                value = attributes.getValue("id");
                if (StringUtils.hasText(value)) {
                    TabSettings tab = library.getAppSettings().getTabs().findTab(value);
                    currentTab = tab;
                    styles = tab.getStyle();
                    value = attributes.getValue("style");
                    if (StringUtils.hasText(value)) {
                        tab.setBlockList(BlockList.fromValue(value));
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void endDocument() {
        // The base parser finishes first; post-processing then works on the complete model.
        super.endDocument();
        // When no audio element named a chapter and the only media source is of type NONE, the
        // source list is emptied.
        if (!audioChapterFound) {
            // Remove external audio option
            List<MediaSource> mediaSources = library.getAppSettings().getSettingsData();
            if ((mediaSources.size() == 1) && (mediaSources.get(0).getType() == SourceType.NONE)) {
                mediaSources.clear();
            }
        }

        library.assignBookCodes();

        // Bloom books: no swiping between books
        if (library.hasBooks() && hasBloomBook) {
            BookOptions prefs = library.getAppSettings().getSettingsMap();
            prefs.putBoolean("book-swipe-between-books", false);

            if (library.isFullyAudio()) {
                prefs.putBoolean("search", false);
                prefs.putBoolean("show-chapter-number-on-app-bar", false);
            }
        }
        applyFonts();
        registerStyles();
        fixFooterDirection();

        // Resolve layout collections given by name to their collection ids
        if (!layoutCollections.isEmpty()) {
            // Names with no matching collection keep the name as their id.
            for (BookEntry entry : layoutCollections) {
                String collectionName = entry.getBookId();
                Bible bible = library.findBook(collectionName);
                if (bible != null) {
                    entry.setBookId(bible.getName());
                }
            }
        }
        // Runs after the fallback from the text-direction elements has been recorded during
        // parsing, and ahead of the license merge.
        migratePreferences();
        moveLicenseTexts();
    }

    @Override
    protected LanguageConfig getOrCreateWritingSystem(String name, EnumSet<ContentType> flags) {
        LanguageConfig item;
        if (currentBooks != null) {
            item = currentBooks.getWritingSystem();
            item.setTag(name);
        } else {
            item = super.getOrCreateWritingSystem(name, flags);
        }
        return item;
    }

    @Override
    protected void setTextValue(String text) {
        super.setTextValue(text);
        String parentElementName = getParentElement();

        // Text directly inside book, book-details or book-tab is the book's file name.
        if (parentElementName.equals("book") || (parentElementName.equals("book-details")) || (parentElementName.equals("book-tab"))) {
            if (currentBook != null) {
                currentBook.setFileName(text);
            }
        } else if (parentElementName.equals("audio")) {
            // A missing source falls back to the active source id for this file only.
            if (StringUtils.isEmpty(audioSrc)) {
                audioSrc = library.getAppSettings().getSettingsData().getActiveId();
            }

            if (currentAudio != null) {
                Device audio;
                // An audio id creates an extra device per phrase and switches the book to
                // file-per-phrase storage; without an id, the section's single file is reused.
                if (StringUtils.hasText(audioId)) {
                    audio = currentAudio.createAudio();
                    audio.setDeviceId(audioId);
                    // Audio with phrase ids switches the book to file-per-phrase storage
                    if ((currentBook != null) && (currentBook.getStorageMode() != ExportMode.FILE_PER_PHRASE)) {
                        currentBook.setStorageMode(ExportMode.FILE_PER_PHRASE);
                    }
                } else {
                    audio = currentAudio.getFile();
                }
                audio.setLength(audioLength);
                audio.setSize(audioSize);
                audio.setCapacity(audioVolume);
                audio.setLabel(audioSrc);
                audio.setAlias(text);
                // A file of a download source is fetched from the source's folder address.
                MediaSource source = library.getAppSettings().getSettingsData().findSourceById(audioSrc);
                if ((source != null) && (source.getType() == SourceType.DOWNLOAD)) {
                    // The source URL and the file name are joined directly, so the source URL must
                    // already end where the file name begins.
                    audio.setUrl(source.getUrl() + text);
                }
                if (StringUtils.hasText(audioObf)) {
                    audio.addFile(audioObf, true);
                }
            } else if (currentAudioFile != null) {
                // Set file options
                currentAudioFile.setLabel(audioSrc);
                currentAudioFile.setLength(audioLength);
                currentAudioFile.addFile(text, false);
                currentAudioFile.addFile(audioObf, true);
            }
        }
        // Cleared after every text value, so the next file without a src attribute falls back to
        // the active source again.
        audioSrc = null;
    }

    @Override
    protected ReplacerList createChanges(String sectionName) {
        // Inside a collection, its changes override the base set; with no collection, only the
        // "sync" section is redirected.
        ReplacerList changes = super.createChanges(sectionName);
        // The base list is still created first and is then replaced.
        if (currentBooks != null) {
            changes = currentBooks.getChanges();
        } else if (StringUtils.hasText(sectionName) && sectionName.equals("sync")) {
            changes = library.getAppSettings().getSyncReplacers();
        }
        return changes;
    }

    @Override
    protected Index createColorGroup(String subsectionName) {
        // Only the main and books subsections have a target; any other name gives null.
        return (subsectionName.equals("main")) ? library.getAppSettings().getMainSource() :
                (subsectionName.equals("books")) ? library.getAppSettings().getBooksIndex() : null;
    }

    @Override
    protected Chapter createImages(String sectionName) {
        Chapter images = super.createImages(sectionName);
        // While a tab type is open, image sections go to that tab's chapter instead of the base
        // target.
        if (currentTab != null) {
            images = currentTab.getChapter();
        }
        return images;
    }

    @Override
    protected ResourceList getResourceList() {
        // Resources of the open book win over the collection's; with neither open, null is
        // returned.
        ResourceList resources = null;
        if (currentBook != null) {
            resources = currentBook.getResources();
        } else if (currentBooks != null) {
            resources = currentBooks.getResources();
        }
        return resources;
    }

    @Override
    protected Chapter getImage(String sectionName) {
        // An open book takes every image section, whatever its name.
        if (currentBook != null) {
            return currentBook.getIllustrationGroup();
        }
        return super.getImage(sectionName);
    }

    @Override
    protected FontSettings createStyle(String styleName, ElementRegistry stylesheet) {
        FontSettings style;
        // The stylesheet argument is ignored while a book or collection is open; the style goes to
        // that scope's stylesheet and its dirty flag is cleared.
        if (currentBook != null) {
            style = super.createStyle(styleName, currentBook.getPropertyBag().getStylesheet());
            currentBook.getPropertyBag().setDirty(false);
        } else if (currentBooks != null) {
            style = super.createStyle(styleName, currentBooks.getScope().getStylesheet());
            currentBooks.getScope().setDirty(false);
        } else {
            return super.createStyle(styleName, stylesheet);
        }
        return style;
    }

    @Override
    protected void addDefaultTranslations() {
        // After the base defaults are added, two entries are always removed, and three button
        // entries are removed only when the settings report read features.
        super.addDefaultTranslations();

        AppSettings settings = library.getAppSettings();
        LocalizedText localizedTexts = settings.getLanguageSelector();
        localizedTexts.removeLanguage("Notification_Daily_Reminder_Text");
        localizedTexts.removeLanguage("Settings_Glossary_Links");

        if (settings.hasReadFeatures()) {
            localizedTexts.removeLanguage("Button_Read");
            localizedTexts.removeLanguage("Button_Listen");
            localizedTexts.removeLanguage("Button_Create_Image");
        }
    }

    @Override
    protected void addFeature(String name, String value) {
        super.addFeature(name, value);
        // Main features go to the app settings, except input-buttons, which has its own setter.
        String section = getFeatureType();
        if (section.equals("main")) {
            if (name.equals("input-buttons")) {
                library.getAppSettings().setInputButtons(value);
            } else {
                library.getAppSettings().putSetting(name, value);
            }
        } else {
            BookOptions bookPrefs;
            // A bc feature outside a collection, or a layout feature with no known layout, falls
            // through to the open book and is dropped when no book is open.
            if (section.equals("bc") && (currentBooks != null)) {
                bookPrefs = currentBooks.getOptions();
            } else if (section.equals("contents")) {
                bookPrefs = library.getContentsSettings().getFeatures();
            } else if (section.equals("epub")) {
                bookPrefs = library.getAppSettings().getEpubOptions();
            } else if (section.equals("layout") && (currentLayout != null)) {
                bookPrefs = currentLayout.getSettings();
            } else {
                if (currentBook != null) {
                    bookPrefs = currentBook.getOptions();
                } else {
                    return;
                }
            }
            bookPrefs.putSetting(name, value);
        }
    }
}
