/*
 * Caches a location's current weather with its alert report: readWeatherData fills the moment
 * weather and sets hasWeather, parseExtra takes the "alertReport" object, and the write methods
 * put both back as JSON. The alert JSON is kept as it came, beside its parsed AlertReport.
 */
package weather

import alerts.AlertReport
import app.weather3.MomentWeather
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import util.json.JsonUtils

typealias CachedWeatherResult = CurrentWeatherRecord
typealias WeatherCacheEntry = CurrentWeatherRecord
typealias WeatherCacheRecordBase = CurrentWeatherRecord
typealias AlertCacheRecord = CurrentWeatherRecord

/**
 * The cached current weather of a location: the moment weather of the response, and the alert
 * report that came with it ("alertReport", kept as the server sent it to be written back).
 */
class CurrentWeatherRecord(locationId: String, requestId: String, providerId: String) :
    WeatherCacheRecord(locationId, requestId, providerId) {
    @JvmField
    val weather = MomentWeather()
    /**
     * This raw object is what writeWeatherFields stores and copyRecord reads again; the parsed
     * report is never turned back into JSON.
     */
    private var alertReportJson: JsonObject? = null
    var alertReport: AlertReport? = null
        private set

    fun readAlertReport(json: JsonObject?) {
        alertReportJson = json
        // A null object clears both the raw JSON and the report.
        alertReport = if (json == null) null else AlertReport(json, getLocationId())
    }

    override fun copyRecord(): WeatherCacheRecord {
        val record = CurrentWeatherRecord(getLocationId(), getRequestId(), getProviderId())
        record.weather.copyFrom(weather)
        // Reading the kept JSON again gives the copy its own AlertReport for the same location.
        record.readAlertReport(alertReportJson)
        return record
    }

    override fun readWeatherData(json: JsonObject?) {
        weather.updateFromJson(json)
        hasWeather = json != null
    }

    override fun parseExtra(json: JsonObject?) {
        readAlertReport(JsonUtils.getObject(json, "alertReport"))
    }

    override fun writeWeatherFields(json: MutableMap<String, JsonElement>) {
        JsonUtils.putValue(json, "alertReport", alertReportJson)
    }

    override fun writeWeatherData(json: MutableMap<String, JsonElement>) {
        weather.toMap(json)
    }

    override fun toString(): String = "CurrentWeatherRecord ${getLocationId()}/${getProviderId()}, hasWeather=$hasWeather"
}
