package man.script

import app.creature.CreatureContext

/** Stand-in: the "gentleman" street man; shows nothing (see [GentlemanBody]). */
class GentlemanMan(creatureContext: CreatureContext) : Adult(creatureContext) {
    override fun createBody(): ManBody = GentlemanBody(this)
}
