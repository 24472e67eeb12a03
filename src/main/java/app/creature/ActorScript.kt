package app.creature

import app.geometry.Vec2
import rs.lib.mp.gl.actor.Actor2dScript
import script2.Script

/**
 * Keeps the creature as its concrete type, alongside the actor handed to Actor2dScript.
 */
abstract class ActorScript(creature: Creature): Actor2dScript(creature) {
    @JvmField
    var creature: Creature = creature

    /** The script's sub-script running now. */
    val current: Script?
        get() = subScript

    /** The creature's drag as its own press handling tracks it (its press point and drag flags). */
    val dragTracker = DragTracker()

    inner class DragTracker {
        fun getDragStartPoint(): Vec2? = creature.dragStartPoint
        fun isHorizontalDragged(): Boolean = creature.isHorizontalDragged
        fun isVerticalDragged(): Boolean = creature.isVerticalDragged
    }
}
