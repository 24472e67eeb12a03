/*
 * Recolors a scene piece that carries its own lights, at pseudo depth 1500. On attach and on every
 * full or time update, it builds fresh base, light and snow color vectors from the context tint
 * and applies them to the body, snow and lights children.
 */
package scenery.parts

import app.color.ColorVectors
import app.landscape4.BaseScreen
import app.thunder.ContextDelta
import rs.lib.mp.pixi.DisplayUtil

class LightsPart(dirName: String) : BaseScreen(dirName) {
    init {
        setPseudoZ(1500f)
    }

    override fun onAttach() {
        applyLights()
    }

    override fun onDetached() {
    }

    override fun onDelta(delta: ContextDelta) {
        if (delta.fullUpdate || delta.timeUpdate) {
            applyLights()
        }
    }

    private fun applyLights() {
        val isNight = context.light.isOn
        val baseColors = ColorVectors.createVector()
        context.applyTint(
            ct = baseColors,
            distance = 1500f,
        )
        val lightColors = ColorVectors.createVector()
        context.applyTint(
            ct = lightColors,
            distance = 1500f,
            kind = "light",
        )

        // The lights child is required, and its absence fails with the message "no lights".
        val lights = checkNotNull(getContainer().getChildByNameOrNull("lights")) { "no lights" }
        val body = getContainer().getChildByNameOrNull("body")
        DisplayUtil.applyColorTransform(body, baseColors)

        getContainer().getChildByNameOrNull("snow")?.let { snow ->
            val snowColors = ColorVectors.createVector()
            context.applyTint(
                ct = snowColors,
                distance = 1500f,
                kind = "snow",
            )
            DisplayUtil.applyColorTransform(snow, snowColors)
        }

        // By day the lights are hidden and their tint is skipped; it is applied again on the first
        // update after night begins.
        lights.isVisible = isNight
        if (!isNight) return
        DisplayUtil.applyColorTransform(lights, lightColors)
    }

    companion object {
    }
}
