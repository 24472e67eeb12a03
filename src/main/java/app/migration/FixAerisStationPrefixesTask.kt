package app.migration

import app.background.AppHost
import app.location.LocationRepository
import rs.core.log
import rs.core.task.Task
import yo.core.options.AppPreferences

/**
 * Rewrites the station id of every location whose current provider is "aeris" into the PWS_/MID_
 * form, then persists all locations and records the migration in AppPreferences.
 */
class FixAerisStationPrefixesTask: Task() {

    override fun doStart() {
        log("FixAerisStationPrefixesTask.doStart()")
        val locationManager = AppHost.model.locationManager

        for ((_, location) in LocationRepository.all().entries) {
            val stationInfo = location.station
            if (stationInfo != null) {
                val provider = location.provider("current")
                log("station, id=${stationInfo.id}, location=${location.name}, provider=$provider")
                if ("aeris" == provider) {
                    var dirty = false

                    var id = stationInfo.id

                    // Strips a leading "pws:" (four chars), so "pws:KNYC1" becomes "KNYC1" and
                    // then gains the PWS_ prefix below.
                    if (id != null && id.startsWith("pws:")) {
                        log("aeris \"pws:\" prefix stripped.")
                        id = id.substring(4)
                        dirty = true
                    }

                    // The check is case sensitive, so "pws_X" does not match and becomes
                    // "PWS_pws_X".
                    if (id != null && id.indexOf("PWS_") != 0 && id.indexOf("MID_") != 0) {
                        // add missing prefix
                        log("aeris \"pws_\" prefix missing. Adding the prefix to StationInfo.id")
                        id = "PWS_$id"
                        dirty = true
                    }

                    if (dirty) {
                        log("updating StationInfo.id with id=$id")
                        stationInfo.id = id
                        location.changeSet().setDirty(true)
                    }
                }
                // Runs for every location with a station, not only for rewritten ones.
                location.apply()
            }

        }
        LocationRepository.persist()
        locationManager.dispatch()
        // The flag is set only after persist and dispatch have returned.
        AppPreferences.fixAerisStationPrefixesMigrated = true
        done()
    }
}
