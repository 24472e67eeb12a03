/*
 * Reads and writes JSON through two libraries: a few org.json getters on JSONObject, and a larger
 * kotlinx.serialization set. Every kotlinx read goes through getElement, which walks the path.
 * Typed reads then pass through getPrimitive and the kotlinx OrNull conversions and fall back to a
 * default. Writers change a caller's mutable map and remove the key instead of writing NaN or, in
 * the optional forms, the default, so a read with the same default gives the value back. parse
 * turns bad text into null with a log line, and many public methods are plain aliases of another.
 */
package util.json;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlinx.serialization.json.Json;
import kotlinx.serialization.json.JsonArray;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonElementKt;
import kotlinx.serialization.json.JsonNull;
import kotlinx.serialization.json.JsonObject;
import kotlinx.serialization.json.JsonPrimitive;
import logging.Logger;
import rs.core.MpLoggerKt;

public abstract class JsonUtils {

    public static String toJsonString(JSONObject json) {
        // Null in, null out; otherwise the compact text from JSONObject.toString.
        return json == null ? null : json.toString();
    }

    public static String getString(JSONObject o, String key) {
        return getStringOrDefault(o, key, null);
    }

    public static String getStringOrDefault(JSONObject o, String key, String def) {
        // A null object or a missing key gives def before getString is tried.
        if (o == null || !o.has(key)) return def;
        try {
            return o.getString(key);
        } catch (JSONException e) {
            // A JSONException from the read is logged and also yields def.
            Logger.error(e);
            return def;
        }
    }

    // kotlinx.serialization JSON. A key read may be a path, "a/b/c", through nested objects. A
    // missing key, a null and a value of another kind all read as absent and give the default.
    // Writers take the mutable map an object is built in; a null value removes the key.

    public static JsonElement getElement(JsonElement e, String path) {
        // A null path gives null rather than the element itself.
        if (path == null) return null;
        // Each segment needs the current value to be an object. For {"a":{"b":1}}, "a/b" gives 1,
        // while for {"a":1} the second step meets a number and gives null. A missing key yields
        // null, which fails the next object test.
        for (String key : path.split("/")) {
            if (!(e instanceof JsonObject)) return null;
            e = ((JsonObject) e).get(key);
        }
        // A JSON null at the end reads as absent; one met part-way has already failed the object
        // test.
        return e instanceof JsonNull ? null : e;
    }

    public static JsonObject getObject(JsonElement e, String path) {
        JsonElement child = getElement(e, path);
        return child instanceof JsonObject ? (JsonObject) child : null;
    }

    public static JsonObject getJsonObject(JsonElement e, String path) {
        // getJsonObject and findObject alias getObject; getChild aliases getElement.
        return getObject(e, path);
    }

    public static JsonObject findObject(JsonElement e, String path) {
        return getObject(e, path);
    }

    public static JsonElement getChild(JsonElement e, String path) {
        return getElement(e, path);
    }

    public static JsonArray getArray(JsonElement e, String path) {
        JsonElement child = getElement(e, path);
        return child instanceof JsonArray ? (JsonArray) child : null;
    }

    public static boolean hasKey(JsonElement e, String path) {
        // False for an explicit JSON null too, since getElement maps it to null.
        return getElement(e, path) != null;
    }

    private static JsonPrimitive getPrimitive(JsonElement e, String path) {
        JsonElement child = getElement(e, path);
        return child instanceof JsonPrimitive ? (JsonPrimitive) child : null;
    }

    public static String getString(JsonElement e, String path) {
        JsonPrimitive p = getPrimitive(e, path);
        // getContent gives the raw text of any primitive, so 5 reads as "5" and true as "true";
        // objects and arrays give null.
        return p == null ? null : p.getContent();
    }

    public static String getString(JsonElement e, String path, String def) {
        String s = getString(e, path);
        return s == null ? def : s;
    }

    public static String getStringOrNull(JsonElement e, String path) {
        // getStringOrNull, findString and string all alias the two-argument getString.
        return getString(e, path);
    }

    public static String findString(JsonElement e, String path) {
        return getString(e, path);
    }

    public static String string(JsonElement e, String path) {
        return getString(e, path);
    }

    public static boolean getBoolean(JsonElement e, String path, boolean def) {
        JsonPrimitive p = getPrimitive(e, path);
        // A value that does not convert, such as 5 or "yes", gives def just like a missing one.
        Boolean b = p == null ? null : JsonElementKt.getBooleanOrNull(p);
        return b == null ? def : b;
    }

    public static int getInt(JsonElement e, String path, int def) {
        JsonPrimitive p = getPrimitive(e, path);
        // Content outside int, such as 1.5 or 3000000000, gives def.
        Integer i = p == null ? null : JsonElementKt.getIntOrNull(p);
        return i == null ? def : i;
    }

    public static long getLong(JsonElement e, String path, long def) {
        JsonPrimitive p = getPrimitive(e, path);
        // Same rule, with the long range.
        Long l = p == null ? null : JsonElementKt.getLongOrNull(p);
        return l == null ? def : l;
    }

    /**
     * NaN when absent.
     */
    public static float getFloat(JsonElement e, String path) {
        // Test the result with Float.isNaN, since NaN == NaN is false.
        return getFloat(e, path, Float.NaN);
    }

    public static float getFloat(JsonElement e, String path, float def) {
        JsonPrimitive p = getPrimitive(e, path);
        Float f = p == null ? null : JsonElementKt.getFloatOrNull(p);
        return f == null ? def : f;
    }

    public static float findFloat(JsonElement e, String path) {
        return getFloat(e, path);
    }

    /**
     * NaN when absent.
     */
    public static double getDouble(JsonElement e, String path) {
        JsonPrimitive p = getPrimitive(e, path);
        Double d = p == null ? null : JsonElementKt.getDoubleOrNull(p);
        // No default-taking form exists for double, so absent or unconvertible values give NaN.
        return d == null ? Double.NaN : d;
    }

    public static void putValue(Map<String, ? super JsonElement> map, String key, JsonElement value) {
        // Dropping JsonNull as well means this writer never stores a JSON null, matching reads
        // that treat null as absent.
        if (value == null || value instanceof JsonNull) {
            map.remove(key);
        } else {
            map.put(key, value);
        }
    }

    public static void putJson(Map<String, ? super JsonElement> map, String key, JsonElement value) {
        putValue(map, key, value);
    }

    public static void put(Map<String, ? super JsonElement> map, String key, JsonElement value) {
        putValue(map, key, value);
    }

    public static void putObject(Map<String, ? super JsonElement> map, String key, Map<String, ? extends JsonElement> value) {
        // A JsonObject is stored as is; any other map is copied into a LinkedHashMap in its order,
        // so later changes to the passed map don't reach the stored object.
        putValue(map, key, value == null ? null : value instanceof JsonObject ? (JsonObject) value : new JsonObject(new LinkedHashMap<>(value)));
    }

    public static void putString(Map<String, ? super JsonElement> map, String key, String value) {
        putValue(map, key, value == null ? null : JsonElementKt.JsonPrimitive(value));
    }

    public static void setString(Map<String, ? super JsonElement> map, String key, String value) {
        putString(map, key, value);
    }

    public static void put(Map<String, ? super JsonElement> map, String key, String value) {
        putString(map, key, value);
    }

    public static void putBoolean(Map<String, ? super JsonElement> map, String key, boolean value) {
        // No removal case: booleans, ints and plain longs are always written.
        map.put(key, JsonElementKt.JsonPrimitive(value));
    }

    /**
     * The default value is not written: the key is removed instead, and reads give the default.
     */
    public static void putBoolean(Map<String, ? super JsonElement> map, String key, boolean value, boolean def) {
        // Example: value false with def false removes the key, and getBoolean with def false reads
        // false back; a reader using another default would not.
        if (value == def) {
            map.remove(key);
        } else {
            putBoolean(map, key, value);
        }
    }

    public static void setBoolean(Map<String, ? super JsonElement> map, String key, boolean value) {
        // The set and optional boolean names below alias the put forms.
        putBoolean(map, key, value);
    }

    public static void setBoolean(Map<String, ? super JsonElement> map, String key, boolean value, boolean def) {
        putBoolean(map, key, value, def);
    }

    public static void setBooleanWithDefault(Map<String, ? super JsonElement> map, String key, boolean value, boolean def) {
        putBoolean(map, key, value, def);
    }

    public static void putBooleanOptional(Map<String, ? super JsonElement> map, String key, boolean value, boolean def) {
        putBoolean(map, key, value, def);
    }

    public static void putInt(Map<String, ? super JsonElement> map, String key, int value) {
        map.put(key, JsonElementKt.JsonPrimitive(value));
    }

    public static void putLong(Map<String, ? super JsonElement> map, String key, long value) {
        map.put(key, JsonElementKt.JsonPrimitive(value));
    }

    public static void putLong(Map<String, ? super JsonElement> map, String key, long value, long def) {
        // Same default rule as the boolean form: the key is removed on a match.
        if (value == def) {
            map.remove(key);
        } else {
            putLong(map, key, value);
        }
    }

    public static void setLong(Map<String, ? super JsonElement> map, String key, long value) {
        putLong(map, key, value);
    }

    /**
     * NaN is not written: the key is removed.
     */
    public static void putFloat(Map<String, ? super JsonElement> map, String key, float value) {
        // A removed NaN pairs with getFloat(e, key), which gives NaN for the missing key.
        if (Float.isNaN(value)) {
            map.remove(key);
        } else {
            map.put(key, JsonElementKt.JsonPrimitive(value));
        }
    }

    public static void setFloat(Map<String, ? super JsonElement> map, String key, float value) {
        putFloat(map, key, value);
    }

    /**
     * The object stored under the key, as a map that writes through to it; an object is made
     * when there is none.
     */
    public static Map<String, JsonElement> getOrCreateMap(Map<String, ? super JsonElement> map, String key) {
        // A fresh LinkedHashMap gets the old object's entries; any other value under the key, such
        // as a string, is replaced by an object.
        LinkedHashMap<String, JsonElement> child = new LinkedHashMap<>();
        Object old = map.get(key);
        if (old instanceof JsonObject) child.putAll((JsonObject) old);
        // The put always replaces the stored value, so a second call for the same key detaches the
        // map from the first call; keep only the latest one.
        map.put(key, new JsonObject(child));
        return child;
    }

    public static Map<String, JsonElement> toMutableMap(JsonObject o) {
        LinkedHashMap<String, JsonElement> map = new LinkedHashMap<>();
        // A null object gives an empty map; entries keep the object's order.
        if (o != null) map.putAll(o);
        return map;
    }

    /**
     * Null for null or malformed text, which is logged.
     */
    public static JsonElement parse(String text) {
        if (text == null) return null;
        try {
            // Any RuntimeException, including the library's parse errors, is logged with its
            // message and turned into null.
            return Json.Default.parseToJsonElement(text);
        } catch (RuntimeException e) {
            MpLoggerKt.p("JsonUtils", "parse() failed, " + e.getMessage());
            return null;
        }
    }

    public static JsonObject parseObject(String text) {
        JsonElement e = parse(text);
        // Valid JSON that is not an object, such as [1] or 3, also gives null.
        return e instanceof JsonObject ? (JsonObject) e : null;
    }

    /** A mutable copy of the object that the text holds; empty for text that holds no object. */
    public static Map<String, JsonElement> parseMap(String text) {
        return toMutableMap(parseObject(text));
    }

    public static String stringify(JsonElement e) {
        // Compact JSON text from the element's toString; null stays null.
        return e == null ? null : e.toString();
    }

    public static String toJsonString(JsonElement e) {
        return stringify(e);
    }

    public static float getFloatOrDefault(JsonElement e, String path, float def) {
        return getFloat(e, path, def);
    }

    /** The key is removed when the value is the default. */
    public static void putIntOptional(Map<String, ? super JsonElement> map, String key, int value, int def) {
        // Same default rule as putLong, for int.
        if (value == def) {
            map.remove(key);
        } else {
            putInt(map, key, value);
        }
    }

    /** NaN is not written: the key is removed. */
    public static void putFloatOptional(Map<String, ? super JsonElement> map, String key, float value) {
        // putFloatOptional, putNumber and setFloat all route to putFloat.
        putFloat(map, key, value);
    }

    public static void putNumber(Map<String, ? super JsonElement> map, String key, float value) {
        putFloat(map, key, value);
    }

    public static String arrayToString(JsonArray a) {
        return stringify(a);
    }

    public static String objectToString(JsonObject o) {
        return stringify(o);
    }

    public static JsonArray parseArray(String text) {
        JsonElement e = parse(text);
        // JSON that is not an array and bad text both give null.
        return e instanceof JsonArray ? (JsonArray) e : null;
    }

    public static void setElement(Map<String, ? super JsonElement> map, String key, JsonElement value) {
        putValue(map, key, value);
    }

    /** The object stored under the key, as a map that writes through; made when there is none. */
    public static Map<String, JsonElement> obtainObject(Map<String, ? super JsonElement> map, String key) {
        return getOrCreateMap(map, key);
    }
}
