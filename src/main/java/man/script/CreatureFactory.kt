package man.script

import app.creature.Creature
import app.creature.CreatureContext
import app.util2.Dog

/**
 * Stand-in: makes a street creature by its type name. Their looks are shown nowhere, so each is a
 * plain creature of its class (a man in the street's armatures of his type, see [ManBody]).
 */
object CreatureFactory {
    fun create(context: CreatureContext, type: String): Creature = when (type) {
        "woman" -> WomanMan(context)
        "gentleman" -> GentlemanMan(context)
        "boy" -> Child(context)
        "dog" -> Dog(context)
        else -> throw IllegalArgumentException("unknown creature type $type")
    }
}
