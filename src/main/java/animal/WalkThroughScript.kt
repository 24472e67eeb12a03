package animal

import actor.actions.MoveAction
import app.scene2.Horse
import app.util.DirectionUtil

class WalkThroughScript(private val spriteName: String?) : AnimalWalkScript("walk_through") {

    override fun onDeactivate() {
        animal.setAnimationOverride(null)
    }

    override fun update() {
        if (!animal.isHidden) {
            animal.activate()
        }
        spriteName?.also {
            animal.setAnimationOverride(Horse.fromName(it))
        }
        // Starts off screen on the side opposite its direction. Without flag 1 it starts 200
        // farther out.
        physicsActor.worldX = arenaActor.getOffViewportWorldX(DirectionUtil.mirrorDirection(direction2), physicsActor.worldZ)
        if (!hasFlag(1)) {
            physicsActor.worldX -= 200 * DirectionUtil.getSignOf(direction2)
        }
        // MoveAction finishes the script when done; onDeactivate clears the override.
        arenaActor.setTimeOffset(200f)
        val action = MoveAction()
        action.setFinishWhenDone(true)
        addCommand(action)
    }

    companion object
}
