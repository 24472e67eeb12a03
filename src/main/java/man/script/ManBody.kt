package man.script

import app.armature.Armature
import app.armature.ArmatureFactory
import app.creature.Creature
import app.creature.CreatureBody

/**
 * Stand-in: a street man's body. Its armatures (the man's art) are shown nowhere, so it holds none
 * and shows nothing.
 */
open class ManBody(creature: Creature) : CreatureBody(creature, ArmatureFactory()) {
    override fun createArmature(name: String): Armature = armatureFactory.createArmature(name)
}
