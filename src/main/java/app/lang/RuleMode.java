/*
 * Enumerates five rule modes, each with a fixed string value. A static map built once at class
 * load links each value string back to its constant.
 */
package app.lang;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum RuleMode {
    DEFAULT("default"),
    SIMPLE("simple"),
    ICU_RULES("icu-rules"),
    SAME_AS("same-as"),
    NONE("none");

    private static final Map<String, RuleMode> BY_VALUE = new HashMap<>();
    static {
        for (RuleMode e : EnumSet.allOf(RuleMode.class)) {
            BY_VALUE.put(e.getValue(), e);
        }
    }

    private final String value;

    // Constructors/initialization

    RuleMode(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

}
