package man.script

import app.creature.CreatureContext

/** Stand-in: a grown-up street man, in the street's "gentleman" armatures (see [ManBody]). */
open class Adult(creatureContext: CreatureContext) : Man(creatureContext) {
    init {
        setBody(createBody())
    }

    protected open fun createBody(): ManBody = ManBody(this, ManBody.armaturesOf(creatureContext, "gentleman"))
}
