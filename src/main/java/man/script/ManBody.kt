package man.script

import app.armature.Armature
import app.armature.ArmatureFactory
import app.creature.Creature
import app.creature.CreatureBody
import app.creature.CreatureContext
import app.street2.StreetCreatureContext

/**
 * Stand-in: a street man's body. It builds his armatures from the street's armature data of his kind
 * ([armaturesOf]); a man of no street (a train's rider) holds none and shows nothing.
 */
open class ManBody(creature: Creature, armatureFactory: ArmatureFactory = ArmatureFactory()) :
    CreatureBody(creature, armatureFactory) {
    companion object {
        /** The street's armatures of [type] ("gentleman", "woman", "boy"), as BoyCreature takes its own; none off the street. */
        fun armaturesOf(context: CreatureContext, type: String): ArmatureFactory =
            (context as? StreetCreatureContext)?.getWelriVex()?.armatureCache?.getArmature(type) ?: ArmatureFactory()
    }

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
