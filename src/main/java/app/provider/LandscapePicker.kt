package app.provider

import android.content.Intent
import runtime.AppRuntime
import yo.lib.mp.model.YoModel

/**
 * Opens the landscape organizer to pick a landscape for a location; it answers with the extra
 * "selectedLandscapeId". The extras are those of the organizer's selection mode (TvFragment).
 */
object LandscapePicker {
    // Named, not referenced: the organizer activity is declared nowhere yet (README).
    private const val ORGANIZER = "yo.host.ui.landscape.LandscapeOrganizerActivity"

    @JvmStatic
    fun newIntent(locationId: String): Intent {
        val intent = Intent().setClassName(AppRuntime.instance.context, ORGANIZER)
        intent.putExtra("openEnabled", false)
        intent.putExtra("selectedLandscapeId", YoModel.landscapeManager.findLandscapeIdForLocationId(locationId))
        intent.putExtra("extra_open_camera_enabled", false)
        intent.putExtra("extra_landscape_selection_mode", true)
        return intent
    }
}
