/*
 * Holds the text for one theme item together with several device identifiers, so a list search can
 * match an item by any of them. The constructor sets the four text fields to empty strings, while
 * the identifier fields stay null until a setter fills them.
 */
package app.caption;

public class ThemeItem
{
	private String value;

	private String title;

	private String name;

	private String summary;

	private String deviceId;

	private String imei;

	private String serial;

	private String androidId;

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

	public void setDeviceId(String value)
	{
		deviceId = value;
	}

	public void setImei(String value)
	{
		imei = value;
	}

	public void setSerial(String value)
	{
		serial = value;
	}

	public void setAndroidId(String value)
	{
		androidId = value;
	}

	/**
	 * Compares without case to the device id, IMEI, serial number and Android id.
	 */
	public boolean hasDeviceId(String id)
	{
		// The argument must not be null, and an identifier still null never matches because
		// equalsIgnoreCase returns false for null.
		return id.equalsIgnoreCase(deviceId) || id.equalsIgnoreCase(imei) || id.equalsIgnoreCase(serial) || id.equalsIgnoreCase(androidId);
	}
}
