/*
 * Wraps an org.json JSONArray for index-based reads and hands out JsonObject wrappers.
 */
package app.json;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A JSON array of objects.
 */
public class JsonArray {
    private final JSONArray json;

    /**
     * Package-private, so only this package's JsonObject creates these.
     */
    JsonArray(JSONArray json) {
        this.json = json;
    }

    public int size() {
        return json.length();
    }

    /**
     * Null when the element is not an object.
     */
    public JsonObject get(int index) {
        // optJSONObject also returns null for an index out of range, so a bad index gives null
        // rather than an exception.
        JSONObject item = json.optJSONObject(index);
        return (item != null) ? new JsonObject(item) : null;
    }
}
