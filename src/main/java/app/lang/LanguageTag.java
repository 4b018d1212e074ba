/*
 * Parses a dash-separated language tag into region, script, variant and extension by the length of
 * each subtag after the first. Two-character subtags become the region. Three-letter subtags
 * become the region if none is set yet, and other three-character subtags become the extension.
 * Four digits give a variant and other four-character subtags give a script. Longer subtags give a
 * variant. Each slot keeps its first match.
 */
package app.lang;

import app.util.StringUtils;

import java.util.List;

/**
 * Parsed language tag.
 */
public class LanguageTag {
    private String tag;
    private String extension;
    private String script;
    private String region;
    private String variant;

    // Constructors/initialization

    public LanguageTag(String tag) {
        parse(tag);
    }

    // Internal operations

    private boolean hasExtension() {
        return (StringUtils.isNotEmpty(extension));
    }

    // Public methods

    public void clear() {
        // Clear all fields
        tag = null;
        extension = null;
        script = null;
        region = null;
        variant = null;
    }

    public String getTag() {
        return (StringUtils.orEmpty(tag));
    }

    public boolean hasRegion() {
        return (StringUtils.isNotEmpty(region));
    }

    public boolean hasScript() {
        return (StringUtils.isNotEmpty(script));
    }

    public boolean hasVariant() {
        return (StringUtils.isNotEmpty(variant));
    }

    public void parse(String languageTag) {
        // Clearing first stops fields from a previous tag from surviving a reparse through setTag.
        clear();
        tag = languageTag;
        // Split the tag into its dash-separated subtags
        List<String> list = StringUtils.split(tag, '-');
        if (!list.isEmpty()) {
            String lang = list.get(0); // first item is the primary language subtag
            // Index 0 is the primary language subtag, which the loop skips.
            int index = 0;
            for (String item : list) {
                if (index > 0) {
                    int len = item.length();
                    switch (len) {
                        case 2:
                            if (!hasRegion()) {
                                region = item; // 2-character region subtag
                            }
                            break;
                        case 3:
                            // In "es-419" the subtag "419" is not alphabetic, so it becomes the
                            // extension rather than the region. In "en-x-foo" the one-character
                            // "x" matches no case and is dropped, and "foo" becomes the region.
                            if (!hasRegion() && StringUtils.isAlpha(item)) {
                                region = item; // 3-character region subtag
                            } else if (!hasExtension()) {
                                extension = item; // 3-character extension subtag
                            }
                            break;
                        case 4:
                            // In "de-1996" the subtag becomes the variant; in "en-Latn-US" "Latn"
                            // becomes the script and "US" the region.
                            if (StringUtils.isDigits(item) && !hasVariant()) {
                                variant = item; // 4-digit variant subtag
                            } else if (!hasScript()) {
                                script = item; // 4-character script subtag
                            }
                            break;
                    }
                    // Runs after the switch only for lengths above 4, e.g. "rozaj" in "sl-rozaj";
                    // a four-digit variant set earlier blocks it.
                    if (len > 4 && StringUtils.isEmpty(variant)) {
                        variant = item; // first subtag longer than 4 characters is taken as the variant
                    }
                }
                index++;
            }
        }
    }
}
