/*
 * Puts the cat into the LIE_BACK pose on entry, then plays the lie/back/asking_scratch animation
 * on each think.
 */
package app.village.cat

import app.cat.CatActor
import animal.CatPose
import app.village.CatWalkBase

class CatLieBackScratchAction : CatWalkBase() {

    override fun onEnter() {
        this.add(this.getCat().poseActivity(CatPose.LIE_BACK))
    }

    override fun onThink() {
        this.playAnimation("lie/back/asking_scratch")
    }

    fun getCat(): CatActor {
        return this.arenaActor as CatActor
    }
}
