/*
 * Keeps one WeatherAlertInfo per alert id, in insertion order, and folds changes in any of them
 * into a single changeEvent from the collection. upsertAlert and loadJson subscribe onInfoChange
 * to each record they add, and that handler only sets dirty. flushChanges first drops expired
 * records, then dispatches once if anything changed. writeJson and loadJson round-trip the map as
 * an "alerts" array.
 */
package app.weather3

import alerts.WeatherAlert
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.event.EventDispatcher2
import util.json.JsonUtils

/**
 * Keeps weather alert infos by id.
 */
class WeatherAlerts {
    private var alerts: MutableMap<String, WeatherAlertInfo> = LinkedHashMap()

    fun getAlert(id: String): WeatherAlertInfo? {
        return alerts[id]
    }

    fun upsertAlert(alert: WeatherAlert): WeatherAlertInfo {
        var info = alerts[alert.getId()]
        if (info == null) {
            // New alert. Save it in the cache for now without "read" and "notified" flags.
            val expires = alert.getEndGmt() + 86400000L
            info = WeatherAlertInfo(alert.getId(), expires)
            // An id already present returns the stored record as is, with its expiration unchanged
            // by the new alert.
            info.changeEvent.add(::onInfoChange)
            alerts[alert.getId()] = info
        }

        return info
    }

    fun loadJson(json: JsonElement?) {
        val infos = JsonUtils.getArray(json, "alerts")

        // Records are loaded into a fresh map that is swapped in at the end; a repeated id
        // overwrites the earlier entry.
        val dst: MutableMap<String, WeatherAlertInfo> = LinkedHashMap()

        infos?.let {
            for (infoJson in it) {
                // Each array element must be a JSON object, or the cast throws.
                val info = WeatherAlertInfo.fromJson(infoJson as JsonObject)
                if (info != null) {
                    dst[info.id] = info
                    info.changeEvent.add(::onInfoChange)
                }
            }
        }

        // Loading does not set dirty, so no changeEvent follows a load.
        this.alerts = dst
    }

    fun writeJson(json: MutableMap<String, JsonElement>) {
        val array: MutableList<JsonElement> = ArrayList()

        for (entry in alerts.entries) {
            val info = entry.value

            val infoMap: MutableMap<String, JsonElement> = LinkedHashMap()
            info.writeJson(infoMap)

            val warningInfoJson = JsonObject(infoMap)
            array.add(warningInfoJson)
        }

        JsonUtils.putJson(json, "alerts", JsonArray(array))
    }

    private fun onInfoChange(info: Any?) {
        markDirty()
    }

    private fun markDirty() {
        dirty = true
    }

    fun flushChanges() {
        removeExpired()
        if (dirty) {
            dirty = false
            changeEvent.dispatch()
        }
    }

    private fun removeExpired() {
        val alerts = alerts
        // Iterating over a copy of the keys lets entries be removed from the map inside the loop.
        for (id in alerts.keys.toSet()) {
            val info = alerts[id]
            // If isExpired throws because the expiration is unset, the record counts as not
            // expired and is kept.
            if (info == null || !(try { info.isExpired() } catch (e: Exception) { false })) {
                continue
            }
            // Removing an expired record does not set dirty, so expiry alone fires no changeEvent.
            info.changeEvent.remove(::onInfoChange)
            alerts.remove(id)
        }
    }

    fun getAlerts(): Map<String, WeatherAlertInfo> {
        // This returns the live internal map, not a copy, and it is replaced wholesale by
        // loadJson.
        return alerts
    }

    private var dirty = false
    @JvmField
    var changeEvent = EventDispatcher2()
}
