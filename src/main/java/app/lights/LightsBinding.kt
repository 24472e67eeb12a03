/*
 * Puts a LightsSprite into the anchor's parent right after the anchor, at the anchor's position;
 * for example, an anchor at index 2 gives the lights index 3. detach removes and disposes the
 * lights.
 */
package app.lights

import rs.lib.mp.pixi.DisplayObject
import ui.palette.LightsSprite

class LightsBinding(dob: DisplayObject, lights: LightsSprite) {
    val anchor = dob
    val lights = lights

    init {
        anchor.requireParent().apply {
            val lightsIndex = children.indexOf(anchor) + 1
            addChildAt(lights, lightsIndex)
        }
        lights.x = anchor.x
        lights.y = anchor.y
        lights.name = "lights_${anchor.name}"
    }

    fun detach() {
        anchor.requireParent().apply {
            removeChild(lights)
        }
        lights.dispose()
    }
}
