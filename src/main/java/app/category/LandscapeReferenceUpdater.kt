/*
 * Rewrites the landscape ids stored on every saved location and on the GPS locator after
 * landscapes got new ids. It runs on the main thread and notifies the location manager once if
 * anything changed.
 */
package app.category

import app.init.AppInitializer
import app.location.LocationRepository
import rs.core.p
import yo.lib.mp.model.YoModel

object LandscapeReferenceUpdater {
    fun updateLandscapeReferences(migratedIdMap: Map<String, String?>) {
        p("updateLandscapeReferences()")
        AppInitializer.checkMainThread()
        var landscapeChanged = false
        val myLocationIds = LocationRepository.getInfosById().keys
        for (locationId in myLocationIds) {
            val storage = LocationRepository.requireById(locationId)
            val landscapeId = storage.getLandscapeId()
            // containsKey is used rather than a null check, so a key mapped to null clears the
            // reference: {"x" to null} sets a location using "x" to null.
            if (migratedIdMap.containsKey(landscapeId)) {
                storage.setLandscapeId(migratedIdMap[landscapeId])
                p("updateLandscapeReferences: updating landscapeId=$landscapeId, locationId=$locationId")
                storage.apply()
                landscapeChanged = true
            }
        }

        val locationManager = YoModel.locationManager
        val geoLocationStorage = locationManager.gpsLocator
        val locationLandscapeId = geoLocationStorage.landscape
        if (migratedIdMap.containsKey(locationLandscapeId)) {
            geoLocationStorage.landscape = migratedIdMap[locationLandscapeId]
            p("updateLandscapeReferences: updating landscapeId=$locationLandscapeId in geolocation")
            geoLocationStorage.flushChanges()
            landscapeChanged = true
        }

        // Notify and dispatch happen once, after all writes are applied.
        if (landscapeChanged) {
            locationManager.notifyChanged()
            locationManager.dispatch()
        }
    }
}
