package man.script

import app.creature.CreatureContext

/** Stand-in: the "woman" street walker, in the street's "woman" armatures (see [WomanBody]). */
class WomanMan(creatureContext: CreatureContext) : Adult(creatureContext) {
    override fun createBody(): ManBody = WomanBody(this, ManBody.armaturesOf(creatureContext, "woman"))
}
