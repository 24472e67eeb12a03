package widget

import app.background.MomentChangeEvent
import app.time.ForecastState
import rs.core.event.EventDispatcher

/**
 * The location and moment that the home-screen widgets and the wallpaper follow once a widget
 * picks another while the app is paused (SmallWidgetBuilder.selectLocation):
 * updateLocationAndMoment sets both and tells the followers through onChange.
 */
class WidgetSelectionController {
    @JvmField
    val onChange = EventDispatcher<MomentChangeEvent>()

    /** The picked location id; null until a widget picks one. */
    var location: String? = null
        private set

    val moment = ForecastState()

    /** The forecast day a widget shows: nothing selects another day than the first (README). */
    fun getSelectedDay(widgetId: Int): Int = 0

    fun updateLocationAndMoment(locationId: String, moment: ForecastState) {
        location = locationId
        this.moment.assign(moment)
        onChange.dispatch(MomentChangeEvent(locationId, this.moment))
    }

    /**
     * A follower (the wallpaper) names the moment it shows for a location. What the selection does
     * with it is shown nowhere, so it keeps nothing (README).
     */
    fun registerMoment(locationId: String, moment: ForecastState) {
    }
}
