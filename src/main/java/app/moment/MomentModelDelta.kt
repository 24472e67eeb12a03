package app.moment

import app.location.PendingState
import app.time.ForecastState

/**
 * What changed in a moment model since its last change event. Each flag names one thing; [all]
 * means everything is to be read again. The model collects the flags in its pending delta and
 * hands the delta to its listeners in one DeltaEvent.
 */
class MomentModelDelta {
    @JvmField
    var all = false
    @JvmField
    var locationChanged = false
    @JvmField
    var weatherChanged = false
    @JvmField
    var forecastChanged = false
    @JvmField
    var settingsChanged = false
    @JvmField
    var timeChanged = false
    @JvmField
    var dayChanged = false
    @JvmField
    var sunMoonChanged = false

    /** The moment, when it moved or was replaced. */
    @JvmField
    var momentModel: ForecastState? = null

    /** The location selector's changes that changed the location, when they did. */
    @JvmField
    var locationDelta: PendingState? = null

    // The same flags under the other names that callers read.
    val location get() = locationChanged
    val weather get() = weatherChanged
    val day get() = dayChanged
    val moment get() = momentModel
    val time get() = timeChanged
    val astro get() = sunMoonChanged
    val date get() = dayChanged
    /** The time zone is read again with the location. */
    val timeZone get() = locationChanged
    /** Only the minute timer moved the moment; a moved moment also sets [momentModel]. */
    val tick get() = timeChanged && momentModel == null

    /** The moment moved. */
    val isChanged get() = all || timeChanged || momentModel != null

    override fun toString(): String {
        val names = listOf(
            "all" to all, "location" to locationChanged, "weather" to weatherChanged,
            "forecast" to forecastChanged, "settings" to settingsChanged, "time" to timeChanged,
            "day" to dayChanged, "sunMoon" to sunMoonChanged, "moment" to (momentModel != null)
        )
        return names.filter { it.second }.joinToString(", ", "MomentModelDelta(", ")") { it.first }
    }
}
