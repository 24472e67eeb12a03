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
}
