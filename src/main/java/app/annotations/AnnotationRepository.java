/*
 * Turns the library's annotations into sorted lists and text for the reader. filter picks one type
 * and sorts it, and sort orders by reference, date or colour, looking each reference up in the
 * library through findBible. getReference, getShareText, toTextLines and toHtml write the sorted
 * list out as lines or as the list page. prepare trims a page selection down to the page's own
 * verses before it is annotated.
 */
package app.annotations;

import android.text.TextUtils;

import app.bible.Bible;
import app.bible.BibleReader;
import app.bible.LinkTarget;
import app.bible.Term;
import app.search.NamedValue;
import app.search.SortedNameList;
import app.util.LocalizationHelper;
import app.util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * The annotation lists of the library: chosen by type, sorted, written as the list page and
 * as text to share.
 */
public class AnnotationRepository {

	private final BibleReader library;

	public AnnotationRepository(BibleReader library) {
		this.library = library;
	}

	/**
	 * The annotations of the type, in the order.
	 */
	public AnnotationList filter(AnnotationList annotations, AnnotationType type, SortOrder order) {
		AnnotationList result = new AnnotationList();
		for (Annotation annotation : annotations) {
			if (annotation.getType() == type) {
				result.add(annotation);
			}
		}
		sort(result, order);
		return result;
	}

	/**
	 * By reference: in the order of the collections, their books, chapters and verses. By date:
	 * the latest change first, undated last. By colour: the colours' order, then by reference.
	 */
	public void sort(AnnotationList annotations, SortOrder order) {
		// Keys in turn: the collection's position in library.getBooks(), the book's position
		// within that collection, the chapter, then the first verse. Every annotation sorted this
		// way needs a target, since findBible reads it.
		Comparator<Annotation> byReference = Comparator.comparingInt((Annotation a) -> library.getBooks().indexOf(findBible(a.getTarget())))
				.thenComparingInt(a -> findBible(a.getTarget()).indexOfName(a.getTarget().getBookCode()))
				.thenComparingInt(a -> a.getTarget().getChapter())
				.thenComparingInt(a -> a.getTarget().getFirstVerse());
		switch (order) {
			case DATE_MODIFIED:
				// Negating the time puts later dates first: a change at 2000 ms gives key -2000,
				// which sorts before one at 1000 ms (-1000). Undated annotations get
				// Long.MAX_VALUE and fall to the end, and List.sort is stable, so equal keys keep
				// their order.
				annotations.sort(Comparator.comparingLong((Annotation a) -> a.hasDate() ? -a.getDate().getTime() : Long.MAX_VALUE));
				break;
			case COLOR:
				// Colours sort by their int value, lowest first; equal colours then follow the
				// reference order.
				annotations.sort(Comparator.comparingInt(Annotation::getColor).thenComparing(byReference));
				break;
			default:
				annotations.sort(byReference);
				break;
		}
	}

	/**
	 * An annotation without a collection id, or whose collection the library does not find, is
	 * placed in the primary collection.
	 */
	private Bible findBible(LinkTarget target) {
		Bible bible = target.hasCollection() ? library.findBook(target.getCollectionId()) : null;
		return (bible != null) ? bible : library.getPrimaryBook();
	}

	String getReference(Annotation annotation) {
		return library.formatReference(findBible(annotation.getTarget()), annotation.getTarget());
	}

	private String getDate(Annotation annotation) {
		// Formats to the minute with Locale.ROOT, so the digits do not change with the device
		// language. Undated annotations give an empty string, which also leaves the date span of
		// the list page empty.
		return annotation.hasDate() ? new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(annotation.getDate()) : "";
	}

	/**
	 * The reference of the annotation, its date when asked for and its text, one a line.
	 */
	public String getShareText(Annotation annotation, boolean withDate) {
		List<String> lines = new ArrayList<>();
		lines.add(getReference(annotation));
		if (withDate && annotation.hasDate()) {
			lines.add(getDate(annotation));
		}
		if (annotation.hasText()) {
			lines.add(annotation.getText());
		}
		return StringUtils.join(lines, "\n");
	}

	/**
	 * One line for each annotation: the reference, the date when asked for, and the text, tab
	 * separated.
	 */
	public List<String> toTextLines(AnnotationList annotations, boolean withDate) {
		List<String> lines = new ArrayList<>();
		for (Annotation annotation : annotations) {
			// Newlines are turned into tabs after joining, so a note text that itself spans lines
			// also ends up on the one row.
			lines.add(getShareText(annotation, withDate).replace("\n", "\t"));
		}
		return lines;
	}

	/**
	 * The list page: each annotation with its position n in the list as the row "A-n", its
	 * reference linked "I-n", its date and text, and the links to edit a note ("E-n"), share
	 * ("S-n") and delete ("D-n"); the page's hideAnnotation(n) hides a row.
	 */
	public String toHtml(AnnotationList annotations) {
		LocalizationHelper texts = LocalizationHelper.INSTANCE;
		StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"/><script>function hideAnnotation(n) {"
				+ " document.getElementById('A-' + n).style.display = 'none'; }</script></head><body class=\"annotations\">");
		// Ids and links use n, the position in the list passed in, so whoever handles an "I-",
		// "E-", "S-" or "D-" link must look n up in that same list in the same order.
		for (int n = 0; n < annotations.size(); n++) {
			Annotation annotation = annotations.get(n);
			html.append("<div class=\"annotation\" id=\"A-").append(n).append("\"><a href=\"I-").append(n).append("\">")
					.append(getReference(annotation)).append("</a> <span class=\"annotation-date\">")
					.append(getDate(annotation)).append("</span>");
			if (annotation.hasText()) {
				html.append("<div class=\"annotation-text\">").append(TextUtils.htmlEncode(annotation.getText())).append("</div>");
			}
			// Only notes get an edit link; bookmarks and highlights offer just share and delete.
			if (annotation.getType() == AnnotationType.NOTE) {
				html.append("<a href=\"E-").append(n).append("\">").append(texts.translate("Menu_Edit")).append("</a> ");
			}
			html.append("<a href=\"S-").append(n).append("\">").append(texts.translate("Menu_Item_Share")).append("</a> ")
					.append("<a href=\"D-").append(n).append("\">").append(texts.translate("Menu_Delete")).append("</a></div>");
		}
		return html.append("</body></html>").toString();
	}

	/**
	 * Readies a selection of the page to be annotated: only verses of the page are annotated, so the
	 * other elements selected with them (notes, headings) are dropped from it.
	 */
	public void prepare(Term page, SortedNameList selection) {
		List<String> others = new ArrayList<>();
		for (NamedValue element : selection) {
			// An element is kept when its name is a verse id and the start of its range is a verse
			// of the page; anything else is marked for removal.
			if (!StringUtils.isVerseId(element.getName()) || !page.hasVerse(StringUtils.parseRangeStart(element.getName()))) {
				others.add(element.getName());
			}
		}
		// Removal waits until the scan is done, so the selection is not changed while it is being
		// iterated.
		for (String name : others) {
			selection.removeName(name);
		}
	}
}
