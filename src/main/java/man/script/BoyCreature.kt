/*
 * Builds a boy actor on the cached "boy" armature; each update resizes head and body, rescales by
 * height, then applies random motion.
 */
package man.script

import app.street2.StreetCreatureContext
import app.random.RandomSource.Default as MotionRandom

class BoyCreature(creatureContext: StreetCreatureContext) : Actor(creatureContext) {

    init {
        val af = checkNotNull(creatureContext.getWelriVex().armatureCache).getArmature("boy")
        af.usePreloadedSprites = true
        setBody(BoyAppearance(this, af))
        height = 16f
    }

    override fun onUpdate() {
        // Head and body sizes use the scale from the previous update, because scale is reassigned
        // only two lines below.
        headSize = 15.6f / scale
        bodySize = 40f / scale
        scale = getBaseScale() * HeightScale.scaleFor(height)
        super.onUpdate()
        val time = MotionRandom.nextFloat() * 10
        applyMotion(time, MotionRandom.nextFloat() * 15 * getBaseScale())
    }
}
