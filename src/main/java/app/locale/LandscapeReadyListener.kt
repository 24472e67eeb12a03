/*
 * One-shot listener for a landscape's season-loaded event: it unregisters itself, then passes its
 * callback to ShotController.loadLandscapeAndRun.
 */
package app.locale

import app.landscape4.LandscapeView2
import callback.Callback2
import rs.core.event.VoidListener

class LandscapeReadyListener(
    private val landscape: LandscapeView2,
    private val controller: ShotController,
    private val callback: Callback2?
) : VoidListener {

    override fun onEvent() {
        landscape.onSeasonLoaded.remove(this)
        controller.loadLandscapeAndRun(callback)
    }
}
