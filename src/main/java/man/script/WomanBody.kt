package man.script

import app.armature.ArmatureFactory
import app.creature.Creature
import app.random.ActionSequence

/**
 * Stand-in: the woman's body. Her palette's colours and arm poses are shown nowhere: the picked colour
 * and the pose are kept only (0, the default colour, for each of them).
 */
class WomanBody(creature: Creature, armatureFactory: ArmatureFactory) : ManBody(creature, armatureFactory) {
    var color = 0
        private set

    /** The arms' pose (WomanSpawner's carriage pusher takes pose 2). */
    var armsPose = 0

    fun applyPalette(palette: ActionSequence<Int>) {
        color = palette.pick()
    }

    companion object {
        fun colorA() = 0
        fun colorB() = 0
    }
}
