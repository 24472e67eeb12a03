/*
 * Plays a looping Spine animation on one track and moves the actor sideways in step with it. start
 * sets the animation, records startX and counts completed loops through the track listener. update
 * recomputes worldX from those loops plus progress in the current one, and stops once the actor
 * passes its target. start must run before update, because track is assigned there.
 */
package app.spine.fly

import app.animation.AnimationData
import app.physics2.Command
import app.util.AdsState
import app.util.DirectionUtil
import rs.core.event.EventDispatcher
import rs.lib.mp.spine.SpineTrackEntry

abstract class FlyAnimation(loopName: String, speedFactor: Float) : Command() {
    var status: String? = null
        private set
    /**
     * The setter's JVM name is changed so it does not clash with the explicit setTrackIndex
     * function.
     */
    var trackIndex = 0
        @JvmName("assignTrackIndex") set
    private lateinit var track: SpineTrackEntry
    private var loopCount = 0
    val finishedSignal = EventDispatcher<SpineTrackEntry>()

    /** Dispatched when the flight ends, as [events] (GrassButterfly hears its fly loop end so). */
    val onFinish: EventDispatcher<Command>
        get() = events
    private val loopNames = mapOf(0 to loopName)
    /**
     * -1 means no loop limit.
     */
    private var maxLoops = -1
    private var targetX = Float.NaN
    protected var startX = Float.NaN
        private set
    /**
     * -1 means start takes the length of one animation loop, in ms.
     */
    private var durationMs = -1L
    private val speedFactor = speedFactor

    private fun updatePosition() {
        // For example, durationMs 2000 and speedFactor 0.05 give 100 units per loop. With
        // loopCount 2, fraction 0.25, sign +1 and AdsState.speedFactor 1, worldX becomes startX +
        // 200 + 25.
        val loopDistance = durationMs * speedFactor
        // The ratio can exceed 1; % 1 keeps the fraction of the current loop.
        val viewLoopFraction = (track.trackTime / track.trackDuration) % 1f
        val viewLoopDx = DirectionUtil.getSignOf(actor.direction) * loopDistance * viewLoopFraction * AdsState.speedFactor
        actor.worldX = startX + DirectionUtil.getSignOf(actor.direction) * loopCount * loopDistance + viewLoopDx
    }

    override fun getName(): String {
        return "fly"
    }

    override fun start() {
        val name = loopNames.getValue(0)
        val track = checkNotNull(
            script.actions.setAnimation(
                trackIndex,
                AnimationData(name, true, delay = 0f, timeScale = script.getAnimationSpeed(trackIndex, name))
            )
        )
        finishedSignal.dispatch(track)
        startX = actor.worldX

        onLoopCompleted()

        if (durationMs == -1L) {
            durationMs = (track.trackDuration * 1000).toLong()
        }

        // Event type 3 marks a completed loop of the track
        track.setListener { _, type, _, _ ->
            if (type == 3) {
                val loop = ++loopCount
                // Reaching maxLoops ends the flight; otherwise the hook runs again.
                if (maxLoops != -1 && loop == maxLoops) {
                    updatePosition()
                    stop()
                } else {
                    onLoopCompleted()
                }
            }
        }

        this.track = track

        for ((k, v) in loopNames) {
            if (k == 0) continue
            script.actions.setAnimation(k, AnimationData(v, true, delay = 0f, timeScale = script.getAnimationSpeed(k, v)))
        }
    }

    protected open fun onLoopCompleted() {
    }

    fun setMaxLoops(value: Int) {
        maxLoops = value
    }

    fun setDurationMs(value: Long) {
        durationMs = value
    }

    fun setTargetX(value: Float) {
        targetX = value
    }

    fun setTrackIndex(value: Int) {
        trackIndex = value
    }

    override fun update(deltaTime: Float) {
        updatePosition()
        val targetX =
            if (targetX.isNaN()) actor.getOffViewportWorldX(actor.direction) else targetX
        // Stops once the target lies behind the actor's direction. For example, sign +1, target
        // 500 and worldX 510 give -1 < 0. A NaN target never stops here.
        if (!targetX.isNaN() && DirectionUtil.getSignOf(actor.direction) * Math.signum(targetX - actor.worldX) < 0f) {
            status = "offscreen"
            stop()
        }
    }

    open fun stop() {
        finish()
        script.actions.clearTrack(trackIndex)
    }

    companion object {
    }
}
