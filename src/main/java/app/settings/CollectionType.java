package app.settings;

/**
 * The role of a collection in a layout.
 */
public enum CollectionType {
	MAIN
}
