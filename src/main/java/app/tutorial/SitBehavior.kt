/*
 * Cat behavior that puts the cat in SIT pose on entry, then on each think plays a random idle clip
 * and adds a random delay.
 */
package app.tutorial

import animal.CatPose
import app.cat.CatActor
import app.random.RandomUtil
import app.village.CatWalkBase
import app.random.RandomSource

class SitBehavior() : CatWalkBase() {

    init {
        chance = 0.5f
    }

    val cat get() = arenaActor as CatActor

    override fun onThink() {
        val anim = RandomUtil.pickRequired(CatActor.getIdleNames()) as String
        playAnimation(anim)
        // Scales a random float by 5000 to get milliseconds; for example, 0.3 gives 1500.
        addDelay((5000f * RandomSource.nextFloat()).toLong())
    }

    override fun onEnter() {
        add(cat.poseActivity(CatPose.SIT))
    }

}
