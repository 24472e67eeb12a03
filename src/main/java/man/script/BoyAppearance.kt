package man.script

import app.armature.ArmatureFactory
import app.creature.Creature

/**
 * Stand-in: the boy's looks. His clothes and colours are shown nowhere, so his body builds his
 * armatures from the street's "boy" armature data as they are (see [ManBody]).
 */
class BoyAppearance(boy: Creature, armatureFactory: ArmatureFactory) : ManBody(boy, armatureFactory)
