package village.dog.behavior

import app.arena.InputResult
import app.random.RandomUtil
import app.dog.rest.DogLieOnPawsActivity
import app.dog.rest.DogLieSideIdleActivity
import app.dog.rest.DogSleepActivity
import app.random.RandomSource
import dog.DogIdleBehavior

class DogIdleActivity : DogBaseActivity() {
    private var peeThreshold = 0.5f

    override fun checkActivity(activityId: String): InputResult {
        return InputResult.PASS
    }

    override fun chooseAction() {
        // The weights add up to 1.9, so idle behavior is picked about 37% of the time and sleep
        // about 11%.
        RandomUtil.invokeSelected(
            0.7f to { addIdleBehavior() },
            0.5f to { addLieOnPaws() },
            0.5f to { addLieSideIdle() },
            0.2f to { addSleep() }
        )
        // peeThreshold is 0.5, so about half the calls start the activity after the choice has
        // been queued.
        if (RandomSource.nextFloat() < peeThreshold) {
            startActivity()
        }
    }

    override fun buildSequence() {
        // On the other half of the calls nothing is built and the activity is not started.
        if (RandomSource.nextFloat() < 0.5f) {
            startRandomIdle()
            startActivity()
        }
    }

    private fun startRandomIdle() {
        // "walk/start_right" is always inserted before peeing or shaking off, each picked with
        // equal odds.
        insertAnimation("walk/start_right")
        RandomUtil.invokeSelected(
            0.5f to { peeing() },
            0.5f to { shakeOff() }
        )
    }

    private fun shakeOff() {
        insertAnimation("idle/shakes_off")
    }

    private fun addIdleBehavior() {
        insert(DogIdleBehavior())
    }

    private fun addLieOnPaws() {
        insert(DogLieOnPawsActivity())
    }

    private fun addLieSideIdle() {
        insert(DogLieSideIdleActivity())
    }

    private fun addSleep() {
        insert(DogSleepActivity())
    }

    private fun peeing() {
        insertAnimation("idle/peeing")
    }
}
