/*
 * Turns the horse around. A sub-script queue first brings it to a neutral pose, then the turn
 * track plays, and direction flips between 1 and 2 when that track ends. A horse with its head
 * down gets a HeadDownBehavior in mode 3, and a walking horse gets a HorseMoveScript to stop it. A
 * standing horse with its head up turns immediately.
 */
package app.horse.script

import app.horse2.HorseActor
import app.track.TrackScript
import script2.Script
import script2.ScriptQueue

class HorseTurnScript(horse: HorseActor) : HorseBehavior(horse) {
    private var turnScript: TrackScript? = null

    private fun onSubScriptFinish(script: Script) {
        // A cancelled queue means this script was stopped, so the turn track never starts.
        if (script.isCancelled) return
        startTurn()
    }

    private fun onTrackScriptFinish(e: Script) {
        if(!isActive) return
        // Reached only when the turn track ends while this script is active: it stops the
        // head_down track, then flips direction 1 to 2 or back.
        val headDownTrack = horse.trackStack.selectTrackByName("head_down")
        headDownTrack.stop()
        horse.direction = (if (horse.direction == 1) 2 else 1)
        finish()
    }

    private fun startTurn() {
        if (horse.isDisposed) throw IllegalStateException("disposed, horse.script=" + horse.script)
        val track = horse.trackStack.requireTrack("turn")
        horse.trackStack.selectTrack(track)
        val script = TrackScript(track)
        script.isPlay = isPlay
        script.finishListener = ::onTrackScriptFinish
        script.start()
        turnScript = script
    }

    override fun onStop() {
        // Cancelling a running turn track leaves direction unflipped; controlPoint is skipped for
        // a disposed horse.
        turnScript?.cancel()
        turnScript = null
        if (horse.isDisposed) return
        horse.controlPoint()
    }

    override fun onSetActive(value: Boolean) {
        turnScript?.isPlay = value
    }

    override fun onStart() {
        val queue = ScriptQueue()
        if (horse.headDown) {
            val script = HeadDownBehavior(horse)
            script.mode = 3
            queue.add(script)
        } else {
            if (horse.walkPhase != 0) {
                queue.add(HorseMoveScript(horse))
            }
        }
        if (queue.count != 0) {
            runSubScript(queue, ::onSubScriptFinish)
            return
        }
        startTurn()
    }
}
