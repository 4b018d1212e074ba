/*
 * Answers questions about single verses from one flat list of annotations. Every query scans the
 * whole list through ofType, which keeps the list's order and returns a new list. Changing a
 * result therefore leaves this list alone; only remove takes matches out of it.
 */
package app.annotations;

import java.util.ArrayList;
import java.util.Date;

/**
 * The annotations of a page.
 */
public class AnnotationList extends ArrayList<Annotation> {

	/**
	 * Matches both the type and the verse id exactly; gives an empty list, never null, when
	 * nothing matches.
	 */
	private AnnotationList ofType(AnnotationType type, String elementId) {
		AnnotationList result = new AnnotationList();
		for (Annotation annotation : this) {
			if ((annotation.getType() == type) && annotation.getElementId().equals(elementId)) {
				result.add(annotation);
			}
		}
		return result;
	}

	/**
	 * The highlight of the verse, or null.
	 */
	public Annotation getHighlight(String elementId) {
		AnnotationList highlights = ofType(AnnotationType.HIGHLIGHT, elementId);
		// With several highlights on one verse, the first in list order wins.
		return highlights.isEmpty() ? null : highlights.get(0);
	}

	/**
	 * The bookmarks of the verse.
	 */
	public AnnotationList getBookmarks(String elementId) {
		return ofType(AnnotationType.BOOKMARK, elementId);
	}

	/**
	 * The notes of the verse.
	 */
	public AnnotationList getNotes(String elementId) {
		return ofType(AnnotationType.NOTE, elementId);
	}

	/**
	 * The annotation of the type on the verse that was last changed at the date, or null.
	 */
	public Annotation findAnnotation(AnnotationType type, String elementId, Date date) {
		for (Annotation annotation : ofType(type, elementId)) {
			// Date.equals compares to the millisecond, so only an exactly equal date matches;
			// undated annotations are skipped.
			if (annotation.hasDate() && annotation.getDate().equals(date)) {
				return annotation;
			}
		}
		return null;
	}

	/**
	 * The bookmarks of the element, or null when it has none.
	 */
	public AnnotationList findByElement(String elementId) {
		AnnotationList bookmarks = getBookmarks(elementId);
		return bookmarks.isEmpty() ? null : bookmarks;
	}

	/**
	 * Removes the annotations of the type on the element; returns them.
	 */
	public AnnotationList remove(AnnotationType type, String elementId) {
		AnnotationList removed = ofType(type, elementId);
		// Annotation does not override equals, so removeAll takes out these same objects by
		// identity.
		removeAll(removed);
		return removed;
	}
}
