package man.script

import app.armature.ArmatureFactory
import app.creature.Creature
import app.random.ActionSequence

/**
 * Stand-in: the gentleman's body. His palette's colours are shown nowhere: the picked colour is kept
 * only (0, the default colour, for each of them).
 */
class GentlemanBody(creature: Creature, armatureFactory: ArmatureFactory) : ManBody(creature, armatureFactory) {
    var color = 0
        private set

    fun applyPalette(palette: ActionSequence<Int>) {
        color = palette.pick()
    }

    companion object {
        fun colorA() = 0
        fun colorB() = 0
        fun colorC() = 0
    }
}
