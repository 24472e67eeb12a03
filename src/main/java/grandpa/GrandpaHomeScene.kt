/*
 * Base for exclusive grandpa home scenes. placeAndMove puts the actor at x 0 on the spine floor z,
 * then queues a 200-unit move out and a backward 200-unit return that keeps its facing.
 */
package grandpa

import village.AnimationActions
import actor.actions.MoveByAction
import app.geometry.Vec2
import metrics.SpineMetrics

abstract class GrandpaHomeScene(id: String) : AnimationActions(id) {
    init {
        setExclusive(true)
    }

    fun getSpineMetrics(): SpineMetrics {
        return this.context.metrics.getSpine()
    }

    protected fun placeAndMove() {
        this.arenaActor.setWorldPositionXZ(Vec2(0.0f, this.getSpineMetrics().getFloorZ()))
        addCommand(MoveByAction(200.0f))
        val command = MoveByAction(-200.0f)
        command.setBackwards(true)
        command.setKeepDirection(true)
        addCommand(command)
    }
}
