/*
 * Brings a walking horse to a halt. It plays the track from createStopWalk while a 33 ms timer
 * slides worldX by a fixed amount, and it finishes when that track ends. A horse already at
 * walkPhase 0 finishes at once without moving. onStop releases the timer and the track and, unless
 * the script was cancelled, sets walkPhase to 0 and calls controlPoint.
 */
package app.horse.script

import app.horse2.HorseActor
import app.track.TrackScript
import app.time.Timer
import app.util.AdsState
import rs.core.event.ChangeListener
import script2.Script

class HorseMoveScript(horse: HorseActor) : HorseBehavior(horse) {
    private var trackScript: TrackScript? = null
    private var timer: Timer? = null
    private var speed = 1f
    private val trackListener = object : ChangeListener<Timer> {
        override fun onEvent(value: Timer) {
            horse.worldX = horse.worldX + speed
        }
    }

    private fun onTrackScriptFinish(script: Script) {
        if (!isActive) return
        finish()
    }

    private fun startTimer() {
        timer!!.setRunning(isPlay)
    }

    override fun onStop() {
        timer?.let {
            it.stop()
            it.onTick.removeListener(trackListener)
            timer = null
        }
        trackScript?.cancel()
        trackScript = null
        // On cancel the timer and track are still released, but walkPhase keeps its walking value.
        if (isCancelled) {
            return
        }
        horse.walkPhase = 0
        horse.controlPoint()
    }

    override fun onSetActive(value: Boolean) {
       trackScript?.let {
           it.isPlay = value
           startTimer()
       }
    }

    override fun onStart() {
        if (horse.walkPhase == 0) {
            finish()
            return
        }
        // Slide distance is 25, or 10 for role 1, and a lowered head overrides both with 8. It is
        // not multiplied by horse.scale.
        var step = when {
            horse.role == 1 -> 10f
            else -> 25f
        }
        if (horse.headDown) {
            step = 8f
        }

        val speedX = (if (horse.direction == 1) -step else step)

        val script = horse.createStopWalk()
        script.finishListener = ::onTrackScriptFinish
        script.isPlay = isPlay
        script.start()
        trackScript = script
        val timer = Timer(33)
        // A step of 25 over 33 ms with timeScale 1 gives about 0.76 per tick; direction 1 makes it
        // negative.
        speed = (speedX.toFloat()) / timer.delay.toFloat() / AdsState.timeScale
        timer.onTick.addListener(trackListener)
        this.timer = timer
        startTimer()
    }
}
