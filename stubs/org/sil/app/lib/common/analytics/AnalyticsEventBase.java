package org.sil.app.lib.common.analytics;

/*
 * Stand-in for the maker's analytics library (events sent to the outside analytics service).
 */
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An analytics event: its attributes by name.
 */
public abstract class AnalyticsEventBase {
    private final Map<String, String> attributes = new LinkedHashMap<>();

    public AnalyticsEventBase withAttribute(String name, String value) {
        attributes.put(name, value);
        return this;
    }

    public AnalyticsEventBase withAttribute(String name, int value) {
        return withAttribute(name, Integer.toString(value));
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }
}
