package weather

import app.weather.model.Nowcast
import app.weather3.WeatherPeriod
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import time.TimeUtils
import util.json.JsonUtils

/**
 * The cached forecast (or nowcasting) of a location: the periods of the response, each a moment
 * weather between "start" and "end" (ISO times) under "intervals/interval", the report's update
 * time ("updateTime/value") and its nowcast link ("link").
 */
class ForecastWeatherRecord(locationId: String, requestId: String, providerId: String) :
    WeatherCacheRecord(locationId, requestId, providerId) {
    private var intervals: List<WeatherPeriod> = emptyList()
    private var nowcast: Nowcast? = null
    private var updateTime = 0L
    private var url: String? = null

    fun getIntervals(): List<WeatherPeriod> = intervals

    fun getNowcast(): Nowcast? = nowcast

    fun getUpdateTime(): Long = updateTime

    /** ForecastWeather counts days up to this time when set; the response names none, so 0 (the range end counts). */
    fun getForecastStart(): Long = 0L

    fun getUrl(): String? = url

    fun setUrl(url: String?) {
        this.url = url
    }

    fun readForecast(weather: JsonObject?) {
        readWeatherData(weather)
    }

    /**
     * The nowcasting section of a current-weather response: its own periods, with the update time
     * of the weather it came with.
     */
    fun readNowcasting(weather: JsonObject?, nowcasting: JsonObject?) {
        readWeatherData(nowcasting)
        updateTime = TimeUtils.parseTime(JsonUtils.findString(JsonUtils.findObject(weather, "updateTime"), "value"))
    }

    override fun copyRecord(): WeatherCacheRecord {
        val record = ForecastWeatherRecord(getLocationId(), getRequestId(), getProviderId())
        record.intervals = intervals
        record.nowcast = nowcast
        record.updateTime = updateTime
        record.url = url
        return record
    }

    override fun readWeatherData(json: JsonObject?) {
        hasWeather = json != null
        updateTime = TimeUtils.parseTime(JsonUtils.findString(JsonUtils.findObject(json, "updateTime"), "value"))
        val linkJson = JsonUtils.findObject(json, "link")
        nowcast = if (linkJson == null) null else Nowcast().also { it.readJson(linkJson) }
        val list = ArrayList<WeatherPeriod>()
        val array: JsonArray? = JsonUtils.getArray(json, "intervals/interval")
        var previous: WeatherPeriod? = null
        if (array != null) for (element in array) {
            val obj = element.jsonObject
            val period = WeatherPeriod()
            period.startMs = TimeUtils.parseTime(JsonUtils.findString(obj, "start"))
            period.endMs = TimeUtils.parseTime(JsonUtils.findString(obj, "end"))
            period.weather.updateFromJson(obj)
            previous?.next = period
            previous = period
            list.add(period)
        }
        intervals = list
    }

    override fun writeWeatherData(json: MutableMap<String, JsonElement>) {
        if (!TimeUtils.isUnset(updateTime)) {
            JsonUtils.putValue(json, "updateTime", JsonObject(mapOf("value" to JsonPrimitive(TimeUtils.formatTimestamp(updateTime)))))
        }
        nowcast?.let { JsonUtils.putValue(json, "link", it.toJson()) }
        val array = intervals.map { period ->
            val map = LinkedHashMap<String, JsonElement>()
            period.weather.toMap(map)
            JsonUtils.putString(map, "start", TimeUtils.formatTimestamp(period.startMs))
            JsonUtils.putString(map, "end", TimeUtils.formatTimestamp(period.endMs))
            JsonObject(map)
        }
        JsonUtils.putValue(json, "intervals", JsonObject(mapOf("interval" to JsonArray(array))))
    }
}
