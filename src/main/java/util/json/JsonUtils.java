package util.json;

import org.json.JSONException;
import org.json.JSONObject;

import logging.Logger;

public abstract class JsonUtils {

    /**
     * Returns null for a null object instead of throwing.
     */
    public static String toJsonString(JSONObject json) {
        return json == null ? null : json.toString();
    }

    public static String getString(JSONObject o, String key) {
        return getStringOrDefault(o, key, null);
    }

    /**
     * Returns def when the object is null or the key is absent. A value that cannot be read as a
     * string is logged and also gives def.
     */
    public static String getStringOrDefault(JSONObject o, String key, String def) {
        if (o == null || !o.has(key)) return def;
        try {
            return o.getString(key);
        } catch (JSONException e) {
            Logger.error(e);
            return def;
        }
    }
}
