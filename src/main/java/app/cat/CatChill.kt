/*
 * Cat chill script: each think step queues a tutorial or lie-down sequence and may start the
 * activity; on play, a standing cat may walk.
 */
package app.cat

import app.arena.InputResult
import app.village.cat.CatLieSequenceAction
import app.random.RandomUtil
import animal.CatPose as Stance
import app.physics2.RunScriptCommand
import app.tutorial.SkyEraserTutorial
import kotlin.random.Random

class CatChill : CatBaseActivity("CatChill") {
    override fun resolveActivity(activityId: String) = InputResult.PASS

    private var chillThreshold = 0.5f

    var canChill = true

    override fun onThink() {
        RandomUtil.invokeSelected(
                0.5f to { add(RunScriptCommand(SkyEraserTutorial())) },
                0.5f to { add(RunScriptCommand(CatLieSequenceAction())) }
        )

        // With chillThreshold at 0.5, about half the think steps call startActivity.
        if (Random.nextFloat() < chillThreshold)
            startActivity()
    }

    override fun onPlay() {
        // Needs canChill and a standing cat, then a coin toss.
        if (canChill && cat.pose == Stance.STAND && Random.nextFloat() < 0.5f)
            add(RunScriptCommand(CatWalkChoices()))
    }

}
