/*
 * Maps alignment constants to the strings "none", "center", "bottom" and "top".
 */
package app.caption;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * LOOKUP is filled but no lookup method reads it.
 */
public enum VerticalAlignment
{
    NONE("none"),
    CENTER("center"),
    BOTTOM("bottom"),
    TOP("top");

    private static final Map<String, VerticalAlignment> LOOKUP = new HashMap<String, VerticalAlignment>();

	static
	{
	    // Each constant is stored under its lower-case string.
	    for (VerticalAlignment s : EnumSet.allOf(VerticalAlignment.class))
	         LOOKUP.put(s.getValue(), s);
	}

	private String value;

	private VerticalAlignment(String s)
	{
		value = s;
	}

	public String getValue()
	{
		return value;
	}
}
