/*
 * The orders AnnotationRepository.sort knows; REFERENCE falls to its default case.
 */
package app.annotations;

/**
 * The orders the annotation lists are shown in.
 */
public enum SortOrder {
	REFERENCE,
	DATE_MODIFIED,
	COLOR
}
