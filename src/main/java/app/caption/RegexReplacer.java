/*
 * Holds one pattern and replacement and applies them to text, caching the compiled pattern with
 * the flags it was built with. Changing the pattern or replacement drops the cache, so the next
 * applyTo compiles again.
 */
package app.caption;

import app.util.StringUtils;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class RegexReplacer
{
	private Pattern compiled = null;
	private int flags = 0;
	private final Translation names = new Translation();
	private String pattern;
	private String replacement;
	private boolean enabled;

	public RegexReplacer(String name)
	{
		// When StringUtils.isNotEmpty rejects the name, no entry is added and names stays empty.
		if (StringUtils .isNotEmpty(name))
			names.addEntry(Translation.DEFAULT_KEY, name);
		pattern = "";
		replacement = "";
		enabled = true;
	}

	private void resetPattern()
	{
		compiled = null;
		flags = 0;
	}

	public String applyTo(String input, int reFlags)
	{
		Matcher m;

		try
		{
			// Recompiles after the cache was dropped or when a call passes flags other than those
			// of the last compile.
			if (compiled == null || reFlags != flags)
			{
				flags = reFlags;
				compiled = Pattern.compile(pattern, reFlags);
			}

			// Turn \1 style group references into $1 and unescape \n, \r and \t
			String expandedReplacement = (replacement.replaceAll("\\\\(\\d)", "\\$$1")).replaceAll("(?<!\\\\)\\\\n", "\n"). 
					replaceAll("(?<!\\\\)\\\\r", "\r").replaceAll("(?<!\\\\)\\\\t", "\t");
			m = compiled.matcher (input);
			input = m.replaceAll (StringUtils.quoteReplacement(expandedReplacement));
		}
		catch (PatternSyntaxException e)
		{
			// ignored
		}

		// An invalid pattern skips the replacement, so the input comes back unchanged.
		return input;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(final boolean enabled)
	{
		this.enabled = enabled;
	}

	public void setPattern(String value)
	{
		pattern = value;
		resetPattern();
	}

	public void setReplacement(String newReplacement)
	{
		replacement = newReplacement;
		resetPattern();
	}
}
