/*
 * Lying action run at a 0.8 speed scale: entering adds a LIE pose activity, and each think plays
 * one animation picked from CatActor's lie rest idle names.
 */
package app.village.cat

import app.cat.CatActor
import animal.CatPose
import app.random.RandomUtil
import app.village.CatWalkBase

internal class CatLieRandomAction : CatWalkBase() {

    init {
        this.scriptCommands.speedScale = 0.8f
    }

    override fun onEnter() {
        this.add(this.getCat().poseActivity(CatPose.LIE))
    }

    override fun onThink() {
        val animation = RandomUtil.pickRequired(CatActor.Companion.getLieRestIdleNames())
        this.playAnimation(animation)
    }

    fun getCat(): CatActor {
        return this.arenaActor as CatActor
    }
}
