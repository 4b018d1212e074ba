/*
 * Wraps an org.json JSONObject with opt-based getters, so reads do not throw and nested values
 * come back as new wrappers.
 */
package app.json;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A JSON object; a missing value or one of another type reads as null.
 */
public class JsonObject {
    private final JSONObject json;

    /**
     * Package-private; instances come from JsonParser or from a parent's getters.
     */
    JsonObject(JSONObject json) {
        this.json = json;
    }

    public JsonArray getArray(String name) {
        JSONArray array = json.optJSONArray(name);
        return (array != null) ? new JsonArray(array) : null;
    }

    public String getString(String name) {
        // isNull is true both for a missing key and for a JSON null, so both give null. A number
        // or boolean comes back as its text, so 5 gives "5".
        return json.isNull(name) ? null : json.optString(name, null);
    }

    /**
     * The object under the name; null when there is none.
     */
    public JsonObject getObject(String name) {
        JSONObject object = json.optJSONObject(name);
        return (object != null) ? new JsonObject(object) : null;
    }

    /**
     * False when the value is missing or not a boolean.
     */
    public boolean getBoolean(String name) {
        return json.optBoolean(name, false);
    }
}
