/*
 * An ArrayList of language configs that also keeps a tag-to-config map. Both add overloads write
 * to the map and clear empties it, so findByTag is a map lookup instead of a list scan.
 */
package app.lang;

import app.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class LanguageConfigList extends ArrayList<LanguageConfig> {
    private final Map<String,LanguageConfig> byTag = new HashMap<>();

    private void reset() {
    }

    // Inherited methods

    @Override
    public void add(int index,LanguageConfig entry) {
        super.add(index, entry);
        // The key is the tag at insertion time. A later setTag on the entry leaves the old key in
        // place. A second entry with the same tag replaces the first in the map while both stay in
        // the list.
        byTag.put(entry.getTag(), entry);
    }

    @Override
    public boolean add(LanguageConfig entry) {
        boolean result = super.add(entry);
        byTag.put(entry.getTag(), entry);
        return result;
    }

    @Override
    public void clear() {
        super.clear();
        byTag.clear();
        reset();
    }

    // Public methods

    public LanguageConfig findByTag(String tag) {
        // An empty tag returns null without touching the map.
        return (StringUtils.isNotEmpty(tag) ? byTag.get(tag) : null);
    }

    public boolean containsTag(String tag) {
        return (findByTag(tag) != null);
    }

}
