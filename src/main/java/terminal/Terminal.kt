/*
 * Adds a TerminalLabel child and recolours its clips by weather. The ground colour goes on
 * body_mc, or on the whole container when there is none, and snow_mc is coloured only when body_mc
 * exists. The lights show and are coloured only while it snows.
 */
package terminal

import seasons.SnowLandscapePart

class Terminal : SnowLandscapePart("terminal_mc", 280f) {
    init {
        addChild(TerminalLabel())
    }

    override fun updateSnowVisuals() {
        val snowing = context.weather.isSnowing
        val body = getContainer().getChildByNameOrNull("body_mc")
        // The snow layer is only looked up when the part has a separate body
        if (body != null) getContainer().getChildByNameOrNull("snow_mc")?.let { applyColor(it, DPI, "snow") }
        val snowAt = body ?: getContainer()
        applyColor(snowAt, DPI, "ground")
        val lights = getContainer().getChildByName("lights_mc")
        lights.isVisible = snowing
        // Lights are already hidden here, so they stay uncoloured when it is not snowing.
        if (!snowing) return
        applyColor(lights, DPI, "light")
    }

    companion object {
        const val DPI = 280f
    }
}
