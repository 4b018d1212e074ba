package app.bible;

import app.caption.BookOptions;
import app.caption.ReplacerList;
import app.caption.ResourceList;
import app.caption.Translation;
import app.caption.WritingDirection;
import app.lang.LanguageConfig;
import app.settings.DefaultSettings;
import app.settings.PropertyBag;
import app.util.StringUtils;
import java.util.ArrayList;
import java.util.List;

public class Bible {

	private String name;

	private final PageList pages;

	private int count;

	private final Bookmarks bookmarks;

	private final Translation remarks;

	private final Translation intros;

	private final Translation labels;

	private final PageGroups groups;

	private Outline outline;

	private LanguageConfig note;

	private ReplacerList highlights;

	private final ResourceList crossRefs;

	private final PropertyBag scope;

	private final Preferences preferences;
	
	private final BookOptions tables;
	
	private final History history;

	public Bible(String name) {
		this.name = name;
		this.pages = new PageList();
		this.groups = new PageGroups();
		this.intros = new Translation();
		this.remarks = new Translation();
		this.labels = new Translation();
		this.bookmarks = new Bookmarks();
		this.tables = new BookOptions();
		DefaultSettings.applyReferenceDefaults(tables);
		this.preferences = new Preferences();
		this.history = new History();
		this.crossRefs = new ResourceList();
		this.scope = new PropertyBag();
		this.count = 0;
	}
	
	private void onChange() {
	}

	/**
	 * Only "GLO" gets the glossary type. The genre is set to the testament and the language to the
	 * catalog section, so both are empty for non-canonical codes.
	 */
	private Book createPage(String bookCode) {
		Book newPage = new Book();
		newPage.setBookId(bookCode);
		if (bookCode.equals("GLO")) {
			newPage.setBookType(PageType.GLOSSARY);
		}
		newPage.setGenre(BookCatalog.getTestament(bookCode));
		newPage.setLanguage(BookCatalog.getSection(bookCode));
		return newPage;
	}
	
	public Bookmarks getBookmarks() {
		return bookmarks;
	}
	
	public Book getGlossary() {
		return pages.findByType(PageType.GLOSSARY);
	}
	
	public String getName() {
		return StringUtils.hasText(this.name) ? this.name : "";
	}

	public ResourceList getCrossRefs() {
		return this.crossRefs;
	}

	public Translation getIntros() {
		return intros;
	}

	/**
	 * When the page is absent, indexOf returns -1, so this returns the first page rather than
	 * null. The last page returns null.
	 */
	public Book nextPage(Book page) {
		int index = pages.indexOf(page);
		if (index < pages.size() - 1) {
			return pages.get(index + 1);
		}
		return null;
	}

	public PageGroup findGroup(String name) {
		return groups.findByName(name);
	}

	/**
	 * The group of the tab books of the book with the id, created with its first tab.
	 */
	public PageGroup getOrCreateGroup(String name) {
		PageGroup group = groups.findByName(name);
		if (group == null) {
			group = new PageGroup(name);
			groups.add(group);
		}
		return group;
	}

	/**
	 * The tab books of the book, in the order the app definition gives them; none for a book
	 * without tabs.
	 */
	public ArrayList<Book> getRelatedBooks(Book book) {
		ArrayList<Book> related = new ArrayList<>();
		PageGroup group = (book != null) ? groups.findByName(book.getBookId()) : null;
		if (group != null) {
			related.addAll(group);
		}
		return related;
	}

	public int getCount() {
		return count;
	}

	/**
	 * Sums the selected count and page offset of every page before the target, skipping negative
	 * values. For example, counts 3 and 2 with offsets 0 before the target give 5. A target not in
	 * the list sums all pages.
	 */
	public int offsetOf(Book target) {
		int result = 0;
		if (target != null) {
			for (Book page : pages) {
				if (page == target) {
					break;
				}
				if (page.getSelectedCount() >= 0) {
					result += page.getSelectedCount();
				}
				if (page.getPageOffset() >= 0) {
					result += page.getPageOffset();
				}
			}
		}
		return result;
	}

	public Book previousPage(Book page) {
		int index = pages.indexOf(page);
		if (index > 0) {
			return pages.get(index - 1);
		}
		return null;
	}

	public PropertyBag getScope() {
		return this.scope;
	}

	/**
	 * Falls back to the bible-wide scope when the book is null or its own property bag is empty.
	 */
	public PropertyBag scopeOf(Book compendium) {
		return compendium == null || compendium.getPropertyBag().isEmpty() ? this.scope : compendium.getPropertyBag();
	}

	/**
	 * Gathers distinct language values in page order. Despite the name, these are the catalog
	 * section names set in createPage.
	 */
	public List<String> collectBookCodes() {
		List<String> values = new ArrayList<>();
		for (Book page : pages) {
			String code = page.getLanguage();
			if (StringUtils.hasText(code) && !values.contains(code)) {
				values.add(code);
			}
		}
		return values;
	}

	/**
	 * Created lazily on first access, so this never returns null.
	 */
	public LanguageConfig getNote() {
		if (note == null) {
			note = new LanguageConfig("");
		}
		return note;
	}

	public boolean hasPage(String pageName) {
		return pages.findById(pageName) != null;
	}

	public boolean containsPage(Book compendium) {
		return pages.contains(compendium) || groups.containsBook(compendium);
	}

	public boolean hasPages() {
		return pages.size() > 0;
	}

	public boolean hasOutline() {
		return outline != null;
	}

	public boolean hasLabels() {
		return labels.hasNonEmptyText();
	}

	public boolean hasGlossary() {
		return getGlossary() != null;
	}

	public boolean hasName() {
		return StringUtils.hasText(name);
	}

	/**
	 * Non-positive amounts are ignored, so the count never decreases.
	 */
	public void addCount(int amount) {
		if (amount > 0) {
			this.count += amount;
		}
	}

	public boolean isScopeActive() {
		return getScope().isActive();
	}

	public boolean hasScopeFor(Book compendium) {
		return scopeOf(compendium).isActive();
	}

	public void addRemark(String remark) {
		remarks.putEntry(Translation.DEFAULT_KEY, remark);
	}

	public void onRemarkChanged(String remark) {
	}

	public Book addPage(String bookCode) {
		Book newPage = createPage(bookCode);
		pages.add(newPage);
		onChange();
		return newPage;
	}

	public void setOutline(Outline value) {
		this.outline = value;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String lookUpIn(Book compendium, String key) {
		return scopeOf(compendium).get(key);
	}

	public Translation getRemarks() {
		return remarks;
	}

	public Book findPage(String pageName) {
		return pages.findById(pageName);
	}

	/**
	 * Inverse of offsetOf. The sequence starts at -1, so index 0 maps to the first page with a
	 * total of at least 1. For example, totals 3 and 2 map indices 0 to 2 to page one and 3 to 4
	 * to page two. An index past the end returns null.
	 */
	public Book pageAt(int index) {
		int sequence = -1;
		for (Book page : pages) {
			if (page.getSelectedCount() >= 0) {
				sequence += page.getSelectedCount();
			}
			if (page.getPageOffset() >= 0) {
				sequence += page.getPageOffset();
			}
			if (index <= sequence) {
				return page;
			}
		}
		return null;
	}

	/**
	 * A title or summary match stops at once. A tag match keeps scanning, so a later tag match
	 * overrides the earlier one. A null name throws.
	 */
	public String findCodeByName(String name) {
		String result = null;
		for (Book page : getPages()) {
			if (name.equalsIgnoreCase(page.getTitle()) || name.equalsIgnoreCase(page.getSummary())
					|| name.equalsIgnoreCase(page.getSummary() + ".")) {
				result = page.getBookId();
				break;
			} else if (page.hasTags()) {
				for (String keyword : page.getTags()) {
					if (name.equalsIgnoreCase(keyword)) {
						result = page.getBookId();
					}
				}
			}
		}
		return result;
	}

	/**
	 * The comparison is case-insensitive by lowercasing. A page can appear several times when more
	 * than one tag matches.
	 */
	public List<String> searchCodes(String input) {
		List<String> codes = new ArrayList<>();
		input = input.toLowerCase();
		for (Book page : getPages()) {
			if (page.getTitle().toLowerCase().contains(input)) {
				codes.add(page.getBookId());
			} else if (page.getSummary().toLowerCase().contains(input)) {
				codes.add(page.getBookId());
			} else if (page.hasTags()) {
				// one entry per matching tag
				for (String word : page.getTags()) {
					if (word.toLowerCase().contains(input)) {
						codes.add(page.getBookId());
					}
				}
			}
		}
		return codes;
	}

	public int indexOfName(String name) {
		return indexOfPage(pages.findById(name));
	}

	/**
	 * Read-only books are located through their group's master page. Otherwise the method returns
	 * -1 for null or absent books.
	 */
	public int indexOfPage(Book compendium) {
		int result = -1;
		if (compendium != null) {
			if (compendium.isReadOnly()) {
				Book targetPage = resolvePage(compendium);
				if (targetPage != null) {
					result = pages.indexOf(targetPage);
				}
			} else {
				result = pages.indexOf(compendium);
			}
		}
		return result;
	}

	/**
	 * Matches are case-sensitive. Title, summary and each tag are checked separately, so one page
	 * can add several values.
	 */
	public List<String> suffixMatches(String word) {
		List<String> values = new ArrayList<>();
		for (Book page : getPages()) {
			if (page.getTitle().endsWith(word)) {
				values.add(page.getTitle());
			}
			if (page.getSummary().endsWith(word)) {
				values.add(page.getSummary());
			}
			if (page.hasTags()) {
				for (String keyword : page.getTags())
					if (keyword.endsWith(word)) {
						values.add(keyword);
					}
			}
		}
		StringUtils.sort(values);
		return values;
	}

	/**
	 * Counts each page at most once and ignores tags, unlike suffixMatches.
	 */
	public int countSuffixMatches(String word) {
		int count = 0;
		for (Book page : getPages()) {
			if (page.getTitle().endsWith(word)) {
				count++;
			} else if (page.getSummary().endsWith(word)) {
				count++;
			}
		}
		return count;
	}

	public PageGroup groupFor(Book compendium) {
		return compendium != null ? groups.findByName(compendium.getBookId()) : null;
	}

	public PageList getPages() {
		return this.pages;
	}

	public Outline getOutline() {
		return this.outline;
	}

	public ReplacerList getHighlights() {
		if (highlights == null) {
			highlights = new ReplacerList();
		}
		return highlights;
	}

	/**
	 * Returns null when the book belongs to no group or the group's key names no page.
	 */
	public Book resolvePage(Book compendium) {
		Book result = null;
		PageGroup group = groups.forBook(compendium);
		if (group != null) {
			result = findPage(group.getKey());
		}
		return result;
	}

	/**
	 * Maps a term in a grouped book to the same-numbered term, or the front matter, of the group's
	 * master page. Both loops stop at the first hit.
	 */
	public Term resolveTerm(Term term) {
		Term result = null;
		for (PageGroup group : groups) {
			for (Book page : group) {
				if (page.getPages().contains(term)) {
					Book master = findPage(group.getKey());
					if (master != null) {
						result = master.findPage(term.getNumber());
						break;
					}
				} else if (page.getFrontMatter() == term) {
					Book master = findPage(group.getKey());
					if (master != null) {
						result = master.getFrontMatter();
						break;
					}
				}
			}
			if (result != null) {
				break;
			}
		}
		return result;
	}

	public Translation getLabels() {
		return labels;
	}

	public Preferences getPreferences() {
		return preferences;
	}

	public BookOptions getTables() {
		return tables;
	}

	/**
	 * Prefers any remark text and falls back to intro text when that is blank.
	 */
	public String getTitle() {
		String result = getRemarks().getAnyText();
		if (StringUtils.isBlank(result)) {
			result = getIntros().getAnyText();
		}
		return result;
	}
	
	/**
	 * Returns the first page containing scripture.
	 */
	public Book findFirstScripturePage() {
		// Returns null when no page has an OT, NT or DC code.
		Book result = null;
		for (Book page : this.getPages()) {
			if (BookCatalog.isCanonical(page.getBookId())) {
				result = page;
				break;
			}
		}
		return result;
	}	
	
	/**
	 * The ids of the books, in the order their files are numbered.
	 */
	public List<String> getFileIndex() {
		List<String> ids = new ArrayList<>();
		for (Book page : pages) {
			ids.add(page.getBookId());
		}
		return ids;
	}

	public boolean hasFileIndex() {
		return hasPages();
	}

	public Book getFirstPage() {
		return !pages.isEmpty() ? pages.get(0) : null;
	}

	public History getHistory() {
		return history;
	}

	public boolean isRightToLeft() {
		return getScope().getDirection() == WritingDirection.RIGHT_TO_LEFT;
	}

	/**
	 * The first book of the New Testament in the collection, or null when it has none.
	 */
	public Book getFirstNewTestamentBook() {
		for (Book page : this.getPages()) {
			if (BookCatalog.isNewTestament(page.getBookId())) {
				return page;
			}
		}
		return null;
	}

	/**
	 * The chapter number written in the numerals of the book (or of the collection).
	 */
	public String formatChapterNumber(Book compendium, String number) {
		return scopeOf(compendium).getNumeralSystem().convert(number);
	}
}
