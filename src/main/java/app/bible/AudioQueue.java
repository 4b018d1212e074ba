/*
 * A list of queued audio files in insertion order, each an Item bundling the collection, book,
 * media-source id and file. The four-argument add wraps its arguments in an Item and appends it,
 * so items are played back in the order they were added.
 */
package app.bible;

import app.caption.Device;

import java.util.ArrayList;

/**
 * The audio files of a page to play one after the other, in the order they were added: each with
 * its collection, its book and the id of the media source it comes from.
 */
public class AudioQueue extends ArrayList<AudioQueue.Item> {

	/**
	 * Nothing is checked here, so the same file may be queued more than once.
	 */
	public void add(Bible bible, Book book, String sourceId, Device file) {
		add(new Item(bible, book, sourceId, file));
	}

	/**
	 * The holder cannot be changed after it is built. Its constructor is package-private, so
	 * outside the package an item can only be made through AudioQueue.add.
	 */
	public static class Item {
		private final Bible bible;
		private final Book book;
		private final String sourceId;
		private final Device file;

		Item(Bible bible, Book book, String sourceId, Device file) {
			this.bible = bible;
			this.book = book;
			this.sourceId = sourceId;
			this.file = file;
		}

		public Bible getBible() {
			return bible;
		}

		public Book getBook() {
			return book;
		}

		public String getSourceId() {
			return sourceId;
		}

		public Device getFile() {
			return file;
		}
	}
}
