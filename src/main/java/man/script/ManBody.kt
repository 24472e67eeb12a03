package man.script

import app.armature.Armature
import app.armature.ArmatureFactory
import app.creature.Creature
import app.creature.CreatureBody

/**
 * Stand-in: a street man's body. Its armatures (the man's art) are shown nowhere, so it holds none
 * and shows nothing.
 */
open class ManBody(creature: Creature, armatureFactory: ArmatureFactory = ArmatureFactory()) :
    CreatureBody(creature, armatureFactory) {
    override fun createArmature(name: String): Armature = armatureFactory.createArmature(name)

    /** Puts the body back in its rest pose before a new ride (ManBikeState); its poses are shown nowhere: nothing to reset. */
    fun resetPose() {
    }

    /** The body's pose by name (the trains' riders "Sit", a street figure's "plain"); the poses are shown nowhere: kept only. */
    var pose: String? = null

    fun selectPose(name: String) {
        pose = name
    }

    /** The body's upper half (its hands). */
    fun getUpperBody(): UpperBody = upperBody

    private val upperBody = UpperBody()

    class UpperBody {
        private val hands = Hands()

        fun getHands(): Hands = hands
    }

    /** The hands' action by name (a rider's "drinkUp"); the actions are shown nowhere: kept only. */
    class Hands {
        var action: String? = null
            private set

        fun startAction(name: String) {
            action = name
        }
    }
}
