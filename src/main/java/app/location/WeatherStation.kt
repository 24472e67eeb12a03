/*
 * Holds one weather station record (id, name, type, coordinates and distance), read from and
 * written to JSON maps. Setters and most methods assert the owning thread through ThreadObject.
 * fromJson builds a station with no thread controller, and the companion strips leading "PWS_" and
 * "MID_" prefixes to form short ids and display names.
 */
package app.location

import app.map.GeoPoint
import kotlinx.serialization.json.JsonObject
import report.ErrorReporter
import util.json.JsonUtils
import rs.core.thread.ThreadController
import rs.core.thread.ThreadObject

class WeatherStation private constructor(threadController: ThreadController?) : ThreadObject(threadController) {
    var id: String? = null
        set(value) {
                assertThread()
                field = null
                if (value != null) {
                    val index: Int = value.indexOf("pws:")
                    field = value
                    if (index != -1) {
                        field = value.substring(4)
                    }
                }
            }

    var name: String? = null
        set(value) {
                assertThread()
                field = value
            }

    /**
     * Defaults to "metar", both at construction and when the JSON has no "type"; isPwsOrMadis
     * tests it.
     */
    private var type: String? = "metar"

    /**
     * NaN until set. parseJson stores the "distance" value, while copy leaves the copy's distance
     * as NaN.
     */
    var distance = Float.NaN
        set(value) {
                assertThread()
                field = value
            }

    var coordinates: GeoPoint? = null
        set(value) {
                assertThread()
                field = value
            }

    /**
     * Recomputed on each read from id; lookupId returns the same value.
     */
    val shortId: String?
        get() {
            val id: String? = this.id
            return id?.let { StationIdHelper.toShortId(it) }
        }

    val lookupId: String?
        get() = shortId

    fun copy(): WeatherStation {
        // The copy keeps this station's thread controller, so its setters assert the same thread; a
        // sealed station is read from any thread, and its copy belongs to the copying thread.
        val result = WeatherStation(if (isSealed) null else this.threadController)
        result.id = this.id
        result.name = this.name
        result.type = this.type
        val c: GeoPoint? = this.coordinates
        result.coordinates = c?.copy()
        return result
    }

    fun hasId(): Boolean {
        assertThread()
        val id = checkNotNull(id)
        return "".contains(id)
    }

    fun isPwsOrMadis(): Boolean {
        assertThread()
        return ("pws" == type) || ("madis" == type)
    }

    /**
     * Returns false, and reports the JSON, when "id" is missing. Coordinates are set only when
     * both latitude and longitude are not NaN, so otherwise earlier coordinates are kept. The name
     * "PWS_ABC" is stored as "ABC".
     */
    fun parseJson(json: JsonObject?): Boolean {
        assertThread()
        if (json == null) return false
        val id: String? = JsonUtils.findString(json, "id")
        if (id == null) {
            ErrorReporter.warn("json", JsonUtils.toJsonString(json))
            ErrorReporter.report(IllegalArgumentException("id is null"))
            return false
        }
        this.id = id
        type = JsonUtils.findString(json, "type") ?: "metar"
        val name: String? = JsonUtils.findString(json, "name")
        this.name = name?.let { StationIdHelper.toDisplayName(it) }
        val latitude: Float = JsonUtils.findFloat(json, "latitude")
        val longitude: Float = JsonUtils.findFloat(json, "longitude")
        if (!latitude.isNaN() && !longitude.isNaN()) {
            coordinates = GeoPoint(latitude.toDouble(), longitude.toDouble())
        }
        distance = JsonUtils.findFloat(json, "distance")
        return true
    }

    override fun toString(): String {
        return "id=" + id + ", name=" + name
    }

    /**
     * Latitude and longitude are written as strings, and only when coordinates exist.
     */
    fun writeJson(map: MutableMap<String?, Any?>) {
        assertThread()
        JsonUtils.putString(map, "id", id)
        JsonUtils.putString(map, "name", name)
        JsonUtils.putString(map, "type", type)
        val pos: GeoPoint? = coordinates
        if (pos != null) {
            JsonUtils.putString(map, "latitude", pos.latitude.toString())
            JsonUtils.putString(map, "longitude", pos.longitude.toString())
        }
        JsonUtils.putFloat(map, "distance", distance)
    }

    companion object StationIdHelper {
        fun fromJson(json: JsonObject?): WeatherStation? {
            // Built with no thread controller; null is returned when parseJson rejects the input.
            val result = WeatherStation(null)
            return if (!result.parseJson(json)) null else result
        }

        fun toShortId(input: String): String {
            return stripPrefixes(input)
        }

        fun toDisplayName(input: String): String {
            return stripPrefixes(input)
        }

        /**
         * Each prefix is tested once, without regard to case, and in this order: "pws_mid_x"
         * becomes "x", but "mid_pws_x" becomes "pws_x".
         */
        fun stripPrefixes(input: String): String {
            var result = input
            if (result.uppercase().indexOf("PWS_") == 0) {
                result = result.substring(4)
            }
            if (result.uppercase().indexOf("MID_") == 0) {
                result = result.substring(4)
            }
            return result
        }
    }
}
