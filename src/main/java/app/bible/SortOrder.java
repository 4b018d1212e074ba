/*
 * Lists two song orderings, each tied to a code string, and maps a code back to its constant; a
 * null or unknown code gives null.
 */
package app.bible;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum SortOrder {

	BY_SONG_NUMBER("number"),
	BY_SONG_TITLE("title");
	
	private static final Map<String, SortOrder> byCode = new HashMap<>();
	
	static {
		for (SortOrder ordering : EnumSet.allOf(SortOrder.class)) {
			byCode.put(ordering.getCode(), ordering);
		}
	}

	private String code;
	
	SortOrder(String code) {
		this.code = code;
	}
	
	public static SortOrder fromCode(String code) {
		return code != null ? byCode.get(code) : null;
	}

	public String getCode() {
		return code;
	}

}
