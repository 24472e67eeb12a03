package app.location

import app.weather2.LocationWeatherDelta

/**
 * What changed in a [LocationSelector] since its last dispatch: the selector collects the flags
 * here and hands them to its eventBus listeners in one DeltaEvent.
 */
class PendingState {
    @JvmField
    var locationDirty = false
    @JvmField
    var weatherDirty = false
    @JvmField
    var infoDirty = false
    /** The location's info finished loading. */
    @JvmField
    var loaded = false
    @JvmField
    var weatherDelta: LocationWeatherDelta? = null

    // The same flags under the names that the landscape's readers use.
    val all get() = locationDirty
    /** The weather is ready to be read again (the promo scenes' own weather). */
    var ready: Boolean
        get() = weatherDirty
        set(value) {
            weatherDirty = value
        }
    val info get() = infoDirty

    override fun toString(): String =
        "location=$locationDirty, weather=$weatherDirty, info=$infoDirty, loaded=$loaded, weatherDelta=$weatherDelta"
}
