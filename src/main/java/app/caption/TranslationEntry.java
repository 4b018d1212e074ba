/*
 * A text stored under a fixed key.
 */
package app.caption;

/**
 * One text of a Translation, under its key (a language).
 */
public class TranslationEntry
{
	private final String key;
	/**
	 * Changeable through setText while the key stays fixed.
	 */
	private String text;

	public TranslationEntry(String key, String text)
	{
		this.key = key;
		this.text = text;
	}

	public String getKey()
	{
		return key;
	}

	public String getText()
	{
		return text;
	}

	public void setText(String text)
	{
		this.text = text;
	}
}
