package app.annotations;

/**
 * The kinds of annotation a reader makes.
 */
public enum AnnotationType {
	BOOKMARK,
	HIGHLIGHT,
	NOTE
}
