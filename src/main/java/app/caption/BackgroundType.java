/*
 * Maps background type strings to enum constants and back, through a table filled once when the
 * enum class loads.
 */
package app.caption;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum BackgroundType
{
    DEFAULT("default"),
    PICTURE("picture"),
    CUSTOM("custom");

    private static final Map<String, BackgroundType> LOOKUP = new HashMap<String, BackgroundType>();

	static
	{
	    for (BackgroundType s : EnumSet.allOf(BackgroundType.class))
	         LOOKUP.put(s.getValue(), s);
	}

	private String value;

	private BackgroundType(String s)
	{
		value = s;
	}

	public static BackgroundType fromValue(String backgroundType)
	{
		// Null gives DEFAULT, but an unknown or differently cased string gives null, because the
		// table lookup is exact.
		return (backgroundType != null) ? LOOKUP.get(backgroundType) : DEFAULT;
	}

	public String getValue()
	{
		return value;
	}
}
