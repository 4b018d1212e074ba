/*
 * Adds a group-wide enabled flag, on by default, to a language config list; countEnabled counts
 * items by their own flags and ignores the group flag.
 */
package app.caption;

import app.lang.LanguageConfigList;
import app.lang.LanguageConfig;

public class OptionGroup extends LanguageConfigList
{
	private boolean enabled = true;

	public OptionGroup()
	{
	}

	public int countEnabled()
	{
		int enabledCount;
		enabledCount = 0;
		for (LanguageConfig item : this)
		{
			if (item.isEnabled()) enabledCount++;
		}
		return enabledCount;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean value)
	{
		enabled = value;
	}
}
