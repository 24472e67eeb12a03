/*
 * Migrates station ids of locations whose "current" provider is "aeris". A leading "pws:" is
 * removed, then "PWS_" is prepended unless the id already begins with "PWS_" or "MID_". Changed
 * ids are marked in the location's delta, and every location with a station is applied. The
 * changes are then published and dispatched before the migrated flag is set and the task finishes.
 */
package app.migration

import app.background.AppHost
import app.location.LocationRepository
import rs.core.log
import rs.core.task.Task
import yo.core.options.AppPreferences

class FixAerisStationPrefixesTask: Task() {

    override fun doStart() {
        log("FixAerisStationPrefixesTask.doStart()")
        val locationManager = AppHost.model.locationManager

        for ((_, location) in LocationRepository.getInfosById().entries) {
            val stationInfo = location.getStation()
            if (stationInfo != null) {
                val provider = location.getProviderIdFor("current")
                log("station, id=${stationInfo.id}, location=${location.getName()}, provider=$provider")
                if ("aeris" == provider) {
                    var dirty = false

                    var id = stationInfo.id

                    if (id != null && id.startsWith("pws:")) {
                        log("aeris \"pws:\" prefix stripped.")
                        // The check is case-sensitive: "pws:KABC1" becomes "KABC1" here and
                        // "PWS_KABC1" below, while "pws:MID_7" ends as "MID_7".
                        id = id.substring(4)
                        dirty = true
                    }

                    if (id != null && id.indexOf("PWS_") != 0 && id.indexOf("MID_") != 0) {
                        // add missing prefix
                        log("aeris \"pws_\" prefix missing. Adding the prefix to StationInfo.id")
                        id = "PWS_$id"
                        dirty = true
                    }

                    if (dirty) {
                        log("updating StationInfo.id with id=$id")
                        stationInfo.id = id
                        location.getOrCreateDelta().isStationInfo = true
                    }
                }
                location.apply()
            }

        }
        LocationRepository.publishChanges()
        locationManager.dispatch()
        AppPreferences.setFixAerisStationPrefixesMigrated(true)
        done()
    }
}
