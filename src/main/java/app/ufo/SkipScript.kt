package app.ufo

import rs.lib.mp.gl.actor.Actor2dScript
import rs.lib.mp.gl.actor.PhysicsActor
import yo.lib.mp.gl.landscape.actor.LandscapeActor

/**
 * Lets one frame pass on its actor's landscape, then finishes (Ufo runs it while the cat is busy, so
 * its finish hook checks again on the next frame).
 */
class SkipScript : Actor2dScript(null) {

    override fun setActor(value: PhysicsActor) {
        super.setActor(value)
        ticker = (value as LandscapeActor).getContext().renderer.frameTimer
    }

    override fun onTick(millis: Long) {
        if (millis > 0) finish()
    }
}
