/*
 * Wraps a half-transparent circle of radius 5 in a landscape actor on the landscape's view, under
 * the fixed name debugDestination.
 */
package app.village

import app.landscape4.LandscapeView2
import rs.lib.mp.pixi.CircleObject
import yo.lib.mp.gl.landscape.actor.LandscapeActor

class DebugDestinationActor(landscape: LandscapeView2) : LandscapeActor(
    landscape.getView(), CircleObject().apply {
        color = 0x4E8C
        alpha = 0.5f
        radius = 5f
    }
) {
    init {
        name = "debugDestination"
    }
}
