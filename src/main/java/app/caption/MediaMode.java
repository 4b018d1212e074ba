/*
 * Maps media mode strings to enum constants and back through a table filled when the class loads.
 */
package app.caption;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum MediaMode
{
    NONE("none"), DOWNLOAD("download"), STREAM("stream");
    
    private static final Map<String, MediaMode> LOOKUP = new HashMap<String, MediaMode>();

	static
	{
	    for ( MediaMode s : EnumSet.allOf(MediaMode.class))
	         LOOKUP.put(s.getValue(), s);
	}

	private final String value;

	private MediaMode(String value)
	{
		this.value = value;
	}
	
	public static MediaMode fromValue(String value)
	{
		// Null and any unknown or differently cased string both give null.
		return (value != null) ? LOOKUP.get(value) : null;
	}
	
	public String getValue()
	{
		return value;
	}
}
