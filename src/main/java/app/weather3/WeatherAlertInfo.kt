/*
 * Tracks, for one alert id, whether the user has read it and been notified of it, and when the
 * record expires. Each setter changes a flag only when the value differs, marks the record dirty
 * and flushes at once, so changeEvent fires with this object after every real change. writeJson
 * and fromJson carry the id, the formatted expiration and both flags between the object and JSON.
 */
package app.weather3

import report.ErrorReporter
import time.TimeUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.event.EventDispatcher
import util.json.JsonUtils

class WeatherAlertInfo(val id: String, private val expirationGmt: Long) {
    private fun markDirty() {
        dirty = true
    }

    fun flushChanges() {
        if (dirty) {
            dirty = false
            changeEvent.dispatch(this)
        }
    }

    fun isExpired(): Boolean {
        // An unset expiration throws IllegalStateException; WeatherAlerts.removeExpired catches
        // this and keeps such a record.
        if (TimeUtils.isUnset(expirationGmt)) error("expirationGmt is NaN")

        val now = TimeUtils.now()
        // The comparison is strict, so at exactly now == expirationGmt the record still counts as
        // live.
        return now > expirationGmt
    }

    fun getNotified(): Boolean {
        return notified
    }

    fun getRead(): Boolean {
        return read
    }

    /** Nothing in the app mutes or dismisses an alert, so every alert may be notified. */
    fun isMuted(): Boolean = false

    fun isDismissed(): Boolean = false

    fun setNotified(notified: Boolean) {
        // Writing the same value is a no-op, so listeners only hear about real changes.
        if (this.notified == notified)
            return

        this.notified = notified
        markDirty()
        flushChanges()
    }

    fun setRead(read: Boolean) {
        if (this.read == read)
            return

        this.read = read
        markDirty()
        flushChanges()
    }

    fun writeJson(json: MutableMap<String, JsonElement>) {
        JsonUtils.putString(json, "id", id)
        JsonUtils.putString(json, "expires", TimeUtils.formatTimestamp(expirationGmt))
        JsonUtils.putBoolean(json, "read", read)
        JsonUtils.putBoolean(json, "notified", notified)
    }


    /**
     * The three flags start false; dirty is true only between markDirty and the flushChanges call
     * that follows it in each setter.
     */
    private var read = false
    private var notified = false
    private var dirty = false
    @JvmField
    var changeEvent = EventDispatcher<Any?>()

    companion object {
        fun fromJson(json: JsonObject): WeatherAlertInfo? {
            val id = JsonUtils.findString(json, "id")

            // A record lacking "id" or "expires" is reported and skipped by returning null, and
            // the caller ignores it.
            if (id == null) {
                ErrorReporter.report(IllegalStateException("id missing"))
                return null
            }

            val sExpirationGmt = JsonUtils.findString(json, "expires")
            if (sExpirationGmt == null) {
                ErrorReporter.report(IllegalStateException("expires missing"))
                return null
            }

            // The parsed time is not checked here; if it is unset, isExpired throws later.
            val expirationGmt = TimeUtils.parseTime(sExpirationGmt)

            val warningInfo = WeatherAlertInfo(id, expirationGmt)
            // The setters dispatch here before any listener can be attached to the new instance,
            // so restoring flags notifies no one.
            warningInfo.setRead(JsonUtils.getBoolean(json, "read", false))
            warningInfo.setNotified(JsonUtils.getBoolean(json, "notified", false))

            return warningInfo
        }
    }
}
