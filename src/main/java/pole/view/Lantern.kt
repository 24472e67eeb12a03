/*
 * Recolors a lantern's body and toggles its light. refreshLantern runs on attach and again on full
 * or weather deltas, and the light is shown and tinted only when the context light is dark.
 */
package pole.view

import app.landscape4.BaseScreen
import app.thunder.ContextDelta
import rs.core.severe

class Lantern(pseudoZ: Float, path: String) : BaseScreen(path) {
    init {
        setPseudoZ(pseudoZ)
    }

    private fun refreshLantern() {
        val moveToNight = context.light.isDark()
        val light = getContainer().getChildByNameOrNull("light_mc")
        val body = getContainer().getChildByNameOrNull("body_mc")
        // Without a body the lantern logs and returns, leaving the light's visibility as it was.
        if (body == null) {
            severe("Lantern body missing, path=" + this.path)
            return
        }
        applyGroundColor(body, getPseudoZ())
        if (light != null) {
            light.isVisible = moveToNight
            if (moveToNight) {
                applyColor(light, getPseudoZ(), "light")
            }
        }
    }

    override fun onDetached() {
    }

    override fun onDelta(delta: ContextDelta) {
        if (delta.all || delta.weather) {
            this.refreshLantern()
        }
    }

    override fun onAttach() {
        this.refreshLantern()
    }
}
