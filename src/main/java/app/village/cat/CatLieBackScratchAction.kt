package app.village.cat

import app.cat.CatActor
import app.cat.CatPose
import app.village.CatWalkBase

class CatLieBackScratchAction : CatWalkBase() {

    override fun doStart() {
        // The animation starts in the lie-back pose, so the scratch-request clip plays from a
        // matching pose.
        this.startAnimation(this.getCat().animationFor(CatPose.LIE_BACK))
    }

    override fun onThink() {
        this.playAnimation("lie/back/asking_scratch")
    }

    fun getCat(): CatActor {
        return this.getArenaActor() as CatActor
    }
}
