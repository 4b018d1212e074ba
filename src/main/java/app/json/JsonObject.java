package app.json;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A JSON object; a missing value or one of another type reads as null.
 */
public class JsonObject {
    private final JSONObject json;

    JsonObject(JSONObject json) {
        this.json = json;
    }

    public JsonArray getArray(String name) {
        JSONArray array = json.optJSONArray(name);
        return (array != null) ? new JsonArray(array) : null;
    }

    public String getString(String name) {
        return json.isNull(name) ? null : json.optString(name, null);
    }
}
