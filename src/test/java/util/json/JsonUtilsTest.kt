/*
 * Tests JsonUtils's getters, which follow slash-separated paths through nested objects, its put
 * helpers that fill a map for a JsonObject, and its parsing. A missing key, a null or a value of
 * another kind makes a read return the caller's default, NaN or null. Puts leave out nulls, NaN
 * and values equal to a given default, so stringify writes only what remains and parse gives back
 * an equal object. Malformed text parses to null instead of throwing.
 */
package util.json

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JsonUtilsTest {
    @Test
    fun readsFollowPathsAndFallBackToDefaults() {
        val json = JsonUtils.parseObject("""{"weather":{"temperature":{"value":"-3.5"},"rain":true},"n":null,"v":2}""")
        // The string "-3.5" is read as a float, so getFloat converts string primitives.
        assertEquals(-3.5f, JsonUtils.getFloat(json, "weather/temperature/value"), 0f)
        assertEquals("-3.5", JsonUtils.getString(JsonUtils.getObject(json, "weather"), "temperature/value"))
        assertTrue(JsonUtils.getBoolean(json, "weather/rain", false))
        assertEquals(2, JsonUtils.getInt(json, "v", 1))
        // missing, null and a value of another kind give the default
        assertTrue(JsonUtils.getFloat(json, "weather/wind").isNaN())
        assertNull(JsonUtils.getString(json, "n"))
        // "weather" holds an object, not a number, so the default 7 is returned.
        assertEquals(7L, JsonUtils.getLong(json, "weather", 7L))
        // A path that goes on past a primitive returns the default instead of failing.
        assertEquals("x", JsonUtils.getString(json, "weather/temperature/value/deeper", "x"))
        // hasKey is false for a key that is present but holds JSON null.
        assertFalse(JsonUtils.hasKey(json, "n"))
    }

    @Test
    fun writesSkipDefaultsAndNullsAndRoundTrip() {
        val map = LinkedHashMap<String, JsonElement>()
        JsonUtils.putString(map, "id", "a")
        JsonUtils.putString(map, "gone", null)
        // The fourth argument is the default. false equals the default false and is left out,
        // while panDown's false differs from its default true and is written.
        JsonUtils.putBoolean(map, "seen", false, false)
        JsonUtils.putBoolean(map, "panDown", false, true)
        JsonUtils.putFloat(map, "yMinPan", Float.NaN)
        JsonUtils.putLong(map, "age", 5L)
        // getOrCreateMap puts a new child map under the key, and later puts into it appear nested
        // in the output.
        val child = JsonUtils.getOrCreateMap(map, "pivot")
        JsonUtils.putInt(child, "x", 3)
        val text = JsonUtils.stringify(JsonObject(map))
        // The LinkedHashMap keeps insertion order, and gone, seen and yMinPan are absent.
        assertEquals("""{"id":"a","panDown":false,"age":5,"pivot":{"x":3}}""", text)
        assertEquals(JsonObject(map), JsonUtils.parse(text))
    }

    @Test
    fun malformedTextParsesToNull() {
        assertNull(JsonUtils.parse("{\"a\":"))
        // parseObject returns null for valid JSON that is not an object.
        assertNull(JsonUtils.parseObject("[1]"))
        assertNull(JsonUtils.parse(null))
        assertEquals(JsonPrimitive(1), JsonUtils.getElement(JsonUtils.parse("""{"a":1}"""), "a"))
    }
}
