package scenery.parts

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
        // Whether the lights show follows the context lighting.
        val isNight = context.light.isOn
        val baseColors = stage.baseColors()
        // Base and light colours are tinted every call, even by day.
        context.applyTint(
            colors = baseColors,
            pseudoZ = 1500f,
        )
        val lightColors = stage.lightColors()
        context.applyTint(
            colors = lightColors,
            pseudoZ = 1500f,
            extraFilter = "light",
        )

        // The lights child is required, and a missing one fails with "no lights".
        val lights = checkNotNull(rootContainer.getChildByNameOrNull("lights")) { "no lights" }
        val body = rootContainer.getChildByNameOrNull("body")
        // The body takes the base colours, and snow takes its own snow tint.
        DisplayUtil.applyColorTransform(body, baseColors)

        rootContainer.getChildByNameOrNull("snow")?.let { snow ->
            val snowColors = stage.snowColors()
            context.applyTint(
                colors = snowColors,
                pseudoZ = 1500f,
                extraFilter = "snow",
            )
            DisplayUtil.applyColorTransform(snow, snowColors)
        }

        // By day the lights are hidden and their colours are left as they were. They are refreshed
        // when night comes.
        lights.isVisible = isNight
        if (!isNight) return
        DisplayUtil.applyColorTransform(lights, lightColors)
    }

    companion object {
    }
}
