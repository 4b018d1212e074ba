/*
 * A single-value enum whose fromValue ignores its argument, even null, and always returns MAIN.
 */
package app.settings;

/**
 * The role of a collection in a layout.
 */
public enum CollectionType {
	MAIN;

	/**
	 * Every value gives MAIN, the only role.
	 */
	public static CollectionType fromValue(String value) {
		return MAIN;
	}
}
