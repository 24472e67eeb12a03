/*
 * Cat behavior that sits the cat, then plays the front-licking start clip on entry, the loop clip
 * on each think, and the end clip in prepare.
 */
package app.tutorial

import animal.CatPose
import app.cat.CatActor
import app.village.CatWalkBase

class LickFrontBehavior() : CatWalkBase() {

    init {
        chance = 0.8f
    }

    val cat get() = arenaActor as CatActor

    override fun prepare() {
        playAnimation("sit/lick_front_end")
    }

    override fun onThink() {
        playAnimation("sit/lick_front_loop")
    }

    override fun onEnter() {
        add(cat.poseActivity(CatPose.SIT))
        playAnimation("sit/lick_front_start")
    }

}
