/*
 * Renders the sky layer by fitting the current skin to the landscape view. On each refresh the
 * skin scale is set from screen density. The skin is then resized to the view width and to a
 * height taken from the manifest's horizonLevel or, when that is -1, from the view height, with
 * both divided by the skin scale.
 */
package sky

import config.FeatureFlags
import landscape.Landscape
import app.landscape4.LandscapeView

class SkyRenderer(landscape: Landscape) : LandscapeView(landscape) {
    override fun updateTransform() {
        updateHorizon()
    }

    override fun onRefresh() {
        // The view manager must be attached before any refresh, or this throws.
        val viewManager = this.viewManager ?: throw IllegalStateException("Required value was null.")
        val sky = viewManager.current().skin
        val ppi = FeatureFlags.dpi()
        // The scale is computed relative to 160 dpi and then multiplied by 1.2. For example, 320
        // dpi gives 2 × 1.2 = 2.4.
        sky.setSkinScale(ppi / 160f * 1.2f)
        val viewHeight = landscape.getViewHeight().toFloat()
        val viewWidth = landscape.getViewWidth().toFloat()
        // A size of -1 means the view has not been measured yet, so no layout is attempted.
        if (viewHeight == -1f) return
        if (viewWidth == -1f) return
        // Unlike updateTransform, a refresh skips the horizon update while the landscape is
        // hidden. The scale above is still applied.
        if (!landscape.isVisible) return

        updateHorizon()
    }

    // A horizon level from the manifest overrides the measured one
    private fun updateHorizon() {
        val viewManager = this.viewManager ?: throw IllegalStateException("Required value was null.")
        val viewHeight = landscape.getViewHeight().toFloat()
        val viewWidth = landscape.getViewWidth().toFloat()
        if (viewHeight == -1f) return
        if (viewWidth == -1f) return
        val pixelRatio = this.viewInfo.manifest.horizonLevel
        val sky = viewManager.current().skin
        val scale = sky.scale

        sky.setPosition(0f, 0f)

        // A horizonLevel of -1 means the manifest sets none and the view height is used instead.
        sky.setSize(viewWidth / scale, (if (pixelRatio != -1) pixelRatio.toFloat() else viewHeight) / scale)
        sky.width = viewWidth / scale
    }

    /**
     * Reports full coverage whatever the arguments.
     */
    override fun sampleCoverage(previous: Float, factor: Float, scale: Float): Float = 1f
}
