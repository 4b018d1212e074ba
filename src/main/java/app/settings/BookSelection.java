/*
 * One layout mode's selection: the mode, the entries for its panes in order, its options and
 * whether it is offered. The copy constructor copies each entry, so setBookId on the original's
 * entries does not reach the copy. The copy starts with a fresh, empty options object. equals and
 * hashCode compare mode, availability and entries, not options.
 */
package app.settings;

import app.caption.BookOptions;
import app.render.LayoutMode;

import java.util.ArrayList;
import java.util.Objects;

/**
 * The collections shown in one layout mode, with the layout's options.
 */
public class BookSelection {

	/**
	 * The collections of the layout, in pane order.
	 */
	public static class BookEntryList extends ArrayList<BookEntry> {

		public BookEntry addEntry(CollectionType type, String bookId) {
			BookEntry entry = new BookEntry(type, bookId);
			// Returns the new entry so the caller can change its book id later.
			add(entry);
			return entry;
		}

		public BookEntry addBook(String bookId) {
			// MAIN is the only role CollectionType has.
			return addEntry(CollectionType.MAIN, bookId);
		}
	}

	private final LayoutMode layout;
	private final BookEntryList entries = new BookEntryList();
	private final BookOptions options = new BookOptions();
	/**
	 * A layout is offered only when the app definition enables it.
	 */
	private boolean enabled = false;

	public BookSelection(LayoutMode layout) {
		this.layout = layout;
	}

	/**
	 * A copy with copies of the entries, which stays as it is when the entries of the original change.
	 */
	public BookSelection(BookSelection other) {
		this(other.layout);
		for (BookEntry entry : other.entries) {
			entries.add(new BookEntry(entry));
		}
		enabled = other.enabled;
	}

	public LayoutMode getLayout() {
		return layout;
	}

	public BookEntryList getEntries() {
		return entries;
	}

	public BookOptions getSettings() {
		return options;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isAvailable() {
		return enabled;
	}

	/**
	 * The same layout, availability and collections in the same order.
	 */
	@Override
	public boolean equals(Object other) {
		if (!(other instanceof BookSelection)) {
			return false;
		}
		BookSelection selection = (BookSelection) other;
		return layout == selection.layout && enabled == selection.enabled && entries.equals(selection.entries);
	}

	@Override
	public int hashCode() {
		return Objects.hash(layout, enabled, entries);
	}

	/**
	 * True when the layout's options lock the screen in portrait ("lock-orientation", as a book's
	 * options give it).
	 */
	public boolean isPortraitLocked() {
		// equalsIgnoreCase also accepts "Portrait". A null result gives false rather than an
		// exception, since the call is made on the literal.
		return "portrait".equalsIgnoreCase(options.getString("lock-orientation"));
	}
}
