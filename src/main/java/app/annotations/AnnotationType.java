/*
 * The annotation kinds, which getCode and fromCode turn to and from their lower-case names.
 */
package app.annotations;

/**
 * The kinds of annotation a reader makes.
 */
public enum AnnotationType {
	BOOKMARK,
	HIGHLIGHT,
	NOTE;

	/**
	 * The type's name in lower case, such as "note".
	 */
	public String getCode() {
		return name().toLowerCase();
	}

	public static AnnotationType fromCode(String code) {
		// Any case works: "note" and "NOTE" both give NOTE. An unknown code makes valueOf throw.
		return valueOf(code.toUpperCase());
	}
}
