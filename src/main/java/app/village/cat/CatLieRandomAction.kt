package app.village.cat

import app.cat.CatActor
import app.cat.CatPose
import app.random.RandomUtil
import app.village.CatWalkBase

internal class CatLieRandomAction : CatWalkBase() {

    init {
        this.setSpeedFactor(0.8f)
    }

    override fun doStart() {
        this.startAnimation(this.getCat().animationFor(CatPose.LIE))
    }

    override fun onThink() {
        // One lie animation is picked at random on each think. pickRequired is given the full list
        // from CatActor.
        val animation = RandomUtil.pickRequired(CatActor.Companion.lieAnimations())
        this.playAnimation(animation)
    }

    fun getCat(): CatActor {
        return this.getArenaActor() as CatActor
    }
}
