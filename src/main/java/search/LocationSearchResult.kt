package search

/** The location the user picked in the location search ("#home" for home). */
class LocationSearchResult(val locationId: String)
