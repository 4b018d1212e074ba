/*
 * Tells whether a key starts with "ui."; a null key throws.
 */
package app.caption;

public class UiKeys
{
	public static boolean isUiKey(String key)
	{
		return key.startsWith("ui.");
	}
}
