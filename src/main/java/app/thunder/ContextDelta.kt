package app.thunder

import app.moment.MomentModelDelta

/**
 * What changed in a [LandscapeContext] since its last change event. Each flag names one thing;
 * [all] means everything is to be read again. The context collects the flags in
 * [LandscapeContext.requestDelta] and hands the delta to its listeners in a DeltaEvent.
 */
class ContextDelta {
    @JvmField
    var all = false
    @JvmField
    var light = false
    @JvmField
    var weather = false
    @JvmField
    var seasonChanged = false
    @JvmField
    var timeChanged = false
    @JvmField
    var windChanged = false
    @JvmField
    var location = false
    @JvmField
    var day = false
    @JvmField
    var skyChanged = false
    @JvmField
    var colorChanged = false
    @JvmField
    var visibility = false
    /** The display's visibility, the context's play state ([LandscapeContext.isVisible]), changed. */
    @JvmField
    var changed = false
    @JvmField
    var humidity = false
    @JvmField
    var isTemperatureChange = false
    @JvmField
    var landscapeChanged = false
    @JvmField
    var structureChanged = false
    @JvmField
    var infoChanged = false
    @JvmField
    var reloaded = false
    @JvmField
    var cultureChanged = false
    @JvmField
    var forced = false
    @JvmField
    var bodyChanged = false
    @JvmField
    var transformChanged = false
    @JvmField
    var stageChanged = false
    @JvmField
    var sizeChanged = false
    @JvmField
    var positionChanged = false

    /** The moment model's delta, when the model changed (forwarded by [LandscapeContext]). */
    @JvmField
    var moment: MomentModelDelta? = null
    val landscapeDelta get() = moment

    // The same flags under the other names that callers read.
    val fullUpdate get() = all
    val fullChange get() = all
    val allChanged get() = all
    val lightChanged get() = light
    val weatherChanged get() = weather
    val weatherUpdate get() = weather
    val isWeatherChange get() = weather
    val season get() = seasonChanged
    val time get() = timeChanged
    val timeUpdate get() = timeChanged
    fun isTimeChanged() = timeChanged
    fun isSkyChanged() = skyChanged
    val isSkyChange get() = skyChanged
    val colorsChanged get() = colorChanged
    /** The detail of the change: the moment model's delta, when the model changed. */
    val detail get() = moment
    /** A reload counts as a reset of the landscape's state. */
    val reset get() = reloaded
    /** The weather's part of the delta: there when the weather changed. */
    val weatherDelta: WeatherDelta? get() = if (weather) WeatherDelta.CHANGED else null

    class WeatherDelta(val all: Boolean) {
        companion object {
            val CHANGED = WeatherDelta(true)
        }
    }
}

typealias LandscapeContextDelta = ContextDelta
