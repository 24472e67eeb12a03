/*
 * Holds the current conditions in a MomentWeather, together with the time they were observed and
 * how long they stay fresh, and serializes all of it. setWeatherId rewrites the sky from a fixed
 * set of condition ids and stamps the observation time. isExpired compares now with gmtObserved
 * plus expirationAgeMs, which defaults to 900,000 ms (15 minutes). setWeatherId, copyFrom, reset
 * and isExpired assert that they run on the thread taken at construction. Only notifyChanged and
 * reset set dirty and fire changeEvent.
 */
package app.weather3

import app.util.Clock
import kotlinx.serialization.json.jsonObject
import i18n.Localizer
import time.TimeUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.event.EventDispatcher
import util.json.JsonUtils

class WeatherCache {
    @JvmField
    var weatherId: String? = null


    /**
     * Writes the condition map under "weather", then "gmtObserved", "weatherId" and
     * "expirationAgeMs"; loadJson reads back the same keys.
     */
    private fun writeJson(dst: MutableMap<String, JsonElement>) {
        val weatherJson: MutableMap<String, JsonElement> = LinkedHashMap()
        condition.toMap(weatherJson)
        val weatherJsonObj = JsonObject(weatherJson)

        dst["weather"] = weatherJsonObj

        JsonUtils.putString(dst, "gmtObserved", TimeUtils.formatTimestamp(gmtObserved))
        JsonUtils.putString(dst, "weatherId", weatherId)
        JsonUtils.putLong(dst, "expirationAgeMs", expirationAgeMs)
    }

    fun notifyChanged() {
        dirty = true
        changeEvent.dispatch(this)
    }

    fun setWeatherId(weatherId: String) {
        this.weatherId = weatherId

        val thread = thread
        thread.assertThread()
        // The sky is reset before any branch runs, so an id outside the listed ones leaves a reset
        // sky with only description and source set.
        condition.sky.apply {
            this.reset()
            // For the three cloud-only ids, thunderstorm is switched off and precipitation is set
            // to "no".
            when (weatherId) {
                "clear",
                "partlyCloudy",
                "overcast" -> {
                    thunderstorm.setHave(false)
                    precipitation.apply {
                        this.reset()
                        mode = "no"
                        this.intensity = null
                    }
                }
            }

            when (weatherId) {
                "clear" -> clouds.setText("clear")
                "partlyCloudy" -> clouds.setText("partlyCloudy")
                "overcast" -> clouds.setText("overcast")
            }

            // Every precipitation id also forces overcast clouds. For example, "snow" ends with
            // clouds "overcast" and precipitation mode "snow".
            when (weatherId) {
                "thunderstorm",
                "snowAndRain",
                "rain",
                "snow" -> clouds.setText("overcast")
            }

            when (weatherId) {
                "thunderstorm" -> {
                    precipitation.apply {
                        this.reset()
                        mode = "rain"
                        this.intensity = null
                    }
                    thunderstorm.setHave(true)
                }
                "snowAndRain" -> precipitation.apply {
                    this.reset()
                    mode = "snowAndRain"
                    this.intensity = null
                }
                "rain" -> precipitation.apply {
                    this.reset()
                    mode = "rain"
                    this.intensity = null
                }
                "snow" -> precipitation.apply {
                    this.reset()
                    mode = "snow"
                    this.intensity = null
                }
            }

            // localize returns null for an id that has no label.
            description.setText(localize(weatherId))
            this.source = condition.source
        }
        // The observation time becomes now, so the cache stays fresh for expirationAgeMs from this
        // call.
        gmtObserved = TimeUtils.now()
    }

    fun isExpired(): Boolean {
        thread.assertThread()
        // An unset observation time counts as expired.
        if (TimeUtils.isUnset(gmtObserved)) {
            return true
        }

        // For example, observed at 1,000,000 with the default age, it expires once now passes
        // 1,900,000; at exactly 1,900,000 it is still fresh.
        val gmtExpired = gmtObserved + expirationAgeMs
        val gmtNow = TimeUtils.now()
        return gmtNow > gmtExpired
    }

    fun loadJson(json: JsonObject) {
        val weatherJson = json["weather"]
        // A missing "weather" key passes null to updateFromJson.
        val weatherJsonObj = weatherJson?.let { it.jsonObject }
        condition.updateFromJson(weatherJsonObj)

        gmtObserved = TimeUtils.parseTime(JsonUtils.findString(json, "gmtObserved"))

        // An absent "expirationAgeMs" falls back to the 900,000 ms default.
        val expirationX = JsonUtils.getLong(json, "expirationAgeMs", 900000L)
        setExpirationAgeMs(expirationX)

        weatherId = JsonUtils.findString(json, "weatherId")
    }

    /**
     * Copies the observation time, age and condition, but not weatherId or the dirty flag.
     */
    fun copyFrom(src: WeatherCache) {
        val thread = thread
        thread.assertThread()

        gmtObserved = src.gmtObserved
        setExpirationAgeMs(src.expirationAgeMs)
        condition.copyFrom(src.condition)
    }

    fun toJson(): JsonObject {
        val dst: MutableMap<String, JsonElement> = LinkedHashMap()
        writeJson(dst)
        return JsonObject(dst)
    }

    fun reset() {
        val thread = thread
        thread.assertThread()

        // Resets the state to its defaults and then calls notifyChanged, so listeners see the
        // cleared state and dirty is set.
        gmtObserved = 0L
        setExpirationAgeMs(900000L)
        condition.clear()
        notifyChanged()
    }

    fun getDirty(): Boolean {
        return dirty
    }


    fun setExpirationAgeMs(expirationAgeMs: Long) {
        if (this.expirationAgeMs == expirationAgeMs) {
            return
        }
        this.expirationAgeMs = expirationAgeMs
    }

    fun setDirty(dirty: Boolean) {
        this.dirty = dirty
    }

    val changeEvent = EventDispatcher<WeatherCache>()
    @JvmField
    var gmtObserved = 0L
    private var expirationAgeMs = 900000L
    @JvmField
    val condition = MomentWeather()
    /**
     * The thread controller is captured once when the cache is built, and every assertThread call
     * checks against it.
     */
    private val thread = Clock.threadController() ?: Clock.mainThread()
    private var dirty = false

    init {
        condition.clear()
    }

    companion object {
        fun localize(weatherId: String): String? {
            // The id is looked up in the WeatherConditionNames label table; an id without an entry
            // yields null instead of a translation.
            val key = WeatherConditionNames.getConditionLabels()[weatherId] as String?
            if (key != null) {
                return Localizer.translate(key)
            }

            return null
        }

        /**
         * Reverses setWeatherId by checking whether source shows the feature that id would set.
         * Cloud ids check only the cloud text, and an unknown id gives false.
         */
        fun matches(weatherId: String, source: MomentWeather): Boolean {
            val sky = source.sky

            when (weatherId) {
                "thunderstorm" -> return sky.thunderstorm.getHave()
                "snowAndRain" ->
                    return sky.precipitation.mode == "snowAndRain"
                "rain" -> return sky.precipitation.mode == "rain"
                "snow" -> {
                    return sky.precipitation.mode == "snow"
                }
                "clear" -> return sky.clouds.textValue() == "clear"
                "partlyCloudy" -> return sky.clouds.textValue() == "partlyCloudy"
                "overcast" -> return sky.clouds.textValue() == "overcast"
            }

            return false
        }
    }
}
