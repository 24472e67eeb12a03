/*
 * Recolors a snowy ground light on each snow visual update: the body is required, the snow is
 * optional, and the light child is shown and tinted only when the context light is dark.
 */
package pole.view

import rs.lib.mp.pixi.TextureSprite
import seasons.SnowLandscapePart

class GroundLightObject(path: String, pseudoZ: Float) : SnowLandscapePart(path, pseudoZ) {
    override fun updateSnowVisuals() {
        val moveToNight = context.light.isDark()
        val container = getContainer()
        val body = container.getChildByNameOrNull("body")
        // A missing body fails the update with IllegalStateException instead of skipping it.
        if (body == null) throw IllegalStateException("body is null")
        applyColor(body, getPseudoZ(), "ground")
        val snow = container.getChildByNameOrNull("snow")
        if (snow != null) {
            applyColor(snow, getPseudoZ(), "snow")
        }
        // The cast throws if a light child exists but is not a TextureSprite.
        val light = container.getChildByNameOrNull("light") as TextureSprite?
        if (light != null) {
            light.isVisible = moveToNight
        }
        if (!moveToNight || light == null) return
        // Light is shown only at night, and only when the light child exists.
        applyColor(light, getPseudoZ(), "light")
    }
}
