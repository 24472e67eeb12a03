/*
 * Walks an animal across the view: doStart places it off-viewport on the side opposite direction2,
 * 200 units further out unless flag 1 is set, and queues a MoveAction that ends the script; any
 * sprite-based animation override is cleared on deactivation.
 */
package animal

import actor.actions.MoveAction
import app.scene2.Horse
import app.util.DirectionUtil

class WalkThroughScript(private val spriteName: String?) : AnimalWalkScript("walk_through") {

    override fun onDeactivate() {
        animal.setAnimationOverride(null)
    }

    override fun doStart() {
        if (!animal.isHidden) {
            animal.activate()
        }
        spriteName?.also {
            animal.setAnimationOverride(Horse.findMoveAnimation(it))
        }
        arenaActor.worldX = arenaActor.getOffViewportWorldX(DirectionUtil.mirrorDirection(direction2), arenaActor.worldZ)
        if (!hasFlag(1)) {
            arenaActor.worldX -= 200 * DirectionUtil.getSignOf(direction2)
        }
        arenaActor.timeOffset = 200f
        val action = MoveAction()
        action.setFinishWhenDone(true)
        addCommand(action)
    }

    companion object
}
