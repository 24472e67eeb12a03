package yo.location.ui.mp.search

/** A row of the location search list: the search screen's name for [LocationSearchState]. */
typealias LocationListItem = LocationSearchState

/** The kind of row the search list shows (the row's [LocationSearchState.SearchType]). */
typealias SearchItemType = LocationSearchState.SearchType
