package clock

import app.landscape4.BaseScreen
import app.thunder.ContextDelta

/**
 * A house's clock: its clip [name], [width] wide, coloured with the landscape's light at its house's
 * distance. How its face shows the time is shown nowhere (no hand clips are named), so it shows the
 * clip as it is; the width is kept only.
 */
class ClockObject(name: String, private val width: Float) : BaseScreen(name) {

    override fun onAttach() {
        updateColor()
    }

    override fun onDelta(delta: ContextDelta) {
        if (delta.all || delta.light) updateColor()
    }

    private fun updateColor() {
        val dob = displayObject ?: return
        applyColor(dob, computePseudoZ())
    }
}
