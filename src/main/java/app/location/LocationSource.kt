package app.location

import app.geo.Location

/**
 * Resolves the location info of a device position: the geo watcher hands it each significant
 * move of the device.
 */
abstract class LocationSource {
    /** Starts resolving [location]; [manual] is true when the user asked for it. */
    abstract fun download(location: Location, manual: Boolean)

    /** True while a handed position is not resolved yet. */
    abstract fun isDownloadPending(): Boolean
}
