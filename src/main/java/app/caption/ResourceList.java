/*
 * Holds key-value entries whose key may carry a variant; putVariant updates a match in place or
 * appends, and key-only methods use the variant-free entry.
 */
package app.caption;

import java.util.ArrayList;

public class ResourceList extends ArrayList<ResourceEntry>
{
	public ResourceList()
	{
	}

	public void putValue(String key, String value)
	{
		putVariant(key, null, value);
	}

	public void putVariant(String key, String variant, String value)
	{
		ResourceEntry existingEntry;
		existingEntry = findVariantEntry(key, variant);
		if (existingEntry == null)
			add(new ResourceEntry(key, variant, value));
		else
			existingEntry.setValue(value);
	}

	public ResourceEntry findEntry(String key)
	{
		return findVariantEntry(key, null);
	}

	public ResourceEntry findVariantEntry(String key, String variant)
	{
		ResourceEntry result;
		for (ResourceEntry entry: this)
		{
			// Keys and variants compare case-sensitively, and a null variant matches only entries
			// without one; a null key throws NullPointerException once the list has entries.
			if (key.equals(entry.getKey()) && ((variant == null && entry.getVariant() == null) || (variant != null && entry.getVariant() != null && variant.equals(entry.getVariant()))))
			{
				result = entry;
				return result;
			}
		}
		result = null;
		return result;
	}

	public String getValue(String key)
	{
		String result;
		ResourceEntry entry;
		entry = findEntry(key);
		result = (entry != null) ? entry.getValue() : null; 
		return result;
	}
	
	public void removeEntry(final String key)
	{
		ResourceEntry entry;
		entry = findEntry(key);	
		// Variant entries under the same key stay in the list.
		if (entry != null)
			remove(entry);
	}
}
