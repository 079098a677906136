/*
 * Static lookups on org.json values that turn missing or mistyped entries into defaults instead of
 * exceptions, so callers get an empty string, zero or null rather than a JSONException.
 */
package app.api.response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonHelper {
    public static String getString(String name, JSONObject jsonObject) {
        String value = "";
        try {
            value = jsonObject.getString(name);
        } catch (JSONException e) {
        }
        // A value whose text is "null" is also returned as empty, so callers cannot tell it from a
        // missing key.
        return value.equals("null") ? "" : value;
    }

    public static int getInt(String key, JSONObject jsonObject) {
        int value = 0;
        try {
            // A missing or non-numeric value leaves the result at 0.
            value = jsonObject.getInt(key);
        } catch (JSONException e) {
        }
        return value;
    }

    public static JSONObject getJsonObjectAt(int index, JSONArray jsonArray) {
        JSONObject jsonObject;
        try {
            jsonObject = jsonArray.getJSONObject(index);
        } catch (JSONException e) {
            jsonObject = null;
        }
        return jsonObject;
    }

    public static JSONArray getJsonArray(String key, JSONObject jsonObject) {
        return jsonObject.optJSONArray(key);
    }

    public static JSONObject getJsonObject(String key, JSONObject jsonObject) {
        return jsonObject.optJSONObject(key);
    }
}
