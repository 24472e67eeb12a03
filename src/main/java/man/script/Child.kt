package man.script

import app.creature.CreatureContext

/** Stand-in: a child on the street (the "boy"), in the street's "boy" armatures (see [ManBody]). */
class Child(creatureContext: CreatureContext) : Man(creatureContext) {
    init {
        setBody(ManBody(this, ManBody.armaturesOf(creatureContext, "boy")))
    }
}
