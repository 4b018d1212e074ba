package app.caption;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * LOOKUP is filled but no lookup method reads it.
 */
public enum Alignment2
{
    NONE("none"),
    CENTER("center"),
    BOTTOM("bottom"),
    TOP("top");

    private static final Map<String, Alignment2> LOOKUP = new HashMap<String, Alignment2>();

	static
	{
	    for (Alignment2 s : EnumSet.allOf(Alignment2.class))
	         LOOKUP.put(s.getValue(), s);
	}

	private String value;

	private Alignment2(String s)
	{
		value = s;
	}

	public String getValue()
	{
		return value;
	}
}
