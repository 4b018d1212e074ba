/*
 * Turns text lines into search entries and appends them to this list.
 */
package app.bible;

import app.util.StringUtils;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ParsedEntryList extends ArrayList<SearchEntry> {

	public void parseLines(List<String> lines) {
		// For "12|word\tcontext" the page is 12, the text is word and the context is context; the
		// "|text" part is optional.
		Pattern pattern = Pattern.compile("(.*?)(?:\\|(.*))?\\t(.*)");
		for (String line : lines) {
			Matcher matcher = pattern.matcher(line);
			// A line with no tab does not match and is dropped.
			if (matcher.find()) {
				SearchEntry entry = new SearchEntry();
				entry.setPage(StringUtils.toInt(matcher.group(1)));
				if (StringUtils.hasText(matcher.group(2))) {
					entry.setText(matcher.group(2));
				}
				entry.setContext(matcher.group(3));
				add(entry);
			}
		}
	}
}
