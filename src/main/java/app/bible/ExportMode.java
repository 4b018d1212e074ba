/*
 * Names the export layouts, each tied to a fixed lowercase string, and maps that string back to
 * its constant through a table filled once when the enum loads.
 */
package app.bible;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum ExportMode {

	NONE("none"),
	SINGLE_FILE("single-file"),
	FILE_PER_PAGE("file-per-page"), 
	FILE_PER_PHRASE("file-per-phrase");

	private static final Map<String, ExportMode> byValue = new HashMap<>();

	static {
		for (ExportMode option : EnumSet.allOf(ExportMode.class)) {
			byValue.put(option.getValue(), option);
		}
	}

	private final String value;

	ExportMode(String value) {
		this.value = value;
	}

	/**
	 * Exact, case-sensitive lookup; a null or unknown string gives null.
	 */
	public static ExportMode fromValue(String value) {
		return value != null ? byValue.get(value) : null;
	}

	public String getValue() {
		return value;
	}
	
	

}
