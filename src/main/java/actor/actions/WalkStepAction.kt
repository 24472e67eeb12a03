package actor.actions

import app.geometry.Vec2
import app.physics2.Command

/**
 * The closing step of a walk onto [destination] (RouteToNodeAction's stop step, CommandGo's arrival).
 * Plainest form (no step animation rule is shown): an exact step puts the actor on the destination's
 * x, as MoveAction's frame-limited end does, and the command finishes at once. [scale] is the share of
 * the stop travel left (1 = all of it); [setTimeScale] is held.
 */
class WalkStepAction(private val exact: Boolean, private val destination: Vec2, private val scale: Float = 1f) : Command() {
    private var timeScale = 1f

    fun setTimeScale(f: Float) {
        timeScale = f
    }

    override fun start() {
        super.start()
        if (exact) actor.worldX = destination.x
        finish()
    }

    override fun getName(): String = "walkStep"
}

/** CommandGo's arrival step is the same command. */
typealias ArriveAction = WalkStepAction
