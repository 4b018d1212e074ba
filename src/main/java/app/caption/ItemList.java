package app.caption;

import app.util.StringUtils;
import java.util.ArrayList;

public class ItemList extends ArrayList<ThemeItem>
{
	public ThemeItem addItem(String identifier)
	{
		ThemeItem result;
		result = new ThemeItem();
		result.setIdentifier(identifier);
		add(result);
		return result;
	}
	
	/**
	 * Trims the input and compares it without case to the title, name, summary and device ids,
	 * returning the first hit; null or blank input gives null.
	 */
	public ThemeItem findItem(String propertyName)
	{
		ThemeItem result;
		String input;
		
		result = null;
		if (StringUtils.isNotEmpty(propertyName))
		{
			input = propertyName.trim();
			if (StringUtils.isNotEmpty(input))
			{ 
				for (ThemeItem entry : this)
					if (input.equalsIgnoreCase(entry.getTitle()) || input.equalsIgnoreCase(entry.getName()) || input.equalsIgnoreCase(entry.getSummary()) || entry.hasDeviceId(input))
					{
						result = entry;
						break;
					}
			}
		}
		return result;
	}
}
