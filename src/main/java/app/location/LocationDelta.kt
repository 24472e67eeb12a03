package app.location

/**
 * The changes of [LocationManager2] collected between two dispatches of its changeSignal.
 */
class LocationDelta {
    /** Everything may have changed, as after the stored state was read again. */
    var isAllChanged = false
        private set
    var isHomeChanged = false
        private set
    var isGeoChanged = false
        private set
    var isLocationChanged = false
        private set
    var isRecentsChanged = false
        private set
    var isSelectionChanged = false
        private set
    var isRefreshed = false
        private set

    fun markAllChanged(value: Boolean) { isAllChanged = value }
    fun markHomeChanged(value: Boolean) { isHomeChanged = value }
    fun markGeoChanged(value: Boolean) { isGeoChanged = value }
    fun markLocationChanged(value: Boolean) { isLocationChanged = value }
    fun markRecentsChanged(value: Boolean) { isRecentsChanged = value }
    fun markSelectionChanged(value: Boolean) { isSelectionChanged = value }
    fun markRefreshed(value: Boolean) { isRefreshed = value }

    /** The stored locations' infos were read again (a selector takes its location's info anew). */
    fun infoChanged(): Boolean = isAllChanged

    /** What a location id resolves to may have moved: the home, the geo location or a location changed, or all. */
    fun locationChanged(): Boolean = isAllChanged || isHomeChanged || isGeoChanged || isLocationChanged

    fun hasChanges(): Boolean =
        isAllChanged || isHomeChanged || isGeoChanged || isLocationChanged || isRecentsChanged || isSelectionChanged || isRefreshed

    override fun toString(): String =
        "all=$isAllChanged, home=$isHomeChanged, geo=$isGeoChanged, location=$isLocationChanged, recents=$isRecentsChanged, " +
            "selection=$isSelectionChanged, refreshed=$isRefreshed"
}
