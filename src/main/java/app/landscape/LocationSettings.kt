/*
 * Holds location and landscape organizer launch options as public mutable fields, and lazily
 * resolves the LocationInfo they point to. The first read of locationInfo runs the lookup and
 * caches the result, so resolvedLocationId must be set before that read; later changes to it are
 * not seen. isDifferentFrom compares only the resolved location id and showDate, ignoring every
 * other field.
 */
package app.landscape

import app.location.LocationInfo
import app.location.LocationRepository
import report.ErrorReporter
import yo.lib.mp.model.YoModel

class LocationSettings {
    var locationId: String? = null

    @JvmField
    var autoLocation: Boolean = false

    @JvmField
    var autoUpdate: Boolean = false

    @JvmField
    var reverseOrder: Boolean = false

    @JvmField
    var showDate: Boolean = false

    @JvmField
    var enabled: Boolean = false

    @JvmField
    var active: Boolean = false

    @JvmField
    var locationName: String? = null

    @JvmField
    var resolvedLocationId: String? = null

    @JvmField
    var timeZone: String? = null

    @JvmField
    var landscapeChanged: Boolean = false

    @JvmField
    var replyToCommentParams: CommentItem? = null

    // The landscape organizer's launch parameters (LandscapeOrganizerViewModel.createParams).
    @JvmField
    var scrollToLandscapeId: String? = null
    @JvmField
    var scrollToMiddle = false
    @JvmField
    var selectedLandscapeId: String? = null
    @JvmField
    var openEnabled = false
    @JvmField
    var openCameraEnabled = false
    @JvmField
    var galleryAndCameraButtonsDiscovery = false
    @JvmField
    var landscapeSelectionMode = false
    @JvmField
    var isGeoLocation = false
    @JvmField
    var isNewGeoLocation = false

    // Falls back to the selected location when no id was resolved, then follows a redirect if the info has one
    private val locationInfoLazy = lazy {
        ErrorReporter.log("this.resolvedLocationId", resolvedLocationId)
        val resolvedId = resolvedLocationId
        val result = if (resolvedId == null) {
            val locationManager = YoModel.locationManager
            val locationId = locationManager.selectedId
            val resolvedLocationId = locationManager.resolveId(locationId)
            ErrorReporter.log("selectedLocationId", locationId)
            ErrorReporter.log("resolvedLocationId", resolvedLocationId)
            LocationRepository.findById(resolvedLocationId)
        } else {
            LocationRepository.findById(resolvedId)
        }

        // Throws when the lookup finds nothing. Kotlin's lazy does not cache an exception, so each
        // later read of locationInfo runs the whole lookup again and may throw again.
        val locationInfo = result ?: throw IllegalStateException("LocationInfo is null")

        var redirectId = locationInfo.meta.redirectId

        // Follows only one redirect, keeping the original info when the target is not found.
        if (redirectId != null) LocationRepository.findById(redirectId) ?: locationInfo else locationInfo
    }

    /**
     * The cast always holds, because the lazy block returns a non-null LocationInfo or throws.
     */
    val locationInfo: LocationInfo
        get() {
            return (this@LocationSettings.locationInfoLazy.value as LocationInfo)
        }

    fun isDifferentFrom(params: LocationSettings): Boolean {
        // Reading locationInfo on both objects may run either one's lookup for the first time, so
        // this call can throw. A redirected location is compared by its target's id.
        if (locationInfo.id != params.locationInfo.id || this.showDate != params.showDate) {
            return true
        }
        return false
    }

    companion object
}
