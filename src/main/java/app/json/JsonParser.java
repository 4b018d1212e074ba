/*
 * Turns text into a JsonObject wrapper and reports failure as null rather than as an exception.
 */
package app.json;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads JSON text into objects.
 */
public class JsonParser {

    /**
     * Null when the text is not a JSON object.
     */
    public JsonObject parse(String text) {
        try {
            // The JSONObject constructor throws JSONException when the text is not a well-formed
            // object, and that becomes the null result below.
            return new JsonObject(new JSONObject(text));
        } catch (JSONException e) {
            return null;
        }
    }
}
