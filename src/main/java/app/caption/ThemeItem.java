package app.caption;

public class ThemeItem
{
	private String value;

	private String title;

	private String name;

	private String summary;

	public ThemeItem()
	{
		value = "";
		summary = "";
		name = "";
		title = "";
	}

	public String getSummary()
	{
		return summary;
	}

	public String getTitle()
	{
		return title;
	}

	public String getName()
	{
		return name;
	}

	public String getValue()
	{
		return value;
	}

	public void setSummary(String value)
	{
		summary = value;
	}

	public void setTitle(String value)
	{
		title = value;
	}

	/**
	 * The identifier is discarded, so an item cannot be found by it.
	 */
	public void setIdentifier(String value)
	{
	}

	public void setName(String value)
	{
		name = value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}
}
