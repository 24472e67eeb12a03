package airport.planes

import app.util.AdsState
import app.util.Clock

/**
 * Stand-in (start chain: AirportLandscape): a plane's landing. The landing path is shown nowhere
 * in the project, so the plane keeps the speed it is given (vx, vy per second) until it is down on
 * the runway line [liftX], rolls on there, and finishes once it has left [minX]..[maxX] in its
 * direction of travel.
 */
class LandingBehavior(plane: PlaneView) : PlaneBehavior(plane) {
    var minX = 0f
    var maxX = 100f
    var liftX = 0f

    override fun onStart() {
        interval = Clock.now()
    }

    override fun onEnabledChanged(value: Boolean) {
        super.onEnabledChanged(value)
        if (value) interval = Clock.now()
    }

    override fun onElapsed(millis: Long) {
        val actor = this.actor
        val n = Clock.now()
        val dt = (n - interval) / AdsState.timeScale
        interval = n
        actor.worldX = actor.worldX + actor.vx * dt / 1000f
        actor.worldY = minOf(liftX, actor.worldY + actor.vy * dt / 1000f)
        if ((actor.vx > 0f && actor.worldX > maxX) || (actor.vx < 0f && actor.worldX < minX)) finish()
    }
}
