/*
 * Walks a horse in repeated steps and slides its worldX on a timer until it passes a target x or
 * the step script ends. onStart creates the timer and may queue a turn and a start-walk as
 * sub-scripts. When those finish, or when none are needed, startStep launches the shared
 * HorseStepScript and works out the distance per tick. The timer listener adds that distance to
 * worldX on each tick, and after each step the stepper calls stopIfPastTarget. onStop records the
 * direction for the next start and tears down the timer and the stepper.
 */
package app.horse.script

import app.horse2.HorseActor
import app.time.Timer
import app.util.AdsState
import rs.core.event.ChangeListener
import rs.core.severe
import script2.Script
import script2.ScriptQueue

class HorseGallopScript(horse: HorseActor) : HorseBehavior(horse) {
    /**
     * Checked against worldX after each step. Direction 1 stops once worldX is below it, and any
     * other direction stops once worldX is above it.
     */
    private var targetX = Float.NaN // NaN means keep going forever
    private var speedScale = 1f
    private var timer: Timer? = null
    /**
     * Reused across starts: its duration sets the timer interval in onStart, and its track's
     * current frame decides when the pauses below apply.
     */
    private val stepper = HorseStepScript(horse)
    private var speed = 1f
    private val timerListener = object : ChangeListener<Timer> {
        override fun onEvent(value: Timer) {
            if (horse.isDisposed) {
                severe("disposed, horse.script=" + horse.script + ", myTimer=" + timer)
                return
            }
            val stepper = stepper
            val stepperTrack = checkNotNull(stepper.track)
            // Re-applies fps on every tick so changes to speedScale reach the playing walk track;
            // a scale of 1 gives 30 fps.
            stepperTrack.fps = (30 * getSpeedScale()).toInt()
            var trackTime = stepperTrack.getClip().currentFrame
            // For role 1 with the head down, worldX stays still while the frame is below 15, in
            // 40..62, or 90 and above, so the body only slides during the other frames.
            if(horse.role == 1 && horse.headDown) {
                if (trackTime < 15) {
                    return
                } else if (40 <= trackTime && trackTime < 63) {
                    return
                } else if (trackTime >= 90) {
                    return
                }
            }
            horse.worldX += speed
        }
    }
    private val subScriptHandler: (Script) -> Unit = {
            _: Script -> stopIfPastTarget()
    }
    private var lastDirection = 0;

    /**
     * Runs after every completed step and does nothing while targetX is NaN. With direction 1 the
     * horse moves toward lower x, so passing the target means worldX < targetX.
     */
    private fun stopIfPastTarget() {
        if (!java.lang.Float.isNaN(targetX)) {
            if (horse.direction == 1) {
                if (horse.worldX < targetX) {
                    finish()
                }
            } else {
                if (horse.worldX > targetX) {
                    finish()
                }
            }
        }
    }

    /**
     * Called when the turn and start-walk queue ends. A cancelled queue means this script was
     * stopped, so no step is started.
     */
    private fun onSubScriptFinish(script: Script) {
        if (script.isCancelled) return
        startStep()
    }

    /**
     * Ends the whole script when the stepper finishes, for example when stepsLeft runs out, but
     * only while this script is still active.
     */
    private fun onTrackScriptFinish(script: Script) {
        if (!isActive) return
        finish()
    }

    private fun startStep() {
        val horse = horse
        // Distance per step is 22, or 15 for role 1, and a lowered head overrides both with 4;
        // direction 1 makes it negative.
        var speed = 22f
        if (horse.role == 1) {
            speed = 15f
        }
        if (horse.headDown) {
            speed = 4f;
        }

        val speedX = (if (horse.direction == 1) -speed else speed) * horse.scale

        val script = stepper
        script.finishListener = ::onTrackScriptFinish
        script.onStepFinish = subScriptHandler
        script.isPlay = isPlay
        script.start()
        // Spreads the step distance over the timer ticks: speedX 22 with a 33 ms delay and
        // timeScale 1 gives about 0.67 per tick. The timer must already exist, which onStart
        // ensures.
        this.speed = speedX / checkNotNull(timer).delay / AdsState.timeScale
        updateTimer()
    }

    private fun updateTimer() {
        timer!!.setRunning(isPlay)
    }

    fun getSpeedScale(): Float {
        return speedScale
    }

    override fun onStop() {
        // Remembered so the next onStart can detect a changed direction and insert a turn.
        lastDirection = horse.direction
        val timer = timer
        // Detaches the listener before stopping, so no later tick moves the horse.
        timer?.onTick?.removeListener(timerListener)
        if (timer != null) {
            timer.stop()
        }
        this.timer = null
        val stepper = stepper
        if (stepper.isActive) {
            stepper.cancel()
        }
    }

    /**
     * Works only while the stepper runs, and then the timer exists too; pausing pauses both the
     * track and the timer.
     */
    override fun onSetActive(value: Boolean) {
        val stepper = stepper
        if (!stepper.isActive) return
        stepper.isPlay = value
        updateTimer()
    }

    fun setStepperSteps(value: Int) {
        stepper.stepsLeft = value
    }

    fun setTargetX(value: Float) {
        targetX = value
    }

    override fun onStart() {
        val horse = horse
        if (horse.isDisposed) {
            severe("disposed, horse.script=" + horse.script + ", timer=" + timer)
            return
        }
        // The interval in ms is 1000 / (speedScale * duration); 1000 / (1 * 30) truncates to 33.
        val timer = Timer((1000 / (speedScale * stepper.duration)).toLong())
        timer.onTick.addListener(timerListener)
        this.timer = timer
        val queue = ScriptQueue()

        // if direction that was last time stopped is not the same as the current direction then turn
        val directionChanged = lastDirection != 0 && horse.direction != lastDirection

        // the target lies behind the horse
        val targetBehind = !targetX.isNaN() && ((horse.direction == 2 && targetX < horse.worldX) || (horse.direction == 1 && targetX > horse.worldX))

        // A turn is always followed by a start-walk. A start-walk alone is added only when
        // walkPhase is 0.
        var doTurn = directionChanged || targetBehind
        if(doTurn) {
            queue.add(HorseTurnScript(horse))
            queue.add(HorseStartWalkScript(horse))
        } else if(horse.walkPhase == 0) {
            queue.add(HorseStartWalkScript(horse))
        }

        // Stepping waits for the queued scripts; onSubScriptFinish then calls startStep.
        if (queue.count != 0) {
            runSubScript(queue, ::onSubScriptFinish)
            return
        }
        startStep()
    }
}
