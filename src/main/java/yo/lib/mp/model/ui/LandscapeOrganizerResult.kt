package yo.lib.mp.model.ui

/**
 * What the landscape organizer hands back when it closes: the result code (what the host does
 * next), the chosen landscape and what changed on the way.
 */
class LandscapeOrganizerResult(resultCode: Int = 0) {
    private var _resultCode = resultCode

    val resultCode: Int
        get() = _resultCode

    fun setResultCode(value: Int) {
        _resultCode = value
    }

    var selectedLandscapeId: String? = null

    /** The landscape a context-menu action was taken on. */
    var landscapeId: String? = null

    var landscapeName: String? = null
    var geoLandscapeBinding: String? = null
    var surpriseId: String? = null
    var isLandscapeCreated = false
    var isLandscapeModified = false
    var isLandscapeUnlocked = false
    var isGalleryAndCameraButtonsDiscovery = false

    /** The host reloads instead of reusing what it shows. */
    var isInvalidated = false

    override fun toString(): String =
        "LandscapeOrganizerResult(resultCode=$resultCode, selectedLandscapeId=$selectedLandscapeId, " +
            "landscapeId=$landscapeId, modified=$isLandscapeModified, invalidated=$isInvalidated)"
}
