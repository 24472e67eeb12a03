/*
 * Holds one location parsed from server JSON: identity, position, time zone offset, season map,
 * provider ids, weather station and landscape list. Every public accessor except a few plain
 * properties calls assertThread, so the object must be used from its owning thread. A JsonObject
 * enters through a constructor or readJson, is turned into fields by parseLocation and goes back
 * out through writeJson in the same key names. readJson also covers provider ids and the station,
 * which parseLocation leaves alone. setProviderId, setStation and resetEDigest raise the dirty
 * flag, and apply clears it.
 */
package app.location

import app.map.GeoPoint
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import report.ErrorReporter
import app.season.SeasonMap
import app.time.MathUtils
import util.json.JsonUtils
import rs.core.severe
import rs.core.thread.ThreadController
import rs.core.thread.ThreadedObject

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class Location2 : ThreadedObject {
    /**
     * True after a real change through resetEDigest, setProviderId or setStation, until apply is
     * called. Parsing and copyFrom leave it unchanged.
     */
    val isDirty: Boolean
        get() {
            assertThread()
            return dirty
        }

    /**
     * Set only by parseLocation or copyFrom, so reading id, name or path before either has run
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var _id: String

    val id: String
        get() {
            assertThread()
            return _id
        }

    private lateinit var _name: String

    val name: String
        get() {
            assertThread()
            return _name
        }

    private lateinit var _path: String

    val path: String
        get() {
            assertThread()
            return _path
        }

    /**
     * Left unset when parseLocation stops early because latitude or longitude is NaN. writeJson
     * and defaultSeasonMap then throw on access.
     */
    private lateinit var _earthPosition: GeoPoint

    val earthPosition: GeoPoint
        get() {
            assertThread()
            return _earthPosition
        }

    var cityId: String? = null
        private set

    var eCityDigest: String? = null
        private set

    /**
     * Stays 0 until a parsed "e_time_zone" is not NaN, or until setTimeZoneOffset or copyFrom sets
     * it.
     */
    private var timeZoneOffset = 0.0f

    var eDigest: String? = null
        get() {
            assertThread()
            return field
        }
        private set

    var featureCode: String? = null

    /** The server covers this location with its radar ("radar" in the location JSON). */
    var hasRadar = false
        get() {
            assertThread()
            return field
        }
        private set


    private var _station: WeatherStation? = null
    /**
     * The shortId of the first landscape whose geonameId equals this location's id. It is only
     * assigned when such a match exists.
     */
    var landscapeId: String? = null
        get() {
            assertThread()
            return field
        }
        private set
    /**
     * NaN marks a missing elevation, and writeJson then leaves the "elevation" key out.
     */
    var elevation = Double.NaN
        private set

    var seasonMap: SeasonMap? = null
        get() {
            assertThread()
            return field
        }
        private set

    private var currentProviderId: String? = null
    private var forecastProviderId: String? = null

    var landscapes: Array<Landscape>? = null
        get() {
            assertThread()
            return field
        }
        private set

    private var dirty = false


    /** Parses [o] when it is given. */
    constructor(o: JsonObject? = null)  {
        if (o != null) parseLocation(o)
    }

    /** Parses [o] when it is given. */
    constructor(o: JsonObject?, t: ThreadController) : super(t) {
        if (o != null) parseLocation(o)
    }

    fun setTimeZoneOffset(e: Float) {
        assertThread()
        timeZoneOffset = e
    }

    /** Clears the dirty flag. */
    fun apply() {
        assertThread()
        dirty = false
    }


    /**
     * Marks the location dirty, which a parse that changes eDigest does not do.
     */
    fun resetEDigest() {
        assertThread()
        eDigest = ""
        dirty = true
    }

    /**
     * "nowcasting" always answers with a fixed id, while "current" and "forecast" answer with
     * stored values that may be null. Any other request id adds context to the error report and
     * throws.
     */
    fun getProviderId(requestId: String): String? {
        assertThread()
        return when (requestId) {
            "current" -> currentProviderId
            "forecast" -> forecastProviderId
            "nowcasting" -> "foreca-nowcasting"
            else -> {
                ErrorReporter.addContext("requestId", requestId)
                throw IllegalArgumentException("requestId unexpected")
            }
        }
    }

    val station: WeatherStation?
        get() {
            assertThread()
            return _station
        }

    fun getTimeZoneOffset(): Float {
        assertThread()
        return timeZoneOffset
    }

    /**
     * Reads location data, provider ids and station.
     *
     * @return true, if the earth position was parsed.
     */
    fun readJson(o: JsonObject): Boolean {
        assertThread()
        val ok = parseLocation(o)
        currentProviderId = JsonUtils.getString(o, "currentProviderId")
        forecastProviderId = JsonUtils.getString(o, "forecastProviderId")
        val stationObject = JsonUtils.getObject(o, "station")
        // If the parsed station has the same id as the current one, setStation keeps the existing
        // object and drops the parsed one. The null-id check below therefore looks at whichever
        // station is held.
        setStation(WeatherStation.fromJson(stationObject))

        val s = station
        if (s != null && s.id == null) {
            ErrorReporter.addContext("serverLocationId", id)
            ErrorReporter.report(IllegalStateException("Station parse error, id is null"))
        }

        return ok
    }

    /**
     * Parse Location information from JSon object.
     *
     * @return true, if the earth position was parsed.
     */
    private fun parseLocation(o: JsonObject): Boolean {
        assertThread()
        this._id = checkNotNull(CityIdResolver.normalizeId(JsonUtils.getString(o, "id")))
        this._name = JsonUtils.getString(o, "name") ?: throw IllegalStateException("name is null")
        this._path = JsonUtils.getString(o, "path") ?: throw IllegalStateException("path is null")
        this.cityId = JsonUtils.getString(o, "city")
        // A city equal to the location itself, after normalization, is reported and dropped. For
        // example, id and city both normalizing to the same value leave cityId null, and hasCity
        // returns false.
        if (CityIdResolver.normalizeId(this.id) == CityIdResolver.normalizeId(this.cityId)) {
            ErrorReporter.addContext("cityId", this.cityId)
            ErrorReporter.report(IllegalStateException("cityId matches regionId"))
            this.cityId = null

        }
        this.eCityDigest = JsonUtils.getString(o, "e_city_digest")
        val latS = JsonUtils.getFloat(o, "latitude")
        val lonS = JsonUtils.getFloat(o, "longitude")
        if (latS.isNaN() || lonS.isNaN()) {
            return false
        }
        this._earthPosition = GeoPoint(latS.toDouble(), lonS.toDouble())

        this.elevation = JsonUtils.getFloat(o, "elevation").toDouble()

        // A missing or unparsable value gives NaN and keeps the previous offset, so an earlier
        // offset survives a re-parse.
        val offset: Float = MathUtils.parseFloat(JsonUtils.getString(o, "e_time_zone"))
        if (!offset.isNaN()) {
            setTimeZoneOffset(offset)
        }

        // The default needs earthPosition, which is why this comes after the early return for a
        // missing position.
        this.seasonMap = SeasonMap(JsonUtils.getString(o, "season_map") ?: defaultSeasonMap())
        this.eDigest = JsonUtils.getString(o, "e_digest")
        this.featureCode = JsonUtils.getString(o, "feature_code")
        this.hasRadar = JsonUtils.getBoolean(o, "radar", false)

        // When "landscapes" is absent, both landscapes and landscapeId keep their previous values.
        val l = JsonUtils.getObject(o, "landscapes")
        if (l != null) {
            this.landscapes = parseLandscapes(l)

            if (this.landscapes != null) {
                for (ls in this.landscapes!!) {
                    if (this.id == ls.geonameId) {
                        this.landscapeId = ls.shortId
                        break
                    }
                }
            }
        }
        return true
    }

    private fun defaultSeasonMap(): String {
        assertThread()
        // Northern hemisphere
        if (earthPosition.latitude >= 0) return "03.10 spring/06.01 summer/10.01 autumn/11.05 winter"

        return "03.10 autumn/06.01 winter/08.01 spring/11.05 summer"
    }

    /**
     * Accepts "l" as either an array or a single object. A single object is wrapped into a
     * one-element array. A missing "l" is reported and gives null.
     */
    private fun parseLandscapes(n: JsonObject): Array<Landscape>? {
        assertThread()
        val node = JsonUtils.getElement(n, "l")
        if (node == null) {
            ErrorReporter.report(IllegalArgumentException("\"l\" node missing"))
            return null
        }
        val lsa: JsonArray

        if (node is JsonArray) {
            lsa = node
        } else {
            val l2 = ArrayList<JsonElement>()
            l2.add(node as JsonObject)
            lsa = JsonArray(l2)
        }
        val l = ArrayList<Landscape>()
        lsa.forEach { o ->
            val jobject = o.jsonObject
            val r = Landscape()
            val short = JsonUtils.getString(jobject, "id")
            if (short == null) {
                ErrorReporter.addContext("locationId", this.id)
                ErrorReporter.report(IllegalStateException("shortId is null"))
                // An entry without "id" is reported and skipped, so the result can be shorter than
                // the input, and even empty.
                return@forEach
            }
            r.shortId = short

            r.name = JsonUtils.getString(jobject, "name")
            r.geonameId = CityIdResolver.normalizeId(JsonUtils.getString(jobject, "geoname_id"))
            r.version = JsonUtils.getInt(jobject, "v", 1)
            val views = JsonUtils.getArray(jobject, "views")
            if (views != null) {
                // Each view id is the primitive's string content. A non-primitive element makes
                // jsonPrimitive throw.
                val viewIds = Array(views.size) {
                    val jn = views[it]
                    jn.jsonPrimitive.content
                }
                r.views = viewIds
            }
            l.add(r)

        }
        return l.toTypedArray()
    }

    fun hasCity(): Boolean {
        assertThread()
        return cityId != null
    }

    val requireCityId: String
        get() = checkNotNull(cityId)

    /**
     * Writes the keys that parseLocation and readJson read. Latitude, longitude and elevation go
     * out as strings, and "radar" is written only when it differs from false.
     */
    fun writeJson(o: MutableMap<String, JsonElement>) {
        assertThread()
        JsonUtils.putString(o, "id", id)
        JsonUtils.putString(o, "name", name)
        JsonUtils.putString(o, "path", path)
        JsonUtils.putString(o, "city", cityId)
        JsonUtils.putString(o, "e_city_digest", eCityDigest)
        JsonUtils.putBooleanOptional(o, "radar", hasRadar, false)
        val ep: GeoPoint = _earthPosition
        JsonUtils.putString(o, "latitude", ep.latitude.toString())
        JsonUtils.putString(o, "longitude", ep.longitude.toString())
        if (!java.lang.Double.isNaN(this.elevation)) {
            JsonUtils.putString(o, "elevation", elevation.toString())
        }
        JsonUtils.putString(o, "e_time_zone", MathUtils.formatFloat(getTimeZoneOffset()))
        // A null season map is only flagged through severe, and the write below still runs.
        if (seasonMap == null) severe("seasonMap is null")
        JsonUtils.putString(o, "season_map", seasonMap.toString())
        JsonUtils.putString(o, "e_digest", this.eDigest)
        JsonUtils.putString(o, "feature_code", this.featureCode)

        JsonUtils.putString(o, "currentProviderId", this.currentProviderId)
        JsonUtils.putString(o, "forecastProviderId", this.forecastProviderId)
        val s = this.station
        if (s != null) {
            // The station object is placed under "station" first, and the station then fills jOs.
            val jOs = LinkedHashMap<String, JsonElement>()
            JsonUtils.putObject(o, "station", JsonObject(jOs))
            s.writeJson(jOs as MutableMap<String?, Any?>)
        }

        writeLandscapes(o)
    }

    /**
     * Writes nothing when landscapes is null. Otherwise it writes {"landscapes":{"l":[...]}},
     * always as an array, and fills jLs after wrapping it.
     */
    private fun writeLandscapes(jOs0: MutableMap<String, JsonElement>) {
        assertThread()
        val landscapes = this.landscapes ?: return
        val jOs = LinkedHashMap<String, JsonElement>()
        jOs0["landscapes"] = JsonObject(jOs)
        val jLs = ArrayList<JsonElement>()
        jOs["l"] = JsonArray(jLs)
        for (ls in landscapes) {
            // A failure on one landscape is reported and that entry is left out, and the loop goes
            // on with the rest.
            try {
                val jL = LinkedHashMap<String, JsonElement>()
                JsonUtils.putString(jL, "id", ls.shortId)
                JsonUtils.putString(jL, "name", ls.name)
                JsonUtils.putString(jL, "geoname_id", ls.geonameId)
                JsonUtils.putInt(jL, "v", ls.version)
                if (ls.views != null) {
                    val jBs = ArrayList<JsonElement>()
                    for (view in ls.views!!) {
                        jBs.add(JsonPrimitive(view))
                    }
                    jL["views"] = JsonArray(jBs)
                }
                jLs.add(JsonObject(jL))
            } catch (e: Exception) { ErrorReporter.report(e) }
        }
    }

    /**
     * The station, earth position and season map are copied through copy(). The landscapes array
     * is new, but it holds the same Landscape instances, so a change to isLocked or isActive shows
     * in both locations. The dirty flag is not changed.
     */
    fun copyFrom(ob: Location2) {
        assertThread()
        this._id = ob.id
        this._name = ob.name
        this._path = ob.path
        this.cityId = ob.cityId
        this.eCityDigest = ob.eCityDigest
        setTimeZoneOffset(ob.getTimeZoneOffset())
        this.eDigest = ob.eDigest
        this.featureCode = ob.featureCode
        this.hasRadar = ob.hasRadar
        this.currentProviderId = ob.currentProviderId
        this.forecastProviderId = ob.forecastProviderId
        this.landscapeId = ob.landscapeId
        this.landscapes = copyLandscapes(ob.landscapes)
        setStation(ob.station?.copy())
        this._earthPosition = ob._earthPosition.copy()
        this.elevation = ob.elevation
        this.seasonMap = ob.seasonMap?.copy()
    }

    private fun copyLandscapes(landscapes: Array<Landscape>?): Array<Landscape>? {
        if (landscapes == null) {
            return null
        }
        // clone already holds the same references, and the loop assigns them again, so no
        // Landscape is duplicated.
        val result = landscapes.clone()
        for (i in landscapes.indices) {
            result[i] = landscapes[i]
        }
        return result
    }

    /**
     * getProviderId runs first, so an unknown request id throws there. For "nowcasting", passing
     * "foreca-nowcasting" returns quietly and any other value reaches the else branch and throws.
     * Dirty is set only when the stored id changes.
     */
    fun setProviderId(requestId: String, newId: String?) {
        assertThread()
        val old = getProviderId(requestId)
        if (old == newId) return
        when (requestId) {
            "current" -> currentProviderId = newId
            "forecast" -> forecastProviderId = newId
            else -> {
                ErrorReporter.addContext("requestId", requestId)
                throw IllegalArgumentException("requestId unexpected")

            }
        }
        dirty = true
    }

    fun setStation(p: WeatherStation?) {
        assertThread()
        // Setting the same reference, or a non-null station whose id equals the current one,
        // counts as no change. The old station is kept and the flag is not raised.
        if (this._station == p) return
        if (p != null && _station != null && _station?.id == p.id) return

        // The old station is detached before the new one is attached, so at most one station is
        // registered as an inter-thread child.
        _station?.let { removeInterThreadChild(it) }
        _station = p
        p?.let { addInterThreadChild(it) }

        dirty = true
    }

    companion object {

    }

    /**
     * Equality and hash use only shortId, so two landscapes with the same id but different names
     * or views are equal.
     */
    class Landscape {
        lateinit var shortId: String

        @JvmField
        var name: String? = null

        var geonameId: String? = null

        @JvmField
        var version = 1

        @JvmField
        var views: Array<String>? = null

        var isLocked = false
        var isActive = false

        fun hasView(viewId: String): Boolean {
            if (views != null) {
                for (view in views!!) {
                    if (view == viewId) {
                        return true
                    }
                }
            }
            return false
        }

        /**
         * Compares shortId after a plain cast, so an argument that is not a Landscape throws
         * ClassCastException instead of returning false.
         */
        override fun equals(o: Any?): Boolean {
            if (o == null) {
                return false
            }
            if (this === o) {
                return true
            }
            val landscape = o as Landscape
            return shortId == landscape.shortId
        }

        override fun hashCode(): Int {
            return shortId.hashCode()
        }
    }


}
