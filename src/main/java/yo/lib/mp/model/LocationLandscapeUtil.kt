package yo.lib.mp.model

import app.location.LocationRepository
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer

/**
 * The landscapes that the server gives a location, read against their notified flag (cleared by
 * the host model's sync when a landscape turns up new at the home location).
 */
object LocationLandscapeUtil {
    /** The short ids (the notification builds the thumbnail's URL from them) of the location's landscapes that are not yet notified (none for an unknown location). */
    @JvmStatic
    fun findLandscapesToNotifyAbout(locationId: String?): Array<String> {
        return landscapeIds(locationId)
            .filter { LandscapeInfoCollection.getOrNull(it)?.isNotified == false }
            .map { LandscapeServer.parseShortId(it) }
            .toTypedArray()
    }

    @JvmStatic
    fun markAllLandscapesNotified(locationId: String?) {
        for (id in landscapeIds(locationId)) {
            val info = LandscapeInfoCollection.getOrNull(id) ?: continue
            if (info.isNotified) continue
            info.isNotified = true
            info.apply()
        }
        LandscapeInfoCollection.apply()
    }

    private fun landscapeIds(locationId: String?): List<String> {
        val info = LocationRepository.findById(locationId) ?: return emptyList()
        val landscapes = info.getServer().landscapes ?: return emptyList()
        return landscapes.map { LandscapeServer.resolvePhotoLandscapeId(it.shortId) }
    }
}
