/*
 * Reports completion, through moveUntil on each update, once every listed track has completed,
 * optionally fading them out at start or clearing them when done. The waitCycle and waitMidCycle
 * flags, set before the first check, add a condition on track 0: its loop is turned off once, then
 * the check waits for that cycle's end or midpoint.
 */
package actor.actions

import app.physics2.Command

class WaitTracksCommand(level: Array<Int>, p_stopNow: Boolean) : Command() {
    /**
     * When true, tracks fade out at start and are left uncleared on completion.
     */
    private var stopNow = false
    private var waitCycle = false
    private var waitMidCycle = false
    private var trackIds: Array<Int> = arrayOf()
    private var loopFixed = false
    private var cycleProgress = 0f
    private var mix = 0.3f

    constructor() : this(arrayOf(), false)

    init {
        this.trackIds = level
        this.stopNow = p_stopNow
    }

    override fun start() {
        if (stopNow) {
            for (trackIndex in trackIds) {
                script.actions.fadeOut(trackIndex, mix)
            }
        }
    }

    override fun update(dt: Float) {
        moveUntil(dt) { checkComplete(this) }
    }

    private fun checkComplete(command: WaitTracksCommand): Boolean {
        var isComplete = true
        command.trackIds.forEach {
            val track = command.actor.getTrackEntries()[it]
            if (track != null) {
                // Empty slots and tracks with no animation name count as complete; an empty id
                // list yields true.
                if (!track.isComplete && track.animationName != null) {
                    isComplete = false
                }
            }
        }
        if ((command.waitCycle || command.waitMidCycle)) {
            val track = command.actor.getTrackEntries()[0]
            if (track != null) {
                // Done only once: the loop is switched off and time wrapped into one cycle, e.g.
                // trackTime 2.3 of duration 1 becomes 0.3, progress 0.3.
                if (!command.loopFixed) {
                    command.loopFixed = true
                    track.setLoop(false)
                    val duration = track.trackDuration
                    val f = track.trackTime % duration
                    track.setTrackTime(f)
                    command.cycleProgress = f / duration
                }
                isComplete = if (command.waitMidCycle) {
                    // Already past the midpoint, wait for the cycle end; otherwise wait for the
                    // midpoint.
                    if (command.cycleProgress > 0.5f) {
                        isComplete && track.isComplete
                    } else {
                        isComplete && track.trackTime / track.trackDuration % 1f >= 0.5f
                    }
                } else {
                    isComplete && track.isComplete
                }
            }
        }
        if (isComplete && !command.stopNow) {
            command.trackIds.forEach {
                command.script.actions.clearTrack(it)
            }
        }
        return isComplete
    }

    fun setWaitCycle(v: Boolean) {
        waitCycle = v
    }

    fun setWaitMidCycle(v: Boolean) {
        waitMidCycle = v
    }

    override fun getName(): String = "waitTracks([${trackIds.joinToString(",")}], stopNow=$stopNow, waitCycle=$waitCycle, mix=$mix)"
}
