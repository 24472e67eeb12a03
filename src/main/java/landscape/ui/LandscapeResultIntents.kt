/*
 * Copies each field of a LandscapeOrganizerResult into the Intent as extras under fixed keys, so
 * whoever reads the result must use the same key strings. The selected id's key is the only one
 * without the extra_ prefix.
 */
package landscape.ui

import android.content.Intent
import yo.lib.mp.model.ui.LandscapeOrganizerResult

fun LandscapeOrganizerResult.putLandscapeExtras(intent: Intent) {
    intent.putExtra("selectedLandscapeId", selectedLandscapeId)
    intent.putExtra("extra_landscape_modified", isLandscapeModified)
    intent.putExtra("extra_landscape_name", landscapeName)
    intent.putExtra("extra_landscape_unlocked", isLandscapeUnlocked)
    intent.putExtra(
        "extra_gallery_and_camera_buttons_discovery",
        isGalleryAndCameraButtonsDiscovery
    )
    intent.putExtra(
        "extra_geo_landscape_binding",
        geoLandscapeBinding
    )
    intent.putExtra("extra_surprise_id", surpriseId)
}
