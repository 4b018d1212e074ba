/*
 * Maps the strings "list" and "grid" to their layouts through a map filled once in the static
 * block.
 */
package app.settings;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * How a book tab lays out its items: as a list or as a grid.
 */
public enum BlockList {
	LIST("list"),
	GRID("grid");

	private static final Map<String, BlockList> byValue = new HashMap<String, BlockList>();

	static {
		for (BlockList list : EnumSet.allOf(BlockList.class)) {
			byValue.put(list.value, list);
		}
	}

	private final String value;

	BlockList(String value) {
		this.value = value;
	}

	/**
	 * Unknown values give LIST.
	 */
	public static BlockList fromValue(String value) {
		// HashMap.get accepts a null key, so a null value also gives LIST rather than an
		// exception.
		BlockList list = byValue.get(value);
		return (list != null) ? list : LIST;
	}
}
