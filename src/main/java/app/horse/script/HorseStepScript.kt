/*
 * Plays the horse's walk track one half-cycle per step, switching walkPhase between 1 and 2.
 * onStart selects the walk or walk_head_down track, sets its frame window for the current phase,
 * and installs the completion listener. Each completion flips the phase, sets the next window, and
 * calls controlPoint and onStepFinish. It then replays or finishes depending on stepsLeft. The
 * track is assigned only in onStart, so onPause and onSetActive rely on start having run.
 */
package app.horse.script

import app.horse2.HorseActor
import app.util.AdsState
import kotlin.math.floor
import rs.core.severe
import rs.lib.mp.pixi.MovieClipPlayer
import rs.lib.mp.pixi.Track
import script2.Script

class HorseStepScript(horse: HorseActor) : HorseBehavior(horse) {
    var onStepFinish: ((Script) -> Unit)? = null
    lateinit var track: Track
        private set
    /**
     * -1 means unlimited steps, and a positive count finishes after that many completions. A count
     * of 0 at start is reported and finished at once.
     */
    var stepsLeft = -1
    /**
     * Base frame rate, divided by AdsState.timeScale in onStart; the gallop script also uses it to
     * size its timer.
     */
    var duration = 30

    init {
        setActor(horse)
    }

    private val stepListener = object : MovieClipPlayer.PlayerListener {
        override fun onComplete(player: Track) {
            val horse = horse
            horse.walkPhase = (if (horse.walkPhase == 1) 2 else 1)
            setPlayerFrames(player)
            horse.controlPoint()
            // onStepFinish may finish the owning script, so activity is checked both before and
            // after calling it.
            if (!isActive) return
            onStepFinish?.invoke(this@HorseStepScript)
            if (!isActive) return
            if (stepsLeft == -1) {
                player.isPlay = true
                return
            }
            // With stepsLeft 2, the first completion leaves 1 and replays, and the second reaches
            // 0 and finishes.
            stepsLeft -= 1
            if (stepsLeft != 0) {
                player.isPlay = true
                return
            }
            finish()
        }
    }

    private fun setPlayerFrames(player: Track) {
        // For role 0, phase 1 plays from frame 2 to floor(i/2), and the other phase plays from
        // floor(i/2)+1 to the end (-1); i = 33 gives 2..16, then 17..end.
        val i = if (horse.headDown) 0x51 else 0x21
        if (horse.walkPhase == 1) {
            if (horse.role == 0) {
                player.setStartFrame(2)
                player.setEndFrame(floor(i / 2.0f).toInt())
                return
            }
            // Role 1 uses fixed windows: with the head down 1..52 and then 52..end, otherwise
            // 2..23 and then 24..end. Other roles leave the frames unchanged.
            if (horse.role == 1) {
                if (horse.headDown) {
                    player.setStartFrame(1)
                    player.setEndFrame(52)
                    return
                }
                player.setStartFrame(2)
                player.setEndFrame(35 - 12)
                return
            }
        } else {
            if (horse.role == 0) {
                player.setStartFrame((1 + floor(i / 2.0f)).toInt())
                player.setEndFrame(-1)
                return
            }
            if (horse.role == 1) {
                if (horse.headDown) {
                    player.setStartFrame(52)
                    player.setEndFrame(-1)
                    return
                }
                player.setStartFrame(36 - 12)
                player.setEndFrame(-1)
                return
            }
        }
    }

    override fun onPause() {
        track.isPlay = false
    }

    override fun onSetActive(value: Boolean) {
        if (!isActive) return
        track.isPlay = value
    }

    override fun onStart() {
        if (horse.isDisposed) throw IllegalStateException("disposed, horse.script=" + horse.script)
        val trackStack = horse.trackStack
        if (stepsLeft == 0) {
            severe("HorseStepScript.doStart(), unexpected step count=" + stepsLeft)
            finish()
            return
        }

        val track = trackStack.selectTrackByName(if (horse.headDown) "walk_head_down" else "walk")
        setPlayerFrames(track)
        // Duration 30 with timeScale 2 gives 15 fps.
        track.fps = (duration / AdsState.timeScale).toInt()
        track.listener = (stepListener)
        track.isPlay = isPlay
        this.track = track
    }
}
