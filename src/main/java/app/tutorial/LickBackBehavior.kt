/*
 * Cat behavior that sits the cat and plays a back-licking sequence: a start clip on entry, the
 * loop clip on each think, then one of two endings.
 */
package app.tutorial

import animal.CatPose
import app.cat.CatActor
import app.village.CatWalkBase
import app.random.RandomSource

class LickBackBehavior() : CatWalkBase() {

    init {
        chance = 0.8f
    }

    val cat get() = arenaActor as CatActor

    override fun prepare() {
        if (RandomSource.nextFloat() < 0.5f)
            // About half the time the fall ending plays, with a callback that sets the cat's pose
            // to STAND.
            playAnimation("sit/lick_back_fall").also { addCallback { cat.pose = CatPose.STAND } }
        else playAnimation("sit/lick_back_end")
    }

    override fun onThink() {
        playAnimation("sit/lick_back_loop")
    }

    override fun onEnter() {
        add(cat.poseActivity(CatPose.SIT))
        playAnimation("sit/lick_back_start")
    }

}
