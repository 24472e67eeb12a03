/*
 * Moves a standing horse into walking. It picks a start-walk track by head pose, plays it through
 * a TrackScript, and slides worldX on a 33 ms timer until the track finishes. On a normal stop it
 * sets walkPhase to side, so the next step script starts from that phase, and then calls
 * controlPoint. A horse whose walkPhase is not 0 finishes at once.
 */
package app.horse.script

import app.horse2.HorseActor
import app.track.TrackScript
import app.time.Timer
import app.util.AdsState
import rs.core.event.ChangeListener
import script2.Script

class HorseStartWalkScript(horse: HorseActor) : HorseBehavior(horse) {
    private var timer: Timer? = null
    private var walkScript: TrackScript? = null
    private var speed = 1f
    /**
     * Fixed at 1, so only the _left track names and walkPhase 1 are reachable.
     */
    private val side = 1
    private val moveListener = object : ChangeListener<Timer> {
        override fun onEvent(value: Timer) {
            horse.worldX = horse.worldX + speed
        }
    }

    private fun onTrackScriptFinish(script: Script) {
        if (!isActive) return
        finish()
    }

    private fun startTimer() {
        checkNotNull(timer).setRunning(isPlay)
    }

    override fun onStop() {
        timer?.stop()
        timer?.onTick?.removeListener(moveListener)
        timer = null
        walkScript?.cancel()
        // Timer and track are released in every case; walkPhase changes only when the script ended
        // normally.
        if (isCancelled) {
            return
        }
        horse.walkPhase = side
        horse.controlPoint()
    }

    override fun onSetActive(value: Boolean) {
        // The timer follows the track's play state; both exist only once onStart has run.
        walkScript?.let {
            it.isPlay = value
            startTimer()
        }
    }

    override fun onStart() {
        if (horse.walkPhase != 0) {
            finish()
            return
        }
        val step = 10f
        // With direction 1 and scale 0.5, speedX is -5, which over 33 ms with timeScale 1 is about
        // -0.15 per tick.
        val speedX = (if (horse.direction == 1) -step else step) * horse.scale
        val name = if (horse.headDown) {
            if (side == 1) "start_walk_head_down_left" else "start_walk_head_down_right"
        } else {
            if (side == 1) "start_walk_left" else "start_walk_right"
        }
        var track = horse.trackStack.selectTrackByName(name)
        val script = TrackScript(track)
        script.finishListener = ::onTrackScriptFinish
        script.isPlay = isPlay
        script.start()
        walkScript = script
        val timer = Timer(33)
        speed = (speedX.toFloat()) / timer.delay.toFloat() / AdsState.timeScale
        timer.onTick.addListener(moveListener)
        this.timer = timer
        startTimer()
    }
}
