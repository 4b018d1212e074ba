/*
 * Runs its enabled replacers in list order with one shared flag value, each taking the previous
 * one's output, so the order of adds decides the result.
 */
package app.caption;

import java.util.ArrayList;

public class ReplacerList extends ArrayList<RegexReplacer> 
{
	public RegexReplacer addReplacer(String name)
	{
		RegexReplacer result;
		result = new RegexReplacer(name);
		add(result);
		return result;
	}

	public String applyReplacers(String input, int defaultFlags)
	{
		for (RegexReplacer replacer : this)
		{
			if (replacer.isEnabled())
			{
				input = replacer.applyTo(input, defaultFlags);
			}
		}
		return input;
	}

	public void setAllEnabled(final boolean enabled)
	{
		for (RegexReplacer replacer : this)
			replacer.setEnabled(enabled);
	}
}
