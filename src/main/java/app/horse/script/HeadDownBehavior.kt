/*
 * Lowers or raises the horse's head by playing the head_down track forward or in reverse,
 * according to mode. onStart finishes at once when the head is already in the requested position.
 * Otherwise it first runs a move script if the horse is walking, then plays the track, and the
 * track's finish finishes this behavior. onStop records the new head state on the horse and
 * signals a control point, unless the behavior was cancelled.
 */
package app.horse.script

import app.horse2.HorseActor
import script2.Script
import script2.ScriptQueue
import app.track.TrackScript

class HeadDownBehavior(horse: HorseActor) : HorseBehavior(horse) {
    private var animation: TrackScript? = null

    // 4 puts the head down, 3 raises it
    var mode = 3

    private fun onSubScriptFinish(mySubScript: Script) {
        if (mySubScript.isCancelled) return
        playHeadDown()
    }

    private fun playHeadDown() {
        val trackScript: TrackScript
        val rs: HorseActor
        rs = horse
        if (rs.isDisposed) {
            throw IllegalStateException("disposed, horse.script=" + rs.script)
        }
        val track = rs.trackStack.selectTrackByName("head_down")
        // Played reversed to raise the head.
        track.isReversed = mode != 4
        trackScript = TrackScript(track)
        trackScript.isActive = isActive
        trackScript.finishListener = { onTrackScriptFinish(it) }
        trackScript.start()
        animation = trackScript
    }

    private fun onTrackScriptFinish(mySubScript: Script) {
        // Ignores a track end that arrives after this behavior has already stopped.
        if (!this.isRunning) return
        finish()
    }

    /**
     * Called when the script is stopping.
     */
    override fun onStop() {
        animation?.dispose()
        if (isCancelled) return
        horse.isHeadDown = mode == 4
        horse.controlPoint()
    }

    /**
     * Called when the script is activated or deactivated.
     */
    override fun onSetActive(value: Boolean) {
        animation?.isActive = value
    }

    /**
     * Called when the script is starting.
     */
    override fun onStart() {
        val horse = this.horse
        // Any mode other than 4 counts as raising, so with mode 3 and the head already up this
        // finishes without animating.
        if (horse.isHeadDown == (mode == 4)) {
            finish()
            return
        }
        val subScript = ScriptQueue()
        if (horse.walkDirection != 0) {
            subScript.add(HorseMoveScript(horse))
        }
        if (subScript.size() != 0) {
            runSubScript(subScript) { onSubScriptFinish(it) }
        } else {
            playHeadDown()
        }
    }
}
