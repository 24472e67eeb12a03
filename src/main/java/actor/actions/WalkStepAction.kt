package actor.actions

import app.geometry.Vec2

/**
 * The closing step of a walk onto [destination] (RouteToNodeAction's stop step, CommandGo's arrival).
 * Plainest form (no step animation rule is shown): the actors don't step (ArenaActor.isStepping), so no
 * move before it brings the actor there: it walks there as MoveAction's walk to a point does, and an exact
 * step ends on the destination's x. [scale] is the share of the stop travel left (1 = all of it), held.
 */
class WalkStepAction(private val exact: Boolean, destination: Vec2, private val scale: Float = 1f) : MoveAction(destination) {
    override fun finish() {
        if (exact && !finished) actor.worldX = destination.x
        super.finish()
    }

    override fun getName(): String = "walkStep"
}

/** CommandGo's arrival step is the same command. */
typealias ArriveAction = WalkStepAction
