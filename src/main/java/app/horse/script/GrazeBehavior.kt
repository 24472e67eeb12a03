/*
 * Plays a looping grazing animation for the horse, first lowering the head and starting a walk
 * through a queued sub-script when needed. onStart decides whether that sub-script runs, and its
 * uncancelled end, or the direct path, leads to playGraze. playGraze picks the left or right track
 * by walk direction and loops it indefinitely. An optional duration arms a timer that only sets
 * finishRequested, so the behavior finishes at the next animation completion, on a cycle boundary.
 * Activation changes go to both the track and the timer, and onStop tears both down.
 */
package app.horse.script

import app.horse2.HorseActor
import script2.Script
import script2.ScriptQueue
import app.time.Timer
import app.track.TrackScript
import rs.core.event.ChangeListener
import rs.lib.mp.pixi.MovieClipPlayer
import rs.lib.mp.pixi.Track

class GrazeBehavior(horse: HorseActor) : HorseBehavior(horse) {
    private var duration = -1L
    private var timer: Timer? = null
    private var animation: TrackScript? = null
    /**
     * Set by the timer and read at each animation completion to choose between finishing and
     * signalling a control point on the horse.
     */
    private var finishRequested = false
    private val timerFinishListener = object : ChangeListener<Any?> {
        fun onTimerComplete(e: Timer) {
            finishRequested = true
        }

        override fun onEvent(e: Any?) {
            onTimerComplete(e as Timer)
        }
    }

    private val playerListener = object : MovieClipPlayer.PlayerListener {
        override fun onComplete(player: Track) {
            if (finishRequested) {
                finish()
            } else {
                horse.controlPoint()
            }
        }
    }

    private fun onSubScriptFinish(mySubScript: Script) {
        if (mySubScript.isCancelled) return
        playGraze()
    }

    fun setDuration(duration: Long) {
        this.duration = duration
    }

    private fun playGraze() {
        // A walkDirection of 1 picks graze_left, and any other value, including 0, picks
        // graze_right.
        val name = if (horse.walkDirection == 1) "graze_left" else "graze_right"
        val rs = horse
        val trackStack = rs.trackStack
        if (trackStack.isDisposed) {
            throw IllegalStateException("trackStack is already disposed")
        }
        val track = trackStack.selectTrackByName(name)
        val trackScript = TrackScript(track)
        trackScript.setRepeatCount(-1)
        trackScript.playerListener = playerListener

        trackScript.isActive = isActive

        trackScript.start()
        animation = trackScript
        // With the default duration of -1 no timer is created, so grazing only ends when the
        // script is stopped.
        if (duration != -1L) {
            timer = Timer(duration, 1)
            timer!!.onTick.add(timerFinishListener)
            startTimer()
        }
    }

    private fun startTimer() {
        checkNotNull(timer).setRunning(isActive)
    }

    override fun onStop() {
        timer?.stop()
        timer?.onTick?.remove(timerFinishListener)
        timer = null
        animation?.playerListener = null
        animation?.dispose()
        animation = null
    }

    override fun onSetActive(value: Boolean) {
        val animation = this.animation ?: return
        animation.isActive = value
        // No timer exists when grazing has no duration but animation is running.
        if (timer != null) startTimer()
    }

    override fun onStart() {
        val subScript = ScriptQueue()
        if (!horse.isHeadDown) {
            val headScript = HeadDownBehavior(horse)
            headScript.mode = 4
            subScript.add(headScript)
            subScript.add(HorseStartWalkScript(horse))

        } else if (horse.walkDirection == 0) {
            subScript.add(HorseStartWalkScript(horse))
        }

        if (subScript.size() != 0) {
            runSubScript(subScript) { onSubScriptFinish(it) }
        } else {
            playGraze()
        }
    }
}
