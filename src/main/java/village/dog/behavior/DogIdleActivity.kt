/*
 * Idle activity that fills its queue with randomly weighted rest behaviours. On start, with even
 * odds, it queues "walk/start_right" plus either peeing or shaking off, and runs them. On each
 * think it queues sub-activities wrapped in RunScriptCommand, then starts with probability
 * peeThreshold.
 */
package village.dog.behavior

import app.arena.InputResult
import app.random.RandomUtil
import app.dog.rest.DogLieOnPawsActivity
import app.dog.rest.DogLieSideIdleActivity
import app.dog.rest.DogSleepActivity
import app.random.RandomSource
import app.physics2.RunScriptCommand
import dog.DogIdleBehavior

class DogIdleActivity : DogBaseActivity() {
    private var peeThreshold = 0.5f

    override fun resolveActivity(activityId: String): InputResult {
        return InputResult.PASS
    }

    override fun onThink() {
        // Weights are 0.7 for the idle behaviour, 0.5 each for the two lie activities and 0.2 for
        // sleep.
        RandomUtil.invokeSelected(
            0.7f to { addIdleBehavior() },
            0.5f to { addLieOnPaws() },
            0.5f to { addLieSideIdle() },
            0.2f to { addSleep() }
        )
        // With the threshold at 0.5, about every second think starts what has been queued.
        if (RandomSource.nextFloat() < peeThreshold) {
            startActivity()
        }
    }

    override fun doStart() {
        // Half the time the start queues nothing and does not start.
        if (RandomSource.nextFloat() < 0.5f) {
            startRandomIdle()
            startActivity()
        }
    }

    private fun startRandomIdle() {
        addPlay("walk/start_right")
        RandomUtil.invokeSelected(
            0.5f to { peeing() },
            0.5f to { shakeOff() }
        )
    }

    private fun shakeOff() {
        addPlay("idle/shakes_off")
    }

    private fun addIdleBehavior() {
        add(RunScriptCommand(DogIdleBehavior()))
    }

    private fun addLieOnPaws() {
        add(RunScriptCommand(DogLieOnPawsActivity()))
    }

    private fun addLieSideIdle() {
        add(RunScriptCommand(DogLieSideIdleActivity()))
    }

    private fun addSleep() {
        add(RunScriptCommand(DogSleepActivity()))
    }

    private fun peeing() {
        addPlay("idle/peeing")
    }
}
