/*
 * Shades a shadow sprite. Its color transform follows the context at its pseudoZ, and its alpha
 * follows the lightness of the context info color. Both are recomputed on attach and on full or
 * light deltas. Attach also makes the display object non-interactive, which requires it to be a
 * container.
 */
package seasons

import app.color.HslColor
import app.color.HslConverter
import app.thunder.ContextDelta
import app.landscape4.BaseScreen
import rs.lib.mp.pixi.DisplayObjectContainer
import util.MoreMath

class ShadowSprite(name: String?, depth: Float) : BaseScreen(name) {
    private val tint = HslColor()

    /** The shadow's base line (view y, scaled), as a garden sets it; kept only, as the garden's fences'. */
    private var baseY = Float.NaN

    fun setBaseY(value: Float) {
        baseY = value
    }

    init {
        pseudoZ = depth
    }

    private fun updateTint() {
        val context = landscapeContext()
        val dob = requireDisplayObject()

        val colorTransform = dob.requestColorTransform()
        context.applyColor(colorTransform, pseudoZ)
        dob.applyColorTransform()

        HslConverter.rgbToHsl(context.info.color(), tint)
        val L = tint.lightness()
        // The lightness of the context color goes through MoreMath.lerp with these bounds. The
        // final alpha is that result scaled by 0.72.
        val shadowAlpha = MoreMath.lerp(L, 0.7f, 0.4f, 1f, 0f)
        dob.alpha = 0.72f * shadowAlpha
    }

    override fun onDetached() {
    }

    override fun onDelta(delta: ContextDelta) {
        if (delta.all || delta.light) {
            updateTint()
        }
    }

    override fun onAttach() {
        updateTint()
        val container = dob as DisplayObjectContainer
        container.isInteractive = false
    }
}
