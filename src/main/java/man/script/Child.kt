package man.script

import app.creature.CreatureContext

/** Stand-in: a child on the street (the "boy"); shows nothing (see [ManBody]). */
class Child(creatureContext: CreatureContext) : Man(creatureContext) {
    init {
        setBody(ManBody(this))
    }
}
