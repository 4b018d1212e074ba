/*
 * Enumerates three content kinds, each carrying a fixed string value. A static map built once at
 * class load links each value string back to its constant.
 */
package app.lang;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum ContentType {
    VERNACULAR("main"),
    GLOSS("gloss"),
    INTERFACE("interface");

    private static final Map<String, ContentType> BY_VALUE = new HashMap<>();
    static {
        for (ContentType e : EnumSet.allOf(ContentType.class)) {
            BY_VALUE.put(e.getValue(), e);
        }
    }

    private final String value;

    // Constructors/initialization

    ContentType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
