/*
 * Lying action that poses the cat in LIE, then on each think hands control to a new sub-script,
 * either CatLieRandomAction or CatLieBackScratchAction, picked through RandomUtil.invokeSelected.
 */
package app.village.cat

import app.cat.CatActor
import animal.CatPose
import app.random.RandomUtil
import app.village.CatWalkBase

internal class CatLieSequenceAction : CatWalkBase() {

    init {
        this.scriptCommands.speedScale = 0.8f
    }

    override fun onEnter() {
        this.add(this.getCat().poseActivity(CatPose.LIE))
    }

    override fun onThink() {
        // Weight 0.5 goes with the random lie branch and 0.2 with the back-scratch branch; how the
        // weights are read is left to invokeSelected.
        RandomUtil.invokeSelected(
            0.5f to { runRandomLie(this) },
            0.2f to { runScratchLie(this) }
        )
    }

    companion object {
        private fun runRandomLie(sequence: CatLieSequenceAction) {
            sequence.runSubScript(CatLieRandomAction())
        }

        private fun runScratchLie(sequence: CatLieSequenceAction) {
            sequence.runSubScript(CatLieBackScratchAction())
        }
    }

    /**
     * The cast throws ClassCastException if arenaActor is not a CatActor.
     */
    fun getCat(): CatActor {
        return this.arenaActor as CatActor
    }
}
