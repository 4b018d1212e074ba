/*
 * Keeps text entries under string keys in insertion order, where lookups match the key exactly and
 * return the first hit. addEntry always appends and so can create a second entry with the same
 * key, while putEntry updates an existing key in place. The readers differ in fallback: getText
 * takes the first entry, getTextFor gives null for a missing key, and getTextOrDefault tries the
 * key, then DEFAULT_KEY, then any non-empty text.
 */
package app.caption;

import app.util.StringUtils;
import java.util.ArrayList;

public class Translation extends ArrayList<TranslationEntry> 
{
	public static String DEFAULT_KEY = "default";
	
	public TranslationEntry addEntry(String key, String text)
	{
		TranslationEntry entry;
		entry = new TranslationEntry(key, text);
		add(entry);
		return entry;
	}

	public TranslationEntry putEntry(String key, String text)
	{
		TranslationEntry entry = findEntry(key);
		if (entry == null)
			entry = addEntry(key, text);
		else
			entry.setText(text);
		return entry;
	}

	public String getText()
	{
		String result;
		if (size() > 0)
			result = get(0).getText();
		else
			result = "";
		return result;
	}
	
	@Override
	public boolean equals(Object other)
	{
		boolean result;
		
		if (other instanceof Translation)
		{
			Translation otherTranslation;
			
			otherTranslation = (Translation) other;
			// Entries are matched by key rather than position, so the same entries in another
			// order compare equal.
			result = otherTranslation.size() == size();
			if (result)
			{
				for (TranslationEntry entry : this)
				{
					TranslationEntry otherEntry;
					otherEntry = otherTranslation.findEntry(entry.getKey());
					// Texts compare case-sensitively, and a null text in this list throws
					// NullPointerException.
					if (otherEntry == null || !entry.getText().equals(otherEntry.getText()))
						result = false;
				}
			}
		}
		else
			result = false;
		
		return result;
	}
	
	public String getAnyText()
	{
		String result;
		for (TranslationEntry entry : this)
		{
			if (StringUtils.isNotEmpty(entry.getText()))
			{
				result = entry.getText();
				return result;
			}
		}
		result = "";
		return result;
	}
	
	public String getTextFor(String key)
	{
		String result;
		TranslationEntry entry;
		
		entry = findEntry(key);
		result = (entry != null) ? entry.getText() : null; 
		return result;
	}

	public String getTextOrDefault(String key)
	{
		String result;
		TranslationEntry entry;
		
		entry = findEntry(key);
		if (entry == null)
		{
			entry = findEntry(DEFAULT_KEY);
			// With neither key present the first non-empty text is used, or an empty string when
			// there is none.
			if (entry == null)
				result = getAnyText();
			else
				result = entry.getText();
		}
		else
			result = entry.getText();
		
		return result;
	}
	
	public TranslationEntry findEntry(String key)
	{
		TranslationEntry result;
		for (TranslationEntry entry: this)
		{
			// A null argument matches nothing, but an entry with a null key throws here.
			if (entry.getKey().equals(key))
			{
				result = entry;
				return result;
			}
		}
		result = null;
		return result;
	}

	public boolean hasNonEmptyText()
	{
		boolean result;
		for (TranslationEntry entry : this)
		{
			if (StringUtils.isNotEmpty(entry.getText()))
			{
				result = true;
				return result;
			}
		}
		result = false;
		return result;
	}
	
	public boolean hasKey(String key)
	{
		boolean result;
		TranslationEntry entry;
		entry = findEntry(key);	
		result = entry != null;
		return result;
	}
}
