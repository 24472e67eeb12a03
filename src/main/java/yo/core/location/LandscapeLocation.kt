package yo.core.location

import app.location.LocationSelector
import rs.core.event.DeltaEvent
import rs.core.event.EventDispatcher

/**
 * A landscape's location as its parts read it (LocationFlag): whether it is found by geolocation
 * ([Info.isEnabled]) and its country's code. [onChange] dispatches a [DeltaEvent] of a
 * [LocationDelta] when either changes with the landscape's location selector. A location's ISO
 * country code is kept nowhere in the project, so it is unknown (null) (README).
 */
class LandscapeLocation(private val selector: LocationSelector?) {
    val info = Info()
    val onChange = EventDispatcher<DeltaEvent>()
    private var lastEnabled = info.isEnabled()
    private var lastCountry = info.countryCode

    inner class Info {
        val countryCode: String?
            get() = null

        fun isEnabled(): Boolean = selector?.isAuto == true
    }

    init {
        selector?.onChange?.add { _ ->
            val enabled = info.isEnabled()
            val country = info.countryCode
            val delta = LocationDelta(enabled != lastEnabled, country != lastCountry)
            lastEnabled = enabled
            lastCountry = country
            if (delta.enabledChanged || delta.countryChanged) onChange.dispatch(DeltaEvent(null, delta))
        }
    }
}
