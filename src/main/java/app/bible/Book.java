/*
 * Holds one book's content and metadata: numbered pages (Term) with an optional front-matter page,
 * audio sections (Audio), and per-page PageInfo records that outlive clear(). Content arrives
 * through addContentItem, which routes parsed marker items to pages, front matter, header or
 * major-title blocks, and through processSources, which fills pages from enabled attachments and
 * then sorts them. Page lookups by number go through pageIndex, a cache that findPage refills by
 * scanning the page list. Page start times and the total duration are derived from section
 * durations or a single file's timings and cached in settingsStore, so clear() drops them. The
 * visible pages and search entries are also built lazily and kept until reset.
 */
package app.bible;

import app.quiz.BookDataCache;
import app.util.StringUtils;
import app.settings.PageInfo;
import app.settings.PropertyBag;
import app.caption.AttachmentList;
import app.caption.BookOptions;
import app.caption.Chapter;
import app.caption.Device;
import app.caption.ExtraDataMap;
import app.caption.MediaSource;
import app.caption.PreferenceMap;
import app.caption.ResourceList;
import app.caption.SourceEntry;
import app.caption.SourceType;
import app.caption.Translation;
import app.style.ContentKind;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Book {

    private String bookId = "";
    private String title = "";
    private String summary = "";
    private String caption = "";
    private String altCaption = "";
    private String genre = "";
    private String catalogSection = "";
    /**
     * When non-empty, getVisiblePages shows every page, and createSelectedPages builds pages from
     * its space-separated numbers and ranges.
     */
    private String pageSelection;
    private SourceFormat sourceFormat = SourceFormat.SFM;
    private boolean htmlProcessed = false;
    private boolean readOnly = false;
    private LineList headerBlocks = null;
    private LineList majorTitleBlocks = null;
    private FrontMatterPage frontMatter = null;
    /**
     * Pages in list order; sortPages and processSources put them in number order, and lookups by
     * number go through pageIndex.
     */
    private List<Term> pages = null;
    /**
     * Cache for getVisiblePages; null means not built yet, and clearVisiblePages, clear and
     * applyPageSelection reset it.
     */
    private List<Term> visiblePages = null;
    private List<Term> extraPages;
    /**
     * getOrCreateSection inserts each new section before the first one with a larger number, which
     * keeps this list in number order.
     */
    private List<Audio> sections = null;
    private ExtraDataMap extras = null;
    private BookOptions options = null;
    private Chapter illustrationGroup = null;
    private PageType bookType = PageType.UNDEFINED;
    private ResourceList resources = null;
    private String subject = null;
    private String subtitle;
    private String creator;
    private String imageFolder;
    private String group;
    private String subgroup;
    private String fileName;
    private List<String> tags = null;
    private String titleKey;
    private String authorKey;
    private BookExporter exporter = null;
    /**
     * Number-to-page cache filled by createPage and findPage; it can miss pages, so findPage falls
     * back to scanning the list.
     */
    private final Map<Integer, Term> pageIndex = new HashMap<>();
    /**
     * Per-page labels, text, captions and image settings keyed by page number; clear() keeps these
     * so createPage can restore them when pages are rebuilt.
     */
    private final Map<Integer, PageInfo> pageInfo = new HashMap<>();
    private Preferences epubInfo = null;
    private AttachmentList attachments = null;
    private ExportMode storageMode = ExportMode.NONE;
    private Translation footer;
    private int selectedCount;
    /**
     * Page numbers and ranges such as "1 3-5"; applyPageSelection keeps only the pages listed
     * here.
     */
    private String pageRange;
    private int pageOffset;
    /**
     * Holds computed timings under the keys "page-N" and "total-duration"; clear() empties it.
     */
    private final PreferenceMap settingsStore;
    private BookDataCache quiz;
    /**
     * Built lazily by getSearchEntries from items marked s, s1 or zs.
     */
    private ParsedEntryList searchEntries;
    private ParsedEntryList altEntries;
    private final PropertyBag propertyBag = new PropertyBag();

    public Book() {
        propertyBag.setLocked(true);
        // selectedCount and pageOffset stay -1 until setPageRange or setPageOffset sets them.
        selectedCount = -1;
        pageOffset = -1;
        settingsStore = new PreferenceMap();
        extraPages = null;
    }

    /**
     * Copies each page's text and captions into its PageInfo before clear() empties the pages.
     * Title, subtitle and numbered pages get a record created if none exists; other pages are
     * saved only when a record already exists.
     */
    private void applyPageInfo() {
        for (Term p : pages) {
            PageInfo pi = getPageInfo(p.getNumber());
            if ((pi == null) && (p.isTitle() || p.isSubtitle() || p.isNumbered())) {
                pi = getOrCreatePageInfo(p.getNumber());
            }
            if (pi != null) {
                pi.setText(p.getText());
                pi.setCaption(p.getCaption());
                pi.setAltCaption(p.getAltCaption());
            }
        }
    }

    private boolean hasSearchEntries() {
        return (searchEntries != null) && !searchEntries.isEmpty();
    }

    /**
     * These static helpers return false for a null book and otherwise defer to the instance.
     */
    public static boolean hasValidBookId(Book b) {
        return (b != null) && BookCatalog.isCanonical(b.getBookId());
    }

    public static boolean isBookHtmlProcessed(Book b) {
        return (b != null) && b.isHtmlProcessed();
    }

    public static boolean isQuizBook(Book b) {
        return (b != null) && b.isQuiz();
    }

    public static boolean isSingleFileBook(Book b) {
        return (b != null) && b.isSingleFileStory();
    }

    public static boolean isSongBookRecord(Book b) {
        return (b != null) && b.isSongBook();
    }

    public static boolean isPictureStoryBook(Book b) {
        return (b != null) && b.isPictureStory();
    }

    /**
     * Multi-file books sum the durations of the pages listed before the one with this number, plus
     * one second per such page. With page durations 5000 and 4000 ms, page 3 starts at
     * 5000+1000+4000+1000 = 11000. A number not in the list gives 0. Single-file stories use the
     * timing item for this number plus one second per earlier page, never going below zero.
     */
    private int computePageStart(int number) {
        int start = 0;
        if (!isSingleFileStory()) {
            int duration = 0;
            boolean found = false;
            for (Term p : getPages()) {
                // The loop stops before adding the matching page's own duration, so only earlier
                // pages count.
                if (p.getNumber() == number) {
                    found = true;
                }
                if (found) {
                    break;
                }
                Audio s = p.getSection();
                if (s != null) {
                    // The long duration is narrowed back into the int sum, so very long books can
                    // wrap.
                    duration += s.getDuration();
                }
                // One second of gap is added for every preceding page, even one without a section.
                duration += 1000L;
            }
            // If the number was never found, start stays 0.
            if (found) {
                start = duration;
            }
        } else {
            int base = 0;
            // Single-file stories read their offsets from the first section's timing list.
            Audio s = resolveSection(null);
            if (s != null) {
                AudioItem timing = s.getTimings().getItem(number);
                if (timing != null) {
                    base += timing.getStart();
                }
                // Adds the same one-second gap per earlier page as the multi-file sum; page 3 with
                // a timing start of 8000 gives 10000.
                base += 1000 * (number - 1);
            }
            start = Math.max(0, base);
        }
        return start;
    }

    /**
     * Multi-file books sum every page's section duration; single-file stories take the first
     * section's file length. A non-zero total then gains one second per gap between pages, so
     * three pages of 2000, 3000 and 4000 ms give 9000 + 2000 = 11000. A total of zero stays zero.
     */
    private long computeTotalDuration() {
        long total = 0;
        if (!isSingleFileStory()) {
            for (Term p : getPages()) {
                Audio s = p.getSection();
                if (s != null) {
                    total += s.getDuration();
                }
            }
        } else {
            Audio s = resolveSection(null);
            if (s != null) {
                Device file = s.getFile();
                total = (long) file.getLength();
            }
        }

        if (total > 0) {
            total += 1000L * (getPages().size() - 1);
        }
        return total;
    }

    /**
     * Appends a new page without sorting, indexes it, links the section with the same number, and
     * restores any PageInfo saved by an earlier clear(). It does not check for an existing page,
     * so callers look up with findPage first.
     */
    private Term createPage(int number, int id) {
        Term p = new Term(id, number);
        pages.add(p);
        pageIndex.put(number, p);
        p.setSection(findSection(number));
        PageInfo pi = getPageInfo(number);
        if (pi != null) {
            p.setLabel(pi.getLabel());
            p.setText(pi.getText());
            p.setCaption(pi.getCaption());
            p.setAltCaption(pi.getAltCaption());
            p.setImageSettings(pi.getMotion());
        }
        return p;
    }

    /**
     * Sets the id only once: later id markers are ignored while bookId is non-empty. It keeps the
     * text before the first space and drops commas and periods, so "GEN, Genesis" becomes "GEN".
     */
    private void parseBookId(String value) {
        if (StringUtils.isEmpty(bookId)) {
            int i = value.indexOf(" ");
            bookId = (i > 0) ? value.substring(0, i) : value;
            bookId = bookId.replace(",", "").replace(".", "");
        }
    }

    /**
     * Expands pageRange into numbers in the order they appear, so "1 3-5" gives [1, 3, 4, 5].
     * Repeats are kept, a reversed range such as "5-3" adds nothing, and any non-digit text only
     * separates matches.
     */
    private List<Integer> parsePageNumbers() {
        List<Integer> numbers = new ArrayList<>();
        if (StringUtils.isNotEmpty(pageRange)) {
            Pattern p = Pattern.compile("(\\d+)(?:-(\\d+))?");
            Matcher m = p.matcher(pageRange);

            while (m.find()) {
                String num1 = m.group(1);
                String num2 = m.group(2);
                boolean isRange = StringUtils.isNotEmpty(num2);

                int start = StringUtils.parseInt(num1);

                if (isRange) {
                    int end = StringUtils.parseInt(num2);
                    for (int i = start; i <= end; i++) {
                        numbers.add(i);
                    }
                } else {
                    numbers.add(start);
                }
            }
        }
        return numbers;
    }

    public String getSubtitle() {
        return subtitle;
    }

    /**
     * Returns the cached total when one is stored. Zero counts as absent, so a book with no audio
     * recomputes on every call. The total is stored narrowed to int.
     */
    public long getTotalDuration() {
        long total = getSettingsStore().getInt("total-duration", 0);
        if (total == 0) {
            total = computeTotalDuration();
            getSettingsStore().putInt("total-duration", (int) total);
        }
        return total;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    /**
     * Adds a prefix and replaces spaces, so "Old Testament" gives "Book_Group_Old_Testament"; a
     * null or empty value gives an empty name.
     */
    public String makeGroupName(String value) {
        String name = "";
        if (StringUtils.isNotEmpty(value)) {
            name = ("Book_Group_" + value).replace(" ", "_");
        }
        return name;
    }

    /**
     * Created once with the book id current at the first call; a later setBookId does not reach an
     * exporter that already exists.
     */
    public BookExporter getExporter() {
        if (exporter == null) {
            exporter = new BookExporter(getBookId());
        }
        return exporter;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public String getBookId() {
        return bookId;
    }

    public boolean hasSummary() {
        return StringUtils.isNotEmpty(summary);
    }

    public void setPageOffset(int pageOffset) {
        this.pageOffset = pageOffset;
    }

    public PageType getBookType() {
        return bookType;
    }

    public boolean hasTags() {
        return (tags != null) && !tags.isEmpty();
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Positive numbers go through pageIndex; zero and negative numbers give the front matter. When
     * that lookup gives null, the page list is scanned and any match is cached in pageIndex.
     */
    public Term findPage(int number) {
        Term page = null;
        if (number > 0) {
            page = pageIndex.get(number);
        } else {
            page = frontMatter;
        }
        if ((page == null) && (pages != null)) {
            for (Term p : pages) {
                if (p.getNumber() == number) {
                    pageIndex.put(number, p);
                    page = p;
                    break;
                }
            }
        }
        return page;
    }

    public boolean hasAttachments() {
        return (attachments != null) && !attachments.isEmpty();
    }

    public void setLegacyName(String name) {
    }

    public PageInfo getPageInfo(int number) {
        return pageInfo.get(number);
    }

    /**
     * The front matter is checked only when no numbered page has audio, and only when it has
     * items.
     */
    public boolean hasPagesWithAudio() {
        boolean found = false;
        for (Term p : getPages()) {
            if (p.hasAudio()) {
                found = true;
                break;
            }
        }
        if (!found && hasFrontMatter()) {
            found = getFrontMatter().hasAudio();
        }
        return found;
    }

    public void setTitleKey(String titleKey) {
        this.titleKey = StringUtils.normalize(titleKey);
    }

    public int getSelectedCount() {
        return selectedCount;
    }

    public boolean hasExtras() {
        return (extras != null) && !extras.isEmpty();
    }

    public void setAuthorKey(String authorKey) {
        this.authorKey = StringUtils.normalize(authorKey);
    }

    public String getCreator() {
        return creator;
    }

    public boolean hasImageFolder() {
        return StringUtils.isNotEmpty(imageFolder);
    }

    public void setSearchEntries(ParsedEntryList entries) {
        searchEntries = entries;
    }

    /**
     * Creates the list on first use so callers never get null; hasPages, getFirstPage and
     * getLastPage read the field directly and do not create it.
     */
    public List<Term> getPages() {
        if (pages == null) {
            pages = new ArrayList<>();
        }
        return pages;
    }

    public boolean hasSectionFor(SourceType sourceType) {
        boolean found = false;
        if (sections != null) {
            for (Audio s : sections) {
                if (s.hasSourceType(sourceType)) {
                    found = true;
                    break;
                }
            }
        }
        return found;
    }

    public void setAltEntries(ParsedEntryList entries) {
        altEntries = entries;
    }

    public SourceFormat getSourceFormat() {
        return sourceFormat;
    }

    public boolean hasAnySectionFlag() {
        boolean found = false;
        if (sections != null) {
            for (Audio s : sections) {
                if (s.hasAnyFlag()) {
                    found = true;
                    break;
                }
            }
        }
        return found;
    }

    public void setLegacyMode(String mode) {
    }

    /**
     * Null until setExtraPages is called; this getter does not create a list.
     */
    public List<Term> getExtraPages() {
        return extraPages;
    }

    public boolean hasSubtitle() {
        return StringUtils.isNotEmpty(subtitle);
    }

    public void setStorageMode(ExportMode mode) {
        storageMode = mode;
    }

    public Preferences getEpubInfo() {
        if (epubInfo == null) {
            epubInfo = new Preferences();
        }
        return epubInfo;
    }

    public boolean hasPages() {
        return (pages != null) && !pages.isEmpty();
    }

    public void setCatalogSection(String catalogSection) {
        this.catalogSection = catalogSection;
    }

    public BookOptions getOptions() {
        if (options == null) {
            options = new BookOptions();
        }
        return options;
    }

    public boolean hasCreator() {
        return StringUtils.isNotEmpty(creator);
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getCaption() {
        return caption;
    }

    public boolean hasFooter() {
        return footer != null;
    }

    /**
     * Sorts ascending by page number. Collections.sort is stable, so pages with the same number
     * keep their relative order.
     */
    public void sortPages() {
        if (pages != null) {
            Collections.sort(pages, new PageNumberComparator());
        }
    }

    /**
     * isBloomPlayer books always use the main caption, even when the alt caption is requested.
     */
    public String pickCaption(boolean useAltCaption) {
        return (useAltCaption && !isBloomPlayer()) ? altCaption : caption;
    }

    public boolean hasGenre() {
        return StringUtils.isNotEmpty(genre);
    }

    public String getPageLabel(int number) {
        return buildPageLabel(number, false);
    }

    /**
     * Front matter that exists but has no items does not count here, although hasContent counts
     * it.
     */
    public boolean hasFrontMatter() {
        return (frontMatter != null) && !frontMatter.getItems().isEmpty();
    }

    /**
     * An empty caption gives an empty label whatever the number. Quiz books get the bare caption;
     * other books get a prefix built from StringUtils.padNumber(number, 3) placed before the
     * caption.
     */
    public String buildPageLabel(int number, boolean useAltCaption) {
        String label;
        String caption = pickCaption(useAltCaption);
        if (StringUtils.isNotEmpty(caption)) {
            if (!isQuiz()) {
                // Prefix the caption with the padded page number, its digits shifted and reversed
                String numberStr = StringUtils.padNumber(number, 3);
                StringBuilder builder = new StringBuilder();
                for (int i = 0; i < numberStr.length(); i++) {
                    char c = numberStr.charAt(i);
                    if (i % 2 == 0) {
                        c += 20;
                    } else {
                        c += 50;
                    }
                    builder.append(c);
                }
                // The reverse happens before the caption is appended, so only the number prefix is
                // reversed.
                builder.reverse();
                builder.append(caption);
                label = builder.toString();
            } else {
                label = caption;
            }
        } else {
            label = "";
        }
        return label;
    }

    /**
     * Searches the visible list, so a page removed by the audio filter is not found even though it
     * exists.
     */
    public boolean hasVisiblePage(int number) {
        boolean found = false;
        List<Term> pages = getVisiblePages();
        if (pages != null) {
            for (Term p : pages) {
                if (p.getNumber() == number) {
                    found = true;
                    break;
                }
            }
        }
        return found;
    }

    /**
     * getSections creates the list, so this returns null instead of failing when there are no
     * sections.
     */
    public Audio getFirstSection() {
        List<Audio> sections = getSections();
        return !sections.isEmpty() ? sections.get(0) : null;
    }

    public Term getFirstPage() {
        Term page = null;
        if (pages != null) {
            page = !pages.isEmpty() ? pages.get(0) : null;
        }
        return page;
    }

    /**
     * Reads the pages field directly, so the page list must already exist.
     */
    public boolean hasAnyPageFlagged() {
        boolean found = false;
        for (Term t : pages) {
            if (t.isFlagged()) {
                found = true;
                break;
            }
        }
        return found;
    }

    public int getFirstPageNumber() {
        Term page = getFirstPage();
        return (page != null) ? page.getNumber() : 0;
    }

    public boolean hasExporter() {
        return exporter != null;
    }

    /**
     * Front matter with items comes first; otherwise this returns the first numbered page, or
     * null.
     */
    public Term getStartPage() {
        return hasFrontMatter() ? getFrontMatter() : getFirstPage();
    }

    /**
     * A book of introduction or front matter, not of text.
     */
    public boolean isIntroductionBook() {
        return bookId.equals("INT") || bookId.equals("FRT");
    }

    public boolean isAudioOnly() {
        return bookType == PageType.AUDIO_ONLY;
    }

    public Term getFirstVisiblePage() {
        Term page = null;
        List<Term> pages = getVisiblePages();
        if (pages != null) {
            page = !pages.isEmpty() ? pages.get(0) : null;
        }
        return page;
    }

    public boolean isBookIdValid() {
        return BookCatalog.isCanonical(getBookId());
    }

    /**
     * Created lazily on first read; hasFooter stays false until then.
     */
    public Translation getFooter() {
        if (footer == null) {
            createFooter();
        }
        return footer;
    }

    public String getGenre() {
        return genre;
    }

    public boolean isHtmlProcessed() {
        return htmlProcessed;
    }

    public LineList getHeaderBlocks() {
        if (headerBlocks == null) {
            headerBlocks = new LineList();
        }
        return headerBlocks;
    }

    public Chapter getIllustrationGroup() {
        if (illustrationGroup == null) {
            illustrationGroup = new Chapter("illustration");
        }
        return illustrationGroup;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    /**
     * Delegates to getOrCreateSection with an empty name, so it creates a missing section and
     * resets the file alias to empty on every call.
     */
    public Audio getSection(int number) {
        return getOrCreateSection(number, "");
    }

    public int getPageOffset() {
        return pageOffset;
    }

    public boolean isGlossary() {
        return bookType == PageType.GLOSSARY;
    }

    /**
     * Returns the section with this number, or inserts a new one before the first section with a
     * larger number, or appends it. With sections 1 and 3, number 2 is inserted at index 1. The
     * scan relies on the list already being in number order. The alias is overwritten on every
     * call, and the page with the same number is linked to the section; number 0 links the front
     * matter.
     */
    public Audio getOrCreateSection(int number, String name) {
        List<Audio> sections = getSections();
        Audio section = null;
        int index = 0;
        for (Audio s : sections) {
            if (s.getNumber() == number) {
                section = s;
                break;
            } else if (s.getNumber() > number) {
                section = new Audio();
                sections.add(index, section);
                break;
            }
            index++;
        }
        if (section == null) {
            section = new Audio();
            sections.add(section);
        }
        section.setNumber(number);
        section.getFile().setAlias(name);
        Term page = findPage(number);
        if (page != null) {
            page.setSection(section);
        }
        return section;
    }

    /**
     * Position comes from list order, not page number. The last page gives null, and a page not in
     * the list (index -1) gives the first page.
     */
    public Term getNextPage(Term page) {
        Term nextPage = null;
        if (page != null) {
            int index = pages.indexOf(page);
            if (index < (pages.size() - 1)) {
                nextPage = pages.get(index + 1);
            }
        }
        return nextPage;
    }

    /**
     * Empties the content for a reload but keeps sections and pageInfo. applyPageInfo must run
     * before pages.clear() so that page text and captions survive in pageInfo. The front matter is
     * dropped, and getFrontMatter recreates it on next use.
     */
    public void clear() {
        if (headerBlocks != null) {
            headerBlocks.clear();
        }
        if (majorTitleBlocks != null) {
            majorTitleBlocks.clear();
        }
        if (frontMatter != null) {
            frontMatter.clear();
            frontMatter = null;
        }
        if (pages != null) {
            applyPageInfo();
            pages.clear();
        }
        if (attachments != null) {
            attachments.clearSourceUrls();
        }
        pageIndex.clear();
        // Drops the cached page start times and total duration, because they were computed from
        // the pages just cleared.
        settingsStore.clear();
        clearVisiblePages();
        clearSearchEntries();
        if (quiz != null) {
            quiz.clear();
        }
    }

    public Term getOrCreatePage(int number) {
        Term page = findPage(number);
        if (page == null) {
            page = createPage(number, getPages().size());
        }
        return page;
    }

    /**
     * A value that parses to 0 maps to page 1.
     */
    public Term getOrCreatePageByNumber(String value) {
        int number = StringUtils.parseInt(value);
        number = (number == 0) ? 1 : number;
        return getOrCreatePage(number);
    }

    public void clearVisiblePages() {
        visiblePages = null;
    }

    public PageInfo getOrCreatePageInfo(int number) {
        PageInfo info = getPageInfo(number);
        if (info == null) {
            info = new PageInfo(number);
            pageInfo.put(number, info);
        }
        return info;
    }

    public boolean isBloomPlayer() {
        return getBookType() == PageType.BLOOM_PLAYER;
    }

    public void clearSearchEntries() {
        if (searchEntries != null) {
            searchEntries.clear();
        }
        if (altEntries != null) {
            altEntries.clear();
        }
    }

    /**
     * The front matter adds one to the count only when it has items.
     */
    public int getPageCount() {
        int count = (pages != null) ? pages.size() : 0;
        if (hasFrontMatter()) {
            count++;
        }
        return count;
    }

    /**
     * Keeps only the pages whose numbers are in pageRange, then creates pages for selected numbers
     * that are missing; an empty range removes every page. pageIndex and the visible list are
     * reset because they may still refer to removed pages.
     */
    public void applyPageSelection() {
        List<Integer> selected = parsePageNumbers();
        if (pages != null) {
            List<Term> removedPages = new ArrayList<>();
            for (Term p : pages) {
                if (!selected.contains(p.getNumber())) {
                    removedPages.add(p);
                }
            }
            pages.removeAll(removedPages);
        }
        clearVisiblePages();
        pageIndex.clear();
        // Existing pages are found by scanning and re-indexed; missing ones are appended, so the
        // list is not re-sorted here.
        for (int number : selected) {
            getOrCreatePage(number);
        }
    }

    /**
     * Walks page numbers 1 to the page count and keeps the last one whose start time is at or
     * before time. With starts of 0, 6000 and 11000, a time of 7000 gives page 2. It assumes pages
     * are numbered from 1 with no gaps, and it returns 0 when there are no pages.
     */
    public int getPageForTime(long time) {
        int pageNumber = 0;
        int size = getPages().size();
        for (int i = 1; i <= size; i++) {
            long t = getPageStartTime(i);
            if (time >= t) {
                pageNumber = i;
            }
        }
        return pageNumber;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void refreshPages() {
        if (pages != null) {
            for (Term p : pages) {
                p.refresh();
            }
        }
        if (frontMatter != null) {
            frontMatter.refresh();
        }
    }

    /**
     * The first page and a page not in the list both give null.
     */
    public Term getPreviousPage(Term p) {
        Term prevPage = null;
        int index = pages.indexOf(p);
        if (index > 0) {
            prevPage = pages.get(index - 1);
        }
        return prevPage;
    }

    /**
     * Counts the parsed numbers including repeats, so "1 3-5" sets the count to 4.
     */
    public void setPageRange(String pageRange) {
        this.pageRange = pageRange;
        setSelectedCount(parsePageNumbers().size());
    }

    public String getSummary() {
        return summary;
    }

    public BookDataCache getQuiz() {
        if (quiz == null) {
            quiz = new BookDataCache();
        }
        return quiz;
    }

    public void setImageFolder(String imageFolder) {
        this.imageFolder = imageFolder;
    }

    public List<String> getTags() {
        if (tags == null) {
            tags = new ArrayList<>();
        }
        return tags;
    }

    public PreferenceMap getSettingsStore() {
        return settingsStore;
    }

    public void setHtmlProcessed(boolean htmlProcessed) {
        this.htmlProcessed = htmlProcessed;
    }

    public AttachmentList getAttachments() {
        if (attachments == null) {
            attachments = new AttachmentList();
        }
        return attachments;
    }

    public String getTitleKey() {
        return titleKey;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public ExtraDataMap getExtras() {
        if (extras == null) {
            extras = new ExtraDataMap();
        }
        return extras;
    }

    public String getAuthorKey() {
        return authorKey;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public int countFlaggedSections() {
        int count = 0;
        if (sections != null) {
            for (Audio s : sections) {
                if (s.isFlagged()) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Adds one entry for each item marked s, s1 or zs whose value is non-empty. Each entry records
     * the page number, the page's text, and the value with \zbr breaks turned into spaces. With
     * includeAll false, only the first such marker on each page is examined, even when its value
     * is empty.
     */
    public ParsedEntryList collectSearchEntries(boolean includeAll) {
        ParsedEntryList entries = new ParsedEntryList();
        String type;
        String value;
        if (pages != null) {
            for (Term p : pages) {
                for (Verse item : p.getItems()) {
                    type = item.getMarker();
                    if (type.equals("s") || type.equals("s1") || type.equals("zs")) {
                        value = item.getValue();
                        if (StringUtils.isNotEmpty(value)) {
                            SearchEntry entry = new SearchEntry();
                            entry.setPage(p.getNumber());
                            entry.setText(p.getText());
                            entry.setContext(value.replace(" \\zbr", " ").replace("\\zbr", " "));
                            entries.add(entry);
                        }
                        if (!includeAll) {
                            break;
                        }
                    }
                }
            }
        }
        return entries;
    }

    public Audio findSection(int number) {
        Audio section = null;
        if (sections != null) {
            for (Audio s : sections) {
                if (s.getNumber() == number) {
                    section = s;
                    break;
                }
            }
        }
        return section;
    }

    /**
     * Rebuilt whenever the stored list is null or empty, so a book with no matching items collects
     * again on every call. The lazy build always uses includeAll false.
     */
    public ParsedEntryList getSearchEntries() {
        if (!hasSearchEntries()) {
            searchEntries = collectSearchEntries(false);
        }
        return searchEntries;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    /**
     * A page without audio yields no section, except in a single-file story, which falls back to
     * the first section.
     */
    public Audio getSectionFor(Term page) {
        Audio section = ((page != null) && page.hasAudio()) ? page.getSection() : null;
        if ((section == null) && isSingleFileStory()) {
            section = getFirstSection();
        }
        return section;
    }

    public ParsedEntryList getAltEntries() {
        return altEntries;
    }

    public void setBookType(PageType bookType) {
        this.bookType = bookType;
    }

    /**
     * Single-file stories ignore the page and always use the first section.
     */
    public Audio resolveSection(Term page) {
        Audio section;
        if (isSingleFileStory()) {
            section = getFirstSection();
        } else {
            section = getSectionFor(page);
        }
        return section;
    }

    public ExportMode getStorageMode() {
        return storageMode;
    }

    public void setSelectedCount(int selectedCount) {
        this.selectedCount = selectedCount;
    }

    public List<Audio> getSections() {
        if (sections == null) {
            sections = new ArrayList<>();
        }
        return sections;
    }

    public PropertyBag getPropertyBag() {
        return propertyBag;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public String getCatalogSection() {
        return catalogSection;
    }

    public void setPageSelection(String pageSelection) {
        this.pageSelection = pageSelection;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public void setSubgroup(String subgroup) {
        this.subgroup = subgroup;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getImageFolder() {
        return imageFolder;
    }

    public String getSubject() {
        return subject;
    }

    public void setSourceFormat(SourceFormat sourceFormat) {
        this.sourceFormat = sourceFormat;
    }

    /**
     * Cached under "page-N". A computed start of 0, as for the first page, cannot be told apart
     * from a missing entry, so it is recomputed on every call.
     */
    public int getPageStartTime(int number) {
        String settingName = "page-" + number;
        int start = getSettingsStore().getInt(settingName, 0);
        if (start == 0) {
            start = computePageStart(number);
            getSettingsStore().putInt(settingName, start);
        }
        return start;
    }

    public LineList getMajorTitleBlocks() {
        if (majorTitleBlocks == null) {
            majorTitleBlocks = new LineList();
        }
        return majorTitleBlocks;
    }

    public void setExtraPages(List<Term> extraPages) {
        this.extraPages = extraPages;
    }

    public void processFiles() {
        processSources(null);
    }

    /**
     * Reads only enabled attachments that have a source URL. In an HTML-format book, HTML text
     * goes to an HtmlProcessor that is given this book; any other text becomes the text of the
     * page the entry names.
     */
    public void processSources(MediaSource source) {
        for (SourceEntry se : getAttachments()) {
            if (se.isEnabled()) {
                String text = se.getSourceUrl();
                if (text != null) {
                    if ((sourceFormat == SourceFormat.HTML) && HtmlProcessor.isHtml(text)) {
                        HtmlProcessor processor = new HtmlProcessor(this);
                        processor.process(text, source);
                        htmlProcessed = true;
                    } else {
                        Term page = getOrCreatePageByNumber(se.getPageNumber());
                        page.setText(text);
                    }
                }
            }
        }
        // A page is created for every PageInfo record. HashMap order is arbitrary, which is why
        // sortPages follows.
        for (PageInfo pi : pageInfo.values()) {
            getOrCreatePage(pi.getPage());
        }
        sortPages();
    }

    /**
     * Replaces any existing footer.
     */
    public void createFooter() {
        footer = new Translation();
    }

    public int getVisiblePageCount() {
        List<Term> pages = getVisiblePages();
        return (pages != null) ? pages.size() : 0;
    }

    public boolean isSongBook() {
        return bookType == PageType.SONG_BOOK;
    }

    /**
     * With a page selection, the cache is the pages list itself, not a copy, so later changes to
     * pages show through. Otherwise audio-only books keep pages with audio, and other books keep
     * non-audio pages, or all pages for isBloomPlayer and quiz books. Returns null while pages is
     * null.
     */
    public List<Term> getVisiblePages() {
        if ((visiblePages == null) && (pages != null)) {
            if (StringUtils.isNotEmpty(pageSelection)) {
                visiblePages = pages;
            } else {
                visiblePages = new ArrayList<>();
                for (Term page : pages) {
                    boolean include = isAudioOnly() ? page.hasAudio() : ((!page.isAudio() || isBloomPlayer()) || isQuiz());
                    if (include) {
                        visiblePages.add(page);
                    }
                }
            }
        }
        return visiblePages;
    }

    public boolean isPictureStory() {
        return bookType == PageType.PICTURE_STORY;
    }

    /**
     * Both conditions are needed: the book must be a picture story stored in SINGLE_FILE mode.
     */
    public boolean isSingleFileStory() {
        return isPictureStory() && (getStorageMode() == ExportMode.SINGLE_FILE);
    }

    public boolean isQuiz() {
        return bookType == PageType.QUIZ;
    }

    /**
     * Routes one parsed item by its content kind and returns it, or returns null when type and
     * value are both empty. An id item sets the book id and is stored nowhere. Comment items, and
     * kinds other than introduction, book header and major title, are also returned without being
     * stored. Major titles go to the given page, else to front matter that already has items, else
     * to the major-title blocks.
     */
    public Verse addContentItem(Term page, String type, EnumSet<ContentKind> contentKind, String value) {
        Verse item = null;
        if (!type.equals("") || !value.equals("")) {
            item = new Verse(type, "", value);
            if (type.equals("id")) {
                parseBookId(value);
            } else if (!contentKind.contains(ContentKind.COMMENT)) {
                if (contentKind.contains(ContentKind.INTRODUCTION)) {
                    // Even when a page is passed, items that arrive before any page exists go to
                    // the front matter.
                    if (!hasPages() || (page == null)) {
                        page = getFrontMatter();
                    }
                    page.addItem(item);
                } else if (contentKind.contains(ContentKind.BOOK_HEADER)) {
                    LineList list = getHeaderBlocks();
                    list.add(item);
                } else if (contentKind.contains(ContentKind.MAJOR_TITLE)) {
                    if (hasPages() && (page != null)) {
                        page.addItem(item);
                    } else if (hasFrontMatter()) {
                        page = getFrontMatter();
                        page.addItem(item);
                    } else {
                        LineList list = getMajorTitleBlocks();
                        list.add(item);
                    }
                }
            }
        }
        return item;
    }

    public ResourceList getResources() {
        if (resources == null) {
            resources = new ResourceList();
        }
        return resources;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Front matter counts once it exists, even with no items.
     */
    public boolean hasContent() {
        return hasPages() || (frontMatter != null);
    }

    // Creates the pages listed in the page selection, e.g. "1 3-5 8"
    public void createSelectedPages() {
        // Parts are split on single spaces, and each page is appended as found without sorting.
        if (StringUtils.isNotEmpty(pageSelection)) {
            for (String part : StringUtils.split(pageSelection, ' ')) {
                if (part.contains("-")) {
                    int start = StringUtils.parseRangeStart(part);
                    int end = StringUtils.parseRangeEnd(part);
                    for (int number = start; number <= end; number++) {
                        getOrCreatePage(number);
                    }
                } else {
                    getOrCreatePage(StringUtils.parseRangeStart(part));
                }
            }
        }
    }

    public Term getLastPage() {
        Term page = null;
        if (hasPages()) {
            page = pages.get(pages.size() - 1);
        }
        return page;
    }

    /**
     * Links the section numbered 0 if one exists now; a section 0 created later is linked through
     * findPage(0), which returns this page.
     */
    public FrontMatterPage getFrontMatter() {
        if (frontMatter == null) {
            frontMatter = new FrontMatterPage();
            Audio section = findSection(0);
            frontMatter.setSection(section);
        }
        return frontMatter;
    }

    /**
     * Orders pages by ascending number; equal numbers compare as 0.
     */
    public static class PageNumberComparator implements Comparator<Term> {

        @Override
        public int compare(Term p1, Term p2) {
            if (p1.getNumber() > p2.getNumber()) {
                return +1;
            }
            if (p1.getNumber() < p2.getNumber()) {
                return -1;
            } else {
                return 0;
            }
        }
    }

    /**
     * The picture shown above the pages that have none of their own, as the app definition gives
     * it in the book's options.
     */
    public String getImage() {
        return getOptions().getString("image");
    }

    public boolean hasImage() {
        return getOptions().hasValue("image");
    }

    /**
     * A picture story's pictures stand further below the bar.
     */
    public boolean hasLargeTopMargin() {
        return isPictureStory();
    }

    /**
     * A book its audio leads through: a picture story or an audio-only book.
     */
    public static boolean isMediaBook(Book b) {
        return (b != null) && (b.isPictureStory() || b.isAudioOnly());
    }

    /**
     * The usual abbreviation of the book's name, such as "Gen"; empty for a book outside the
     * catalog.
     */
    public String getAbbreviation() {
        return BookCatalog.getAbbreviation(getBookId());
    }

    public boolean hasAbbreviation() {
        return StringUtils.hasText(getAbbreviation());
    }

    /**
     * True when one audio file holds the pages of the book: a single-file story, or a book whose
     * only section with a file of its own is followed by sections that go on in that file.
     */
    public boolean hasSingleAudioFile() {
        // Counts sections that have a source of their own. Sections [source, none, none] give 1
        // file across 3 sections, so the result is true. A lone section with a source gives false
        // unless the book is a single-file story.
        int files = 0;
        for (Audio s : getSections()) {
            if (s.hasSource()) {
                files++;
            }
        }
        return isSingleFileStory() || ((files == 1) && (getSections().size() > 1));
    }

    /**
     * The book's content is not read yet.
     */
    public boolean needsLoading() {
        return !hasContent();
    }

    /**
     * The book is shown without the bars, as its options set it.
     */
    public boolean isFullScreen() {
        return getOptions().isEnabled("full-screen");
    }

    /**
     * A book with a single chapter shows no chapter number, as its options set it.
     */
    public boolean hideSingleChapterNumber() {
        return getOptions().isEnabled("hide-single-chapter-number");
    }

    /**
     * A book of type "contents": its pages belong to the contents, so the home button goes up to
     * the contents screen from it.
     */
    public static boolean isContentsBook(Book b) {
        return (b != null) && (b.getBookType() == PageType.CONTENTS);
    }
}
