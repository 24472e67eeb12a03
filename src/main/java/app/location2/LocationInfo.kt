/*
 * Holds location state: coordinates, a location id with its city-id timestamps, altitude,
 * accuracy, landscape, season, and the provider ids for "current" and "forecast" requests. Most
 * reads and writes run checkNotLoading, which calls Clock.threadController().checkThread() except
 * while readJson is populating fields. Each setter that changes a value lazily creates one shared
 * StateFlags delta, and most also set its enabled flag; flushChanges then hands that delta to
 * onChange listeners and starts over. writeJson and readJson move the same fields to and from
 * JSON, with readJson taking location fields from a separate last-known object when one is given.
 */
package app.location2

import report.ErrorReporter
import app.location.LocationManager2
import time.TimeUtils
import app.util.Clock
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.event.DeltaEvent
import rs.core.event.EventDispatcher
import rs.core.event.ItemSource
import util.json.JsonUtils

/**
 * Location details; changes are collected into a delta that [flushChanges] dispatches through [onChange].
 */
class LocationInfo {

    /**
     * True only while readJson runs; it turns off the thread check in checkNotLoading.
     */
    private var loading = false

    /**
     * Receives a DeltaEvent wrapping the pending StateFlags each time flushChanges finds one.
     */
    val onChange = EventDispatcher<DeltaEvent>()

    /**
     * Only set together with longitude, through setCoordinates.
     */
    var latitude = Double.NaN
        get() {
            checkNotLoading()
            return field
        }
        private set

    var longitude = Double.NaN
        get() {
            checkNotLoading()
            return field
        }
        private set

    var locationId: String? = null
        get() {
            checkNotLoading()
            return field
        }
        set(value) {
            checkNotLoading()
            if (field == value) return
            field = value
            getOrCreateDelta().enabled = true
        }

    var firstCityIdTimestamp = 0L
        get() {
            checkNotLoading()
            return field
        }
        set(value) {
            checkNotLoading()
            if (field == value) return
            field = value
            getOrCreateDelta().enabled = true
        }

    var lastCityIdTimestamp = 0L
        get() {
            checkNotLoading()
            return field
        }
        set(value) {
            checkNotLoading()
            if (field == value) return
            field = value
            getOrCreateDelta().enabled = true
        }

    var altitude = Double.NaN
        get() {
            checkNotLoading()
            return field
        }
        set(value) {
            checkNotLoading()
            if (field == value) return
            field = value
            // Only creates the delta without setting enabled, as accuracy and setCoordinates also
            // do. Because NaN never equals NaN, assigning NaN when the field is already NaN still
            // reaches this line.
            getOrCreateDelta()
        }

    var accuracy = Float.NaN
        get() {
            checkNotLoading()
            return field
        }
        set(value) {
            checkNotLoading()
            if (field == value) return
            field = value
            getOrCreateDelta()
        }

    var landscape: String? = null
        get() {
            checkNotLoading()
            return field
        }
        set(value) {
            checkNotLoading()
            if (field == value) return
            field = value
            getOrCreateDelta().enabled = true
        }

    var landscapeOverridesLocation = false
        set(value) {
            checkNotLoading()
            if (field == value) return
            field = value
            getOrCreateDelta().enabled = true
        }

    var seasonId: String? = null
        get() {
            checkNotLoading()
            return field
        }
        set(value) {
            checkNotLoading()
            if (field == value) return
            field = value
            getOrCreateDelta().enabled = true
        }

    private var currentProviderId: String? = null
    private var forecastProviderId: String? = null
    /**
     * Pending changes since the last flushChanges; null when nothing has changed.
     */
    private var delta: StateFlags? = null

    /**
     * Outside loading, every access goes through Clock.threadController().check().
     */
    private fun checkNotLoading() {
        // Skipping the check here lets readJson assign fields through their setters without the
        // thread requirement.
        if (loading) return
        Clock.threadController().checkThread()
    }

    fun writeJson(parent: kotlin.collections.MutableMap<String, JsonElement>) {
        checkNotLoading()
        // Coordinates are written only as a pair; if either is NaN, neither key is emitted.
        if (!latitude.isNaN() && !longitude.isNaN()) {
            LocationManager2.formatLatitude(latitude).let { JsonUtils.putString(parent, "latitude", it) }
            LocationManager2.formatLongitude(longitude).let { JsonUtils.putString(parent, "longitude", it) }
        }
        if (!altitude.isNaN()) {
            LocationManager2.formatAltitude(altitude).let { JsonUtils.putString(parent, "altitude", it) }
        }
        if (!accuracy.isNaN()) {
            LocationManager2.formatAltitude(accuracy.toDouble()).let { JsonUtils.putString(parent, "accuracy", it) }
        }
        JsonUtils.putString(parent, "locationId", locationId)
        JsonUtils.putString(parent, "firstCityIdTimestamp", TimeUtils.formatTimestamp(firstCityIdTimestamp))
        JsonUtils.putString(parent, "lastCityIdTimestamp", TimeUtils.formatTimestamp(lastCityIdTimestamp))
        JsonUtils.putString(parent, "landscape", landscape)
        JsonUtils.putBoolean(parent, "landscapeOverridesLocation", landscapeOverridesLocation, false)
        JsonUtils.putString(parent, "currentProviderId", currentProviderId)
        JsonUtils.putString(parent, "forecastProviderId", forecastProviderId)
        JsonUtils.putString(parent, "seasonId", seasonId)
    }

    fun flushChanges() {
        checkNotLoading()
        val d = delta ?: return
        val e = DeltaEvent(ItemSource.defaultType(), d)
        // Cleared before dispatch, so listeners that change fields build a fresh delta instead of
        // adding to the one being delivered.
        delta = null
        onChange.dispatch(e)
    }

    fun getOrCreateDelta(): StateFlags {
        checkNotLoading()
        // Every change until the next flushChanges marks this same instance.
        var delta = delta
        if (delta == null) {
            delta = StateFlags()
            this.delta = delta
        }
        return delta
    }

    fun getProviderId(requestId: String): String? {
        checkNotLoading()
        // Only "current" and "forecast" are known; any other id yields null.
        return if (requestId == "current") currentProviderId
        else if (requestId == "forecast") forecastProviderId
        else null
    }

    fun setCoordinates(latitude: Double, longitude: Double) {
        checkNotLoading()
        // With NaN coordinates this comparison is false, so setting NaN again still creates a
        // delta.
        if ((this.latitude == latitude) && (this.longitude == longitude)) return
        this.latitude = latitude
        this.longitude = longitude
        getOrCreateDelta()
    }

    /**
     * Returns true if LocationInfo was populated successfully, else false.
     */
    fun readJson(json: JsonObject?, lastKnownJson: JsonObject?): Boolean {
        // Setters still run getOrCreateDelta while loading, so any field this call changes leaves
        // a pending delta for the next flushChanges.
        loading = true
        if (json == null) {
            return false
        }
        // Landscape and provider ids always come from json itself, never from lastKnownJson.
        landscape = JsonUtils.getString(json, "landscape")
        landscapeOverridesLocation = JsonUtils.getBoolean(json, "landscapeOverridesLocation", false)

        currentProviderId = JsonUtils.getString(json, "currentProviderId")
        forecastProviderId = JsonUtils.getString(json, "forecastProviderId")
        // Empty provider ids are stored as null, matching what setProviderId does.
        if (currentProviderId == "") currentProviderId = null
        if (forecastProviderId == "") forecastProviderId = null

        // Location fields are read from the second object when one is given.
        val lastKnown = lastKnownJson ?: json
        val latitude = JsonUtils.getDouble(lastKnown, "latitude")
        val longitude = JsonUtils.getDouble(lastKnown, "longitude")
        // Location id and city-id timestamps are taken only when both coordinates are present;
        // otherwise they keep their earlier values.
        if (!latitude.isNaN() && !longitude.isNaN()) {
            setCoordinates(latitude, longitude)
            locationId = JsonUtils.getString(lastKnown, "locationId")
            firstCityIdTimestamp = TimeUtils.parseTime(JsonUtils.getString(lastKnown, "firstCityIdTimestamp"))
            lastCityIdTimestamp = TimeUtils.parseTime(JsonUtils.getString(lastKnown, "lastCityIdTimestamp"))
        }

        // Unlike the block above, these three are overwritten from lastKnown whether or not
        // coordinates were found.
        altitude = JsonUtils.getDouble(lastKnown, "altitude")
        accuracy = JsonUtils.getFloat(lastKnown, "accuracy")
        seasonId = JsonUtils.getString(lastKnown, "seasonId")
        loading = false
        return true
    }

    fun setProviderId(requestId: String, value: String?) {
        checkNotLoading()
        var value = value
        // An empty id is reported to ErrorReporter along with the requestId, then treated as null.
        if ("" == value) {
            val error = IllegalStateException("LocationInfo.setProviderId(), providerId is empty string")
            ErrorReporter.setExtra("requestId", requestId)
            ErrorReporter.report(error)
            value = null
        }
        // For an unknown requestId, getProviderId gives null, so setProviderId("other", null)
        // returns here silently while a non-null value reaches the throw below.
        if (getProviderId(requestId) == value) return
        if (requestId == "current") {
            currentProviderId = value
        } else if (requestId == "forecast") {
            forecastProviderId = value
        } else {
            throw IllegalStateException("Unexpected providerId=$value")
        }
        getOrCreateDelta().enabled = true
    }

    override fun toString(): String {
        checkNotLoading()
        return "locatoinId=" + locationId + " latitude=" + latitude + "\nlongitude=" + longitude + "\naltitude=" + altitude + "\naccuracy=" + accuracy + "\nlandscape=" + landscape + "\ncurrentProviderId=" + currentProviderId + "\nforecastProviderId=" + forecastProviderId + "\nseasonId=" + seasonId
    }

}
