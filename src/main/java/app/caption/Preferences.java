/*
 * Adds single-argument getters that pass fixed defaults to PreferenceMap.
 */
package app.caption;

/**
 * A PreferenceMap whose getters default to "", 0 and false.
 */
public class Preferences extends PreferenceMap
{
	public String getString(String name)
	{
		// The same defaulting pattern holds for getInt and getBoolean below.
		return getString(name, "");
	}

	public int getInt(String name)
	{
		return getInt(name, 0);
	}

	public boolean getBoolean(String name)
	{
		return getBoolean(name, false);
	}
}
