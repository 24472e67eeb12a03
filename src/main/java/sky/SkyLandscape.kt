/*
 * Defines a landscape made only of sky. Its horizon sits at the full view height, and it draws
 * through a SkyRenderer. configure creates its info and manifest and then initializes it with a
 * given context.
 */
package sky

import landscape.Landscape
import app.landscape4.MpColors
import app.thunder.LandscapeContext
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifest

class SkyLandscape : Landscape() {
    /**
     * Equal to the view height, so the whole view lies above the horizon.
     */
    override val horizonY: Int get() = getViewHeight()

    override fun doInit() {
        val context = this.context
        // Only in mode 4 does the landscape override its bounds with fixed colors.
        if (context.mode == 4) {
            getBounds().updateFromMpColors(MpColors(-13604416, -11235634, -7816993))
        }
        setView(SkyRenderer(this))
    }

    override fun toString(): String = "SkyLandscape"

    fun configure(context: LandscapeContext) {
        val info = LandscapeInfo("com.yowindow.sky")
        val manifest = LandscapeManifest()
        manifest.name = "Sky"
        info.setManifest(manifest)
        name = "SkyLandscape"
        // initialize runs with the info before setInfo stores that same info on the landscape.
        initialize(context, info)
        setInfo(info)
    }
}
