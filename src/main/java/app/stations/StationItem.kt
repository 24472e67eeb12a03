/*
 * A station list entry holding its provider, an optional station, its coordinates and the text for
 * its distance and summary.
 */
package app.stations

import i18n.Localizer
import app.location.WeatherStation
import units.UnitFormatter

class StationItem : IdentifiedItem {
    var isLoaded: Boolean = false
    var description: String? = null
    var isUpdated: Boolean = false
    var latitude = 0.0
    var longitude = 0.0
    val providerId: String
    var station: WeatherStation?
    var distance = Float.NaN
    var summary = ""
    /**
     * Evaluated once on first access, so later changes to station do not affect it.
     */
    val isSupported: Boolean by lazy {
        "aeris" == providerId && station?.isPwsOrMadis() == true && station?.hasId() == false
    }
    val distanceText: String
        get() {
            // NaN, the default, means no distance is known and yields empty text.
            if (distance.isNaN()) return ""
            // The distance is scaled by 1000 before formatting, so 2.5 is formatted as 2500.
            val text = UnitFormatter.format("distance", distance * 1000, true)
            return Localizer.get("Distance") + " - " + text
        }

    constructor(id: String, name: String, providerId: String, station: WeatherStation?) : super(ItemType.TYPE_STATION, id, name, null) {
        this.providerId = providerId
        this.station = station
    }

    override fun toString(): String {
        return "${super.toString()}: $itemId/$providerId"
    }
}
