/*
 * Base class for one cached weather result: it holds the metadata shared by every kind of record,
 * while subclasses supply copying and the reading and writing of the weather payload. readJson and
 * toJson form the persisted round trip, with the payload under "weather" and the metadata fields
 * beside it. Download times are kept as formatted timestamp strings, pulled back to now when they
 * lie in the future, and converted to milliseconds on demand. Freshness is measured from the last
 * successful download in two ways: isUpdated adds the server max age plus a margin, while
 * isExpired uses fixed limits per request id.
 */
package weather

import kotlinx.serialization.json.jsonObject
import report.ErrorReporter
import time.TimeUtils
import util.ErrorJson
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.RsError
import util.json.JsonUtils

/**
 * locationId and requestId can be replaced by readJson, while providerId is fixed at construction
 * and is never read from JSON.
 */
abstract class WeatherCacheRecord(private var locationId: String, private var requestId: String, private val providerId: String) {
    @JvmField
    var dirty: Boolean = false
    @JvmField
    var error: RsError? = null
    @JvmField
    var expireAgeSec: Long = 0L
    @JvmField
    var hasWeather: Boolean = false
    @JvmField
    var stationId: String? = null

    private var downloadTime: String? = null
    private var requestTag: String? = null
    private var successfulDownloadTime: String? = null

    companion object {
        fun formatTime(gmt: Long): String {
            return TimeUtils.formatTimestamp(gmt)
        }
    }

    /**
     * Copies through the subclass's copyRecord, then copies the base fields listed here; dirty and
     * requestTag are not copied.
     */
    fun clone(): Any {
        val result = copyRecord()
        result.setDownloadTime(downloadTime)
        result.setSuccessfulDownloadTime(successfulDownloadTime)
        result.expireAgeSec = expireAgeSec
        result.error = error
        result.stationId = stationId
        result.hasWeather = hasWeather
        return result
    }

    protected abstract fun copyRecord(): WeatherCacheRecord

    protected abstract fun readWeatherData(json: JsonObject?)

    open fun writeWeatherFields(json: MutableMap<String, JsonElement>) {
    }

    fun getDownloadTime(): String? {
        return this.downloadTime
    }

    /**
     * Returns 0 when no download time is set or it is empty.
     */
    fun getDownloadMillis(): Long {
        val time = downloadTime
        return if (time == null || time == "") 0L else TimeUtils.parseTime(time)
    }

    fun getLocationId(): String {
        return this.locationId
    }

    /**
     * Example: an expireAgeSec of 600 gives 665, and -1 gives 1800.
     */
    fun getMaxAge(): Long {
        return getMaxAgeSec(this.expireAgeSec)
    }

    fun getProviderId(): String {
        return this.providerId
    }

    fun getRequestId(): String {
        return this.requestId
    }

    fun getRequestTag(): String? {
        return this.requestTag
    }

    /**
     * A record with no successful download never counts as expired. Otherwise the limit is one
     * hour for current and eight hours for forecast and nowcasting, so a forecast last fetched
     * nine hours ago is expired. Any other request id throws.
     */
    fun isExpired(): Boolean {
        val now = TimeUtils.now()
        val downloadTime = getSuccessfulDownloadMillis()
        if (downloadTime == 0L) {
            return false
        }

        val timeOut = when (requestId) {
            "current" -> {
                3600000L
            }

            "forecast", "nowcasting" -> {
                28800000L
            }
            else -> {
                val info = "Unexpected requestId=$requestId"
                throw IllegalStateException(info)
            }
        }
        return now - downloadTime > timeOut
    }

    fun isUpdatedNow(): Boolean {
        return isUpdated()
    }

    open fun parseExtra(json: JsonObject?) {
    }

    /**
     * Missing ids default to empty strings. An unrecognised request id is only reported:
     * locationId and requestId have already been overwritten, but the times, error, station and
     * payload keep their previous values.
     */
    fun readJson(json: JsonObject?) {
        locationId = JsonUtils.getString(json, "locationId", "")
        requestId = JsonUtils.getString(json, "requestId", "")
        if (requestId != "current" && requestId != "forecast" && requestId != "nowcasting") {
            val errorReporter = ErrorReporter
            errorReporter.put("requestId", requestId)
            val errorMessage = "unexpected requestId"
            errorReporter.report(IllegalStateException(errorMessage))
        } else {
            var weatherJson: JsonObject?
            parseExtra(json)
            // The payload is read from "weather" or, when that is missing, from "weatherModel";
            // parseExtra has already been given the whole object.
            weatherJson = json?.get("weather")?.let { it.jsonObject }
            if (weatherJson == null) {
                weatherJson = json?.get("weatherModel")?.let { it.jsonObject }
            }
            hasWeather = weatherJson != null
            if (weatherJson != null) {
                readWeatherData(weatherJson)
            }
            setSuccessfulDownloadTime(JsonUtils.findString(json, "successfulDownloadTime"))
            setDownloadTime(JsonUtils.findString(json, "downloadTime"))
            expireAgeSec = JsonUtils.getInt(json, "expireAgeSec", 0).toLong()
            val errorJson = JsonUtils.getObject(json, "error")
            if (errorJson != null) {
                // An absent error object leaves any existing error in place.
                error = ErrorJson.read(errorJson)
            }
            stationId = JsonUtils.findString(json, "stationId")
        }
    }

    fun readWeather(json: JsonObject?) {
        readWeatherData(json)
    }

    abstract fun writeWeatherData(json: MutableMap<String, JsonElement>)

    /**
     * Payload-level fields are written only when hasWeather is set. The metadata is always written
     * after them, so a metadata key with the same name overwrites a payload-level one.
     */
    private fun writeJson(json: MutableMap<String, JsonElement>) {
        if (hasWeather) {
            writeWeatherFields(json)
            val weatherJson = mutableMapOf<String, JsonElement>()
            writeWeatherData(weatherJson)
            json["weather"] = JsonObject(weatherJson)
        }
        writeMeta(json)
    }

    private fun writeMeta(json: MutableMap<String, JsonElement>) {
        JsonUtils.putString(json, "locationId", locationId)
        JsonUtils.putString(json, "requestId", requestId)
        JsonUtils.putString(json, "successfulDownloadTime", successfulDownloadTime)
        JsonUtils.putString(json, "downloadTime", downloadTime)
        JsonUtils.putLong(json, "expireAgeSec", expireAgeSec)
        val err = error
        if (err != null) {
            val errJson = mutableMapOf<String, JsonElement>()
            ErrorJson.write(err, errJson)
            json["error"] = JsonObject(errJson)
        }
        JsonUtils.putString(json, "stationId", stationId)
    }

    // a time more than one second in the future is replaced by the current time
    private fun normalizeTime(isoTime: String?): String? {
        val gmt = TimeUtils.now()
        val totalMillis = if (isoTime == null || isoTime == "") 0L else TimeUtils.parseTime(isoTime)
        var result = isoTime
        // Example: with now at T, a time at T+5000 ms is replaced by now formatted, while one at
        // T+500 ms is kept; null and empty strings pass through unchanged.
        if (totalMillis != 0L && totalMillis > 1000 + gmt) {
            result = TimeUtils.formatTimestamp(gmt)
        }
        return result
    }

    private fun setDownloadTime(downloadTimeIsoString: String?) {
        this.downloadTime = normalizeTime(downloadTimeIsoString)
    }

    fun setDownloadTimeMillis(downloadTimeGmt: Long) {
        setDownloadTime(formatTime(downloadTimeGmt))
    }

    fun setRequestTag(requestTag: String?) {
        this.requestTag = requestTag
    }

    private fun setSuccessfulDownloadTime(isoTime: String?) {
        this.successfulDownloadTime = normalizeTime(isoTime)
    }

    fun setSuccessfulDownloadTimeMillis(successfulDownloadTimeGmt: Long) {
        setSuccessfulDownloadTime(formatTime(successfulDownloadTimeGmt))
    }

    /**
     * A maxAgeSec of -1 means the stored expireAgeSec is used. Without a successful download the
     * result is 0; otherwise it is that download time plus the adjusted age. Example: a success at
     * time S with expireAgeSec 600 expires at S + 665000 ms.
     */
    private fun getExpiryTime(maxAgeSec: Long): Long {
        val ageSec = if (maxAgeSec == -1L) expireAgeSec else maxAgeSec
        val timeIsoString = successfulDownloadTime
        return if (timeIsoString == null) {
            0L
        } else {
            val maxAge = getMaxAgeSec(ageSec)
            TimeUtils.parseTime(timeIsoString) + maxAge * 1000
        }
    }

    // -1 means unknown and falls back to 30 minutes; otherwise a 65 second margin is added
    private fun getMaxAgeSec(maxAgeSec: Long): Long {
        if (maxAgeSec == -1L) {
            return 1800L
        }
        return if (maxAgeSec == -1L) {
            1800L
        } else {
            65 + maxAgeSec
        }
    }

    private fun getSuccessfulDownloadMillis(): Long {
        val time = successfulDownloadTime
        return if (time == null || time == "") {
            0L
        } else {
            TimeUtils.parseTime(time)
        }
    }

    /**
     * True while now is at or before the expiry time; timeSpread, when not -1, replaces the stored
     * max age. Returns false when TimeUtils.isUnset treats the expiry time as unset.
     */
    fun isUpdated(timeSpread: Long = -1L): Boolean {
        val expiryTime = getExpiryTime(timeSpread)
        if (TimeUtils.isUnset(expiryTime)) {
            return false
        }
        return TimeUtils.now() <= expiryTime
    }

    fun toJson(): JsonObject {
        val json = mutableMapOf<String, JsonElement>()
        writeJson(json)
        return JsonObject(json)
    }

}
