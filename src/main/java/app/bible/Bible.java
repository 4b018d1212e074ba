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

	private final PageList books;

	private int count;

	private final Bookmarks glossaryEntries;

	private final Translation remarks;

	private final Translation intros;

	private final Translation abbreviations;

	private final PageGroups groups;

	private Outline outline;

	private LanguageConfig writingSystem;

	private ReplacerList changes;

	private final ResourceList resources;

	private final PropertyBag scope;

	private final Preferences epubInfo;
	
	private final BookOptions options;
	
	private final History history;

	public Bible(String name) {
		this.name = name;
		this.books = new PageList();
		this.groups = new PageGroups();
		this.intros = new Translation();
		this.remarks = new Translation();
		this.abbreviations = new Translation();
		this.glossaryEntries = new Bookmarks();
		this.options = new BookOptions();
		DefaultSettings.applyReferenceDefaults(options);
		this.epubInfo = new Preferences();
		this.history = new History();
		this.resources = new ResourceList();
		this.scope = new PropertyBag();
		this.count = 0;
	}
	
	private void onChange() {
	}

	/**
	 * Only "GLO" gets the glossary type. The genre is set to the testament and the catalog section
	 * from the catalog, so both are empty for non-canonical codes.
	 */
	private Book createBook(String bookCode) {
		Book newBook = new Book();
		newBook.setBookId(bookCode);
		if (bookCode.equals("GLO")) {
			newBook.setBookType(PageType.GLOSSARY);
		}
		newBook.setGenre(BookCatalog.getTestament(bookCode));
		newBook.setCatalogSection(BookCatalog.getSection(bookCode));
		return newBook;
	}
	
	public Bookmarks getGlossaryEntries() {
		return glossaryEntries;
	}
	
	public Book getGlossary() {
		return books.findByType(PageType.GLOSSARY);
	}
	
	public String getName() {
		return StringUtils.hasText(this.name) ? this.name : "";
	}

	public ResourceList getResources() {
		return this.resources;
	}

	public Translation getIntros() {
		return intros;
	}

	/**
	 * When the book is absent, indexOf returns -1, so this returns the first book rather than
	 * null. The last book returns null.
	 */
	public Book nextBook(Book book) {
		int index = books.indexOf(book);
		if (index < books.size() - 1) {
			return books.get(index + 1);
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
	 * Sums the selected count and page offset of every book before the target, skipping negative
	 * values. For example, counts 3 and 2 with offsets 0 before the target give 5. A target not in
	 * the list sums all books.
	 */
	public int offsetOf(Book target) {
		int result = 0;
		if (target != null) {
			for (Book book : books) {
				if (book == target) {
					break;
				}
				if (book.getSelectedCount() >= 0) {
					result += book.getSelectedCount();
				}
				if (book.getPageOffset() >= 0) {
					result += book.getPageOffset();
				}
			}
		}
		return result;
	}

	public Book previousBook(Book book) {
		int index = books.indexOf(book);
		if (index > 0) {
			return books.get(index - 1);
		}
		return null;
	}

	public PropertyBag getScope() {
		return this.scope;
	}

	/**
	 * Falls back to the bible-wide scope when the book is null or its own property bag is empty.
	 */
	public PropertyBag scopeOf(Book book) {
		return book == null || book.getPropertyBag().isEmpty() ? this.scope : book.getPropertyBag();
	}

	/**
	 * Gathers the distinct catalog section names set in createBook, in book order.
	 */
	public List<String> collectCatalogSections() {
		List<String> values = new ArrayList<>();
		for (Book book : books) {
			String section = book.getCatalogSection();
			if (StringUtils.hasText(section) && !values.contains(section)) {
				values.add(section);
			}
		}
		return values;
	}

	/**
	 * Created lazily on first access, so this never returns null.
	 */
	public LanguageConfig getWritingSystem() {
		if (writingSystem == null) {
			writingSystem = new LanguageConfig("");
		}
		return writingSystem;
	}

	public boolean hasBook(String bookId) {
		return books.findById(bookId) != null;
	}

	public boolean containsBook(Book book) {
		return books.contains(book) || groups.containsBook(book);
	}

	public boolean hasBooks() {
		return books.size() > 0;
	}

	public boolean hasOutline() {
		return outline != null;
	}

	public boolean hasAbbreviations() {
		return abbreviations.hasNonEmptyText();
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

	public boolean hasScopeFor(Book book) {
		return scopeOf(book).isActive();
	}

	public void addRemark(String remark) {
		remarks.putEntry(Translation.DEFAULT_KEY, remark);
	}

	public void onRemarkChanged(String remark) {
	}

	public Book addBook(String bookCode) {
		Book newBook = createBook(bookCode);
		books.add(newBook);
		onChange();
		return newBook;
	}

	public void setOutline(Outline value) {
		this.outline = value;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String lookUpIn(Book book, String key) {
		return scopeOf(book).get(key);
	}

	public Translation getRemarks() {
		return remarks;
	}

	public Book findBook(String bookId) {
		return books.findById(bookId);
	}

	/**
	 * Inverse of offsetOf. The sequence starts at -1, so index 0 maps to the first book with a
	 * total of at least 1. For example, totals 3 and 2 map indices 0 to 2 to book one and 3 to 4
	 * to book two. An index past the end returns null.
	 */
	public Book bookAt(int index) {
		int sequence = -1;
		for (Book book : books) {
			if (book.getSelectedCount() >= 0) {
				sequence += book.getSelectedCount();
			}
			if (book.getPageOffset() >= 0) {
				sequence += book.getPageOffset();
			}
			if (index <= sequence) {
				return book;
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
		for (Book book : getBooks()) {
			if (name.equalsIgnoreCase(book.getTitle()) || name.equalsIgnoreCase(book.getSummary())
					|| name.equalsIgnoreCase(book.getSummary() + ".")) {
				result = book.getBookId();
				break;
			} else if (book.hasTags()) {
				for (String keyword : book.getTags()) {
					if (name.equalsIgnoreCase(keyword)) {
						result = book.getBookId();
					}
				}
			}
		}
		return result;
	}

	/**
	 * The comparison is case-insensitive by lowercasing. A book can appear several times when more
	 * than one tag matches.
	 */
	public List<String> searchCodes(String input) {
		List<String> codes = new ArrayList<>();
		input = input.toLowerCase();
		for (Book book : getBooks()) {
			if (book.getTitle().toLowerCase().contains(input)) {
				codes.add(book.getBookId());
			} else if (book.getSummary().toLowerCase().contains(input)) {
				codes.add(book.getBookId());
			} else if (book.hasTags()) {
				// one entry per matching tag
				for (String word : book.getTags()) {
					if (word.toLowerCase().contains(input)) {
						codes.add(book.getBookId());
					}
				}
			}
		}
		return codes;
	}

	public int indexOfName(String name) {
		return indexOfBook(books.findById(name));
	}

	/**
	 * Read-only books are located through their group's master book. Otherwise the method returns
	 * -1 for null or absent books.
	 */
	public int indexOfBook(Book book) {
		int result = -1;
		if (book != null) {
			if (book.isReadOnly()) {
				Book targetBook = resolveBook(book);
				if (targetBook != null) {
					result = books.indexOf(targetBook);
				}
			} else {
				result = books.indexOf(book);
			}
		}
		return result;
	}

	/**
	 * Matches are case-sensitive. Title, summary and each tag are checked separately, so one book
	 * can add several values.
	 */
	public List<String> suffixMatches(String word) {
		List<String> values = new ArrayList<>();
		for (Book book : getBooks()) {
			if (book.getTitle().endsWith(word)) {
				values.add(book.getTitle());
			}
			if (book.getSummary().endsWith(word)) {
				values.add(book.getSummary());
			}
			if (book.hasTags()) {
				for (String keyword : book.getTags())
					if (keyword.endsWith(word)) {
						values.add(keyword);
					}
			}
		}
		StringUtils.sort(values);
		return values;
	}

	/**
	 * Counts each book at most once and ignores tags, unlike suffixMatches.
	 */
	public int countSuffixMatches(String word) {
		int count = 0;
		for (Book book : getBooks()) {
			if (book.getTitle().endsWith(word)) {
				count++;
			} else if (book.getSummary().endsWith(word)) {
				count++;
			}
		}
		return count;
	}

	public PageGroup groupFor(Book book) {
		return book != null ? groups.findByName(book.getBookId()) : null;
	}

	public PageList getBooks() {
		return this.books;
	}

	public Outline getOutline() {
		return this.outline;
	}

	public ReplacerList getChanges() {
		if (changes == null) {
			changes = new ReplacerList();
		}
		return changes;
	}

	/**
	 * Returns null when the book belongs to no group or the group's key names no book.
	 */
	public Book resolveBook(Book book) {
		Book result = null;
		PageGroup group = groups.forBook(book);
		if (group != null) {
			result = findBook(group.getKey());
		}
		return result;
	}

	/**
	 * Maps a term in a grouped book to the same-numbered term, or the front matter, of the group's
	 * master book. Both loops stop at the first hit.
	 */
	public Term resolveTerm(Term term) {
		Term result = null;
		for (PageGroup group : groups) {
			for (Book book : group) {
				if (book.getPages().contains(term)) {
					Book master = findBook(group.getKey());
					if (master != null) {
						result = master.findPage(term.getNumber());
						break;
					}
				} else if (book.getFrontMatter() == term) {
					Book master = findBook(group.getKey());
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

	public Translation getAbbreviations() {
		return abbreviations;
	}

	public Preferences getEpubInfo() {
		return epubInfo;
	}

	public BookOptions getOptions() {
		return options;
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
	 * Returns the first book containing scripture.
	 */
	public Book findFirstScriptureBook() {
		// Returns null when no book has an OT, NT or DC code.
		Book result = null;
		for (Book book : this.getBooks()) {
			if (BookCatalog.isCanonical(book.getBookId())) {
				result = book;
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
		for (Book book : books) {
			ids.add(book.getBookId());
		}
		return ids;
	}

	public boolean hasFileIndex() {
		return hasBooks();
	}

	public Book getFirstBook() {
		return !books.isEmpty() ? books.get(0) : null;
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
		for (Book book : this.getBooks()) {
			if (BookCatalog.isNewTestament(book.getBookId())) {
				return book;
			}
		}
		return null;
	}

	/**
	 * The chapter number written in the numerals of the book (or of the collection).
	 */
	public String formatChapterNumber(Book book, String number) {
		return scopeOf(book).getNumeralSystem().convert(number);
	}
}
