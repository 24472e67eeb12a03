/*
 * Translates between a location's landscape setting plus the GPS locator's override flag and one
 * of three binding ids. read derives the id from the stored state, while write applies an id,
 * saves the location and notifies listeners. Both check the thread first.
 */
package yo.lib.mp.model.landscape

import app.location.LocationRepository
import app.util.Clock
import yo.lib.mp.model.LandscapeManager
import yo.lib.mp.model.YoModel

object GeoLandscapeBinding {
    const val ID_LOCATION = "location"
    const val ID_EVERYWHERE = "everywhere" // behaves as global landscape, also sets landscapeOverridesLocation true
    const val ID_EVERYWHERE_BUT_ASSIGNED =
        "everywhereButAssigned" // behaves as global landscape, also sets landscapeOverridesLocation false

    fun read(locationId: String): String {
        Clock.threadController().checkThread()
        val locationManager = YoModel.locationManager
        val info = LocationRepository.requireById(locationManager.requireLocationId(locationId))
        val landscapeId = LandscapeManager.findLandscapeId(info)
        // No landscape or "#global" reads as ID_EVERYWHERE_BUT_ASSIGNED, and any other landscape
        // id reads as ID_LOCATION.
        var binding =
            if (landscapeId == null || landscapeId == "#global") ID_EVERYWHERE_BUT_ASSIGNED else ID_LOCATION
        // The override flag wins over the location's own landscape.
        if (locationManager.gpsLocator.landscapeOverridesLocation) {
            binding = ID_EVERYWHERE
        }
        return binding
    }

    fun write(locationId: String, landscapeId: String, geoLandscapeBinding: String?) {
        Clock.threadController().checkThread()
        val locationManager = YoModel.locationManager
        val info = LocationRepository.requireById(locationManager.requireLocationId(locationId))
        val gpsLocator = locationManager.gpsLocator
        if (geoLandscapeBinding == ID_EVERYWHERE_BUT_ASSIGNED) {
            info.setLandscapeId("#global")
            gpsLocator.landscape = landscapeId
            gpsLocator.landscapeOverridesLocation = false
        } else if (geoLandscapeBinding == ID_EVERYWHERE) {
            info.setLandscapeId("#global")
            gpsLocator.landscape = landscapeId
            gpsLocator.landscapeOverridesLocation = true
        } else {
            info.setLandscapeId(landscapeId)
            gpsLocator.landscapeOverridesLocation = false
        }
        // The location is saved before the manager is notified and dispatches.
        info.apply()
        locationManager.notifyChanged()
        locationManager.dispatch()
    }
}
