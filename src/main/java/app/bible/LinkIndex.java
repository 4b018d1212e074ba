/*
 * Numbers everything a rendered page links to, so each link in the page carries a small integer
 * that the get methods turn back into the object. References, files, videos and annotations are
 * deduplicated: asking for an item's number returns its existing number or appends the item.
 * Footnotes, endnotes and cross references always get a new number. Numbers are list positions, so
 * they stay valid only until clear or reset empties the lists; the getters give null for numbers
 * out of range.
 */
package app.bible;

import app.annotations.Annotation;
import app.video.IndexGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * The links of a rendered page, each with the number its link in the page carries: references,
 * notes, glossary entries, files, videos and annotations.
 */
public class LinkIndex {

	/**
	 * References, numbered in the order they are first seen.
	 */
	public static class TargetList extends ArrayList<LinkTarget> {

		/**
		 * Two targets count as the same reference when getRef gives the same text, so targets
		 * built differently but naming the same place share a number. Every invalid target has the
		 * ref "", so they all share one number.
		 */
		public int idOf(LinkTarget target) {
			String ref = target.getRef();
			for (int i = 0; i < size(); i++) {
				if (get(i).getRef().equals(ref)) {
					return i;
				}
			}
			add(target);
			return size() - 1;
		}
	}

	/**
	 * Numbered in the order they are first seen; see TargetList.idOf.
	 */
	private final TargetList links = new TargetList();
	private final List<Footnote> footnotes = new ArrayList<>();
	private final List<Footnote> endnotes = new ArrayList<>();
	private final List<ExtraText> crossReferences = new ArrayList<>();
	private final List<Integer> glossaryEntries = new ArrayList<>();
	private final List<String> files = new ArrayList<>();
	private final ArrayList<IndexGroup> videos = new ArrayList<>();
	private final List<Annotation> annotations = new ArrayList<>();

	/**
	 * Matching uses List.indexOf, that is, equals. A new item is appended and takes the next
	 * number: with two files registered, a third URL gets 2.
	 */
	private static <T> int indexOf(List<T> list, T item) {
		int index = list.indexOf(item);
		if (index < 0) {
			list.add(item);
			index = list.size() - 1;
		}
		return index;
	}

	public TargetList getLinks() {
		return links;
	}

	/**
	 * The reference with the number, or null.
	 */
	public LinkTarget getTarget(int id) {
		return ((id >= 0) && (id < links.size())) ? links.get(id) : null;
	}

	/**
	 * Every call appends, so the same note added twice gets two numbers. The number returned is
	 * the note's position in its own list; footnotes, endnotes and cross references are numbered
	 * separately.
	 */
	public int addFootnote(String caller, String text, Book book) {
		footnotes.add(new Footnote(caller, text, book));
		return footnotes.size() - 1;
	}

	public int addEndnote(String caller, String text, Book book) {
		endnotes.add(new Footnote(caller, text, book));
		return endnotes.size() - 1;
	}

	public int addCrossReference(String text, Book book) {
		crossReferences.add(new ExtraText(text, book));
		return crossReferences.size() - 1;
	}

	/**
	 * Entry numbers are stored as given, duplicates included, and no link number is returned.
	 */
	public void addGlossaryEntry(int entry) {
		glossaryEntries.add(entry);
	}

	public List<Footnote> getFootnotes() {
		return footnotes;
	}

	public List<Footnote> getEndnotes() {
		return endnotes;
	}

	public List<ExtraText> getCrossReferences() {
		return crossReferences;
	}

	public List<Integer> getGlossaryEntries() {
		return glossaryEntries;
	}

	public boolean hasFootnotes() {
		return !footnotes.isEmpty();
	}

	public boolean hasEndnotes() {
		return !endnotes.isEmpty();
	}

	public boolean hasCrossReferences() {
		return !crossReferences.isEmpty();
	}

	public boolean hasGlossaryEntries() {
		return !glossaryEntries.isEmpty();
	}

	public int fileIndex(String url) {
		return indexOf(files, url);
	}

	public int videoIndex(IndexGroup video) {
		return indexOf(videos, video);
	}

	/**
	 * Gives the annotation's number on this page, appending the annotation the first time it is
	 * seen.
	 */
	public int register(Annotation annotation) {
		return indexOf(annotations, annotation);
	}

	/**
	 * The videos of the page, by the number of their link.
	 */
	public ArrayList<IndexGroup> getVideos() {
		return videos;
	}

	/**
	 * The annotations of the page, by the number of their link.
	 */
	public List<Annotation> getAnnotations() {
		return annotations;
	}

	/**
	 * Forgets the notes, before a page's notes are collected again.
	 */
	public void clear() {
		// References, files, videos and annotations keep their numbers here, so links already
		// written with those numbers still resolve.
		footnotes.clear();
		endnotes.clear();
		crossReferences.clear();
		glossaryEntries.clear();
	}

	/**
	 * Forgets everything, before the page is rendered again.
	 */
	public void reset() {
		clear();
		links.clear();
		files.clear();
		videos.clear();
		annotations.clear();
	}

	/**
	 * The image file with the number of its link, or null.
	 */
	public String getImagePath(int id) {
		// Files are registered by URL through fileIndex, so the path returned is that same URL
		// string.
		return ((id >= 0) && (id < files.size())) ? files.get(id) : null;
	}

	/**
	 * The footnote with the number its link carries, or null.
	 */
	public Footnote getFootnote(int id) {
		return ((id >= 0) && (id < footnotes.size())) ? footnotes.get(id) : null;
	}

	/**
	 * The cross reference with the number its link carries, or null.
	 */
	public ExtraText getCrossReference(int id) {
		return ((id >= 0) && (id < crossReferences.size())) ? crossReferences.get(id) : null;
	}

	/**
	 * The endnote with the number its link carries, or null.
	 */
	public Footnote getEndnote(int id) {
		return ((id >= 0) && (id < endnotes.size())) ? endnotes.get(id) : null;
	}
}
