package app.radar.frames

import app.location.LocationInfo

/**
 * The radar region of a location, from its country. The code names one country id only: the
 * United States ("6252001", whose day LocationInfo.getStartDate keeps as July 4). Which countries
 * make up the EU, Australian and Eastern Asian regions is shown nowhere, so no location resolves
 * to them and every other location takes the global layer.
 */
object LocationCategoryResolver {
    private const val UNITED_STATES_ID = "6252001"

    fun resolve(info: LocationInfo): LocationCategory {
        if (!info.isCountryUnknown && info.countryId == UNITED_STATES_ID) return LocationCategory.UNITED_STATES
        return LocationCategory.OTHER
    }
}
