/*
 * A value stored under a fixed key and variant.
 */
package app.caption;

/**
 * One value of a ResourceList, under its key and optional variant.
 */
public class ResourceEntry
{
	/**
	 * The key and the variant are final, so only the value can change after the entry is built.
	 */
	private final String key;
	private final String variant;
	private String value;

	public ResourceEntry(String key, String variant, String value)
	{
		this.key = key;
		this.variant = variant;
		this.value = value;
	}

	public String getKey()
	{
		return key;
	}

	public String getVariant()
	{
		return variant;
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}
}
