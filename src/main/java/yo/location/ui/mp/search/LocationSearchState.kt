/*
 * Mutable record for one location row in search results, with flags for its role and a nested list
 * of child rows. describe returns the home marker for home rows and the location id otherwise.
 * toString gives a short debug line.
 */
package yo.location.ui.mp.search

import app.time.StatefulItem
import app.weather.Weather

class LocationSearchState(var locationId: String) : StatefulItem() {
    var title = ""
    var countryCode: String? = null
    var type = SearchType.NONE
    var isCurrent = false
    var isFavorite = false
    var isGeoLocation = false
    var isHome = false
    var isSelected = false
    var subtitle: String? = null
    var description: String? = null
    var originalType = SearchType.NONE
    var isDeleted = false
    var source: Weather? = null
    var regionName: String? = null
    var isSuggestion = false
    /**
     * Each instance starts with its own empty list, and rows can nest rows of the same type.
     */
    var items: MutableList<LocationSearchState> = ArrayList<LocationSearchState>()

    override fun describe(): String {
        if (isHome) return "#home"
        return locationId
    }

    enum class SearchType {
        NONE,
        TARGET,
        GEO_LOCATION,
        FAVORITE,
        AIRPORT,
        DRAG_HANDLE,
        RECENT
    }

    override fun toString(): String {
        return "$locationId, $title, isFav=$isFavorite, isSug=$isSuggestion"
    }

}
