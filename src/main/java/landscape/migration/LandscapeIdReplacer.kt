/*
 * Rewrites stored landscape ids on saved locations and on the GPS locator. Every id that condition
 * accepts is swapped for the value replace returns, logged, and written back. Each location is
 * applied on its own, and the locator flushes its change. After both passes, repository changes
 * are published and the location manager dispatches once.
 */
package landscape.migration

import app.init.AppInitializer
import app.location.LocationRepository
import rs.core.p
import yo.lib.mp.model.YoModel

class LandscapeIdReplacer {
    fun replaceLandscapeIds(condition: (String) -> Boolean, replace: (String) -> String) {
        AppInitializer.ensureInitialized()

        // Update all locations using this landscape.
        LocationRepository.getInfosById().entries.forEach { (_, locationInfo) ->
            locationInfo.getLandscapeId()?.let { landscapeId ->
                if (condition(landscapeId)) {
                    val movedId = replace(landscapeId)
                    p("LandscapeIdReplacer", "replace: location landscapeId $landscapeId with $movedId")
                    locationInfo.setLandscapeId(movedId)
                    // Each changed location is applied as soon as it is rewritten, so earlier
                    // rewrites persist even if a later callback throws.
                    locationInfo.apply()
                }
            }
        }

        // Update geolocation if needed.
        with(YoModel.locationManager) {
            gpsLocator.apply {
                landscape?.let { landscapeId ->
                    if (condition(landscapeId)) {
                        val movedId = replace(landscapeId)
                        p("LandscapeIdReplacer", "replace: geolocation landscapeId $landscapeId with $movedId")
                        landscape = movedId
                        flushChanges()
                    }
                }
            }
            // Publishing and dispatch run after the locator check whether or not any id matched.
            LocationRepository.publishChanges()
            dispatch()
        }
    }
}
