/*
 * Keeps a list of Project entries looked up by name ignoring case, where the first match wins if
 * names repeat. Writes go through getOrAddLanguage, which appends an entry only when no name
 * matches, so repeated writes for one language reuse the same entry. Reads find a matching entry's
 * settings Translation and take text from it, giving null when nothing matches.
 */
package app.caption;

import java.util.ArrayList;

public class LocalizedText extends ArrayList<Project>
{
	private String language = "en";

	public LocalizedText()
	{
		Project firstProject = new Project("");
	}

	public Project addLanguage(String languageName)
	{
		Project project = new Project(languageName);
		add(project);
		return project;
	}

	public void putText(String name, String language, String text)
	{
		Project project = getOrAddLanguage(language);
		project.createItem(name, text);
	}

	public String getDefaultText(String name)
	{
		String text;
		// The default text is the first settings entry's text, or an empty string when the
		// settings hold none.
		Translation texts = getTexts(name);
		if (texts != null)
			text = texts.getText();
		else
			text = null;
		return text;
	}

	public String getLanguage()
	{
		return language;
	}

	public Project findLanguage(String languageName)
	{
		Project project;
		project = null;
		for (Project entry: this)
		{
			if (entry.getName().equalsIgnoreCase(languageName))
			{
				project = entry;
				break;
			}
		}
		return project;
	}

	public Project getOrAddLanguage(String languageName)
	{
		Project project;
		project = findLanguage(languageName);
		if (project == null) 
			project = addLanguage(languageName);
		return project;
	}

	public String getText(String name, String language)
	{
		String text;
		// Unlike getDefaultText, the language key must match exactly, and a missing key gives
		// null.
		Translation texts = getTexts(name);
		if (texts != null) 
			text = texts.getTextFor(language);
		else
			text = null;
		return text;
	}

	public Translation getTexts(String name)
	{
		Translation result;
		result = null;
		for (Project entry: this)
		{
			if (entry.getName().equalsIgnoreCase(name))
			{
				result = entry.getSettings();
				break;
			}
		}
		return result;
	}

	public boolean hasText(String name)
	{
		boolean result;
		result = false;
		for (Project entry: this)
		{
			// Keys are matched exactly within every entry's settings, and the first hit ends the
			// scan.
			if (entry.getSettings().hasKey(name))
			{
				result = true;
				break;
			}
		}
		return result;
	}

	public void removeLanguage(String languageName)
	{
		Project project = findLanguage(languageName);
		if (project != null) 
			remove(project);
	}

	public void setLanguage(String value)
	{
		language = value;
	}
}
