/*
 * Drives the horse through an endless random cycle of grazing, walking and turning. Each
 * sub-script's uncancelled end picks the next one. After grazing comes a walk; after a walk comes
 * a turn, another walk or grazing; after a turn comes grazing or a walk with equal odds. A
 * control-point listener, added on start and removed on stop, interrupts with a turn whenever the
 * horse is past a set bound and facing further out.
 */
package app.horse.script

import app.horse2.HorseActor
import app.random.RandomUtil
import script2.Script
import script2.ScriptQueue
import kotlin.random.Random
import rs.core.event.ChangeListener

class WanderBehavior(horse: HorseActor) : HorseBehavior(horse) {
    private var leftBound: Float = Float.NaN
    private var rightBound: Float = Float.NaN

    private fun isOutOfBounds(): Boolean {
        val h = horse
        // Only direction 1 is checked against leftBound and only direction 2 against rightBound,
        // and a NaN bound never triggers.
        return (!leftBound.isNaN() && h.worldX < leftBound && h.direction == 1) ||
                (!rightBound.isNaN() && h.worldX > rightBound && h.direction == 2)
    }

    private fun onGoFinish(mySubScript: Script) {
        if (mySubScript.isCancelled) return
        if (Random.nextFloat() < 0.025f) {
            playStop()
        } else if (Random.nextFloat() < 0.05f) {
            playWalkSequence(false)
        } else {
            playGrazeSequence()
        }
    }

    private fun onGrazeFinish(mySubScript: Script) {
        if (mySubScript.isCancelled) return
        val isShort = Random.nextFloat() < 0.1f
        playWalkSequence(isShort)
    }

    private fun onTurnFinish(mySubScript: Script) {
        if (mySubScript.isCancelled || !this.isRunning) return
        if (Random.nextFloat() < 0.5) {
            playGrazeSequence()
        } else {
            playWalkSequence(false)
        }
    }

    private fun playStop() {
        val subScript: Script = HorseTurnScript(horse)
        runSubScript(subScript) { onTurnFinish(it) }
    }

    private fun playWalkSequence(isShort: Boolean) {
        // Short walks keep the head down and take randomInt(1, 7) steps, while long walks raise it
        // and take randomInt(2, 20) steps.
        val walkDuration = if (isShort) {
            RandomUtil.randomInt(1, 7)
        } else {
            RandomUtil.randomInt(2, 20)
        }
        val subScript = ScriptQueue()
        val h = horse
        val headScript = HeadDownBehavior(h)
        // 4 puts the head down, 3 raises it
        headScript.mode = if (!isShort) 3 else 4
        subScript.add(headScript)
        val moveScript = HorseGallopScript(h)
        moveScript.setStepperSteps(walkDuration)
        subScript.add(moveScript)
        runSubScript(subScript) { onGoFinish(it) }
    }

    private fun playGrazeSequence() {
        val subScript = GrazeBehavior(horse)
        val dur = RandomUtil.lerp(2f, 5f).toLong()
        subScript.setDuration(dur)
        if (Random.nextFloat() < 0.025f) {
            subScript.setDuration(RandomUtil.lerp(20f, 30f).toLong())
        }
        runSubScript(subScript) { onGrazeFinish(it) }
    }

    /**
     * Called when the script is stopping.
     */
    override fun onStop() {
        horse.onControlPoint.remove(controlPointListener)
    }

    /**
     * Called when the script is starting.
     */
    override fun onStart() {
        playGrazeSequence()

        horse.onControlPoint.add(controlPointListener)

    }

    private val controlPointListener = object : ChangeListener<Any?> {
        override fun onEvent(p0: Any?) {
            if (isOutOfBounds()) {
                playStop()
            }
        }
    };
}
