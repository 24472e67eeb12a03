package man.script

import app.creature.CreatureContext

/** Stand-in: the "gentleman" street man, in the street's "gentleman" armatures (see [GentlemanBody]). */
class GentlemanMan(creatureContext: CreatureContext) : Adult(creatureContext) {
    override fun createBody(): ManBody = GentlemanBody(this, ManBody.armaturesOf(creatureContext, "gentleman"))
}
