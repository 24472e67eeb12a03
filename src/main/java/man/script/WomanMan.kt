package man.script

import app.creature.CreatureContext

/** Stand-in: the "woman" street walker; shows nothing (see [WomanBody]). */
class WomanMan(creatureContext: CreatureContext) : Adult(creatureContext) {
    override fun createBody(): ManBody = WomanBody(this)
}
