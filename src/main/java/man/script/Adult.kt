package man.script

import app.creature.CreatureContext

/** Stand-in: a grown-up street man; shows nothing (see [ManBody]). */
open class Adult(creatureContext: CreatureContext) : Man(creatureContext) {
    init {
        setBody(createBody())
    }

    protected open fun createBody(): ManBody = ManBody(this)
}
