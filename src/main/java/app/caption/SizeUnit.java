/*
 * Pairs each size unit, pixels or percent, with the lowercase string getValue returns, and fills a
 * string-to-unit table when the class loads.
 */
package app.caption;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum SizeUnit
{
    PIXELS("pixels"),
    PERCENT("percent");
    
    private static final Map<String, SizeUnit> LOOKUP = new HashMap<String, SizeUnit>();

	static
	{
	    for (SizeUnit s : EnumSet.allOf(SizeUnit.class))
	         LOOKUP.put(s.getValue(), s);
	}

	private String value;

	private SizeUnit(String value)
	{
		this.value = value;
	}

	public String getValue()
	{
		return value;
	}
}
