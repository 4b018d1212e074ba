/*
 * Stores preferences as strings, converting booleans and ints and falling back to the caller's
 * default.
 */
package app.caption;

import app.util.StringUtils;
import java.util.HashMap;

public class PreferenceMap extends HashMap<String, String>
{
	public PreferenceMap()
	{
	}

	// Booleans

	public boolean getBoolean(String name, boolean defaultValue)
	{
		String value = get(name);
		boolean result;
		// A stored value other than exactly "true" reads as false, not as the default.
		if (StringUtils.isNotEmpty(value))
			result = value.equals("true");
		else
			result = defaultValue;
		return result;
	}

	// Integers

	public int getInt(String name, int defaultValue)
	{
		String value = get(name);
		int result;
		// A non-numeric value throws NumberFormatException.
		if (StringUtils.isNotEmpty(value))
			result = Integer.parseInt(value);
		else
			result = defaultValue;
		return result;
	}

	// Strings

	public String getString(String name, String defaultValue)
	{
		String value = get(name);
		// Any non-null value is returned as stored, even one the other getters would skip.
		return (value != null) ? value : defaultValue;
	}

	public void putBoolean(String name, boolean value)
	{
		put(name, StringUtils.booleanToString(value));
	}

	public void putInt(String name, int value)
	{
		put(name, Integer.toString(value));
	}

	public void putString(String name, String value)
	{
		put(name, value);
	}
}
