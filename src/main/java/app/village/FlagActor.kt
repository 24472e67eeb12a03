/*
 * Builds a thin colored rectangle sized by the view's scale factor and wraps it in a landscape
 * actor named "flag".
 */
package app.village

import app.landscape4.LandscapeView
import rs.lib.mp.pixi.ColorRectangle
import yo.lib.mp.gl.landscape.actor.LandscapeActor

class FlagActor(view: LandscapeView) : LandscapeActor(view, createFlag(view)) {
    init {
        name = "flag"
    }
}

private fun createFlag(view: LandscapeView): ColorRectangle {
    val o = ColorRectangle()
    o.width = (1 * view.scaleFactor)
    o.height = (20 * view.scaleFactor)
    o.color = 0xaf1900
    // The pivot sits at the bottom center, so the actor's position marks the foot of the pole.
    o.pivotX = o.width / 2
    o.pivotY = o.height
    return o
}
