package app.settings;

import app.caption.BookOptions;
import app.render.LayoutMode;

import java.util.ArrayList;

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
			add(entry);
			return entry;
		}

		public BookEntry addBook(String bookId) {
			return addEntry(CollectionType.MAIN, bookId);
		}
	}

	private final LayoutMode layout;
	private final BookEntryList entries = new BookEntryList();
	private final BookOptions options = new BookOptions();
	private boolean enabled = true;

	public BookSelection(LayoutMode layout) {
		this.layout = layout;
	}

	public LayoutMode getLayout() {
		return layout;
	}

	public BookEntryList getEntries() {
		return entries;
	}

	public BookOptions getOptions() {
		return options;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
