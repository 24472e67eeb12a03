/*
 * Builds a woman actor with WomanAppearance on the cached "woman" armature, eleven numbered
 * reaction sounds and reactions enabled; while reacting, scale gets random jitter.
 */
package man.script

import app.street2.StreetCreatureContext
import app.random.RandomSource
import app.time.MathUtils as TextUtil

class WomanCreature(creatureContext: StreetCreatureContext) : Actor(creatureContext) {

    init {
        val af = checkNotNull(creatureContext.getWelriVex().armatureCache).getArmature("woman")
        af.usePreloadedSprites = true
        setAppearance(WomanAppearance(this, af))
        soundNames = Array(11) { "woman_react-" + TextUtil.formatNumber(it + 1) }
        hasReactions = true
    }

    override fun onUpdate() {
        if (reacting) {
            val i = 0.1f
            // The factor lies in [1, 1.1), so nextFloat 0.5 gives 1.05 times base scale, rerolled
            // on each update.
            scale = getBaseScale() * (1 + RandomSource.Default.nextFloat() * i)
        }
        super.onUpdate()
    }
}
