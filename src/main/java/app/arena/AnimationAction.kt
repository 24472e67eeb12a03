package app.arena

import app.animation.AnimationData
import rs.lib.mp.spine.SpineTrackEntry

/**
 * A script's animation player ([ScriptArenaActor.actions]): starts animations on the tracks of its
 * actor's skeleton, queued behind the track's current one or in its place, blended in over the
 * script's transition time and played at the script's speed for them unless the request gives its
 * own (NaN in [AnimationData] leaves a value to the script). The actor is told of each start.
 */
open class AnimationAction(val script: ScriptArenaActor) {

    /** Starts [data] on track [index]; null while the actor's skeleton is not loaded. */
    open fun startAnimation(index: Int, data: AnimationData): SpineTrackEntry? {
        val actor = script.arenaActor
        val state = actor.spineObject.state
        if (state.isNull()) return null
        val current = state.getCurrent(index)
        val entry = if (data.queue && current != null) {
            state.addAnimation(index, data.name, data.isLoop, data.delay)
        } else {
            state.setAnimation(index, data.name, data.isLoop)
        }
        val mix = if (data.mix.isNaN()) script.getTransitionTime(current?.animationName ?: "", data.name) else data.mix
        // NaN keeps the skeleton's own blend time.
        if (!mix.isNaN()) entry.setMixDuration(mix)
        entry.setTimeScale(if (data.timeScale.isNaN()) script.getAnimationSpeed(index, data.name) else data.timeScale)
        if (data.reverse) entry.setReverse(true)
        // The actor sees the new entry and, as trackNames, the animation the track played before.
        val kept = index in actor.trackNames.indices
        if (kept) actor.trackEntries[index] = entry
        actor.onTrackStarted(index, data, entry)
        if (kept) actor.trackNames[index] = data.name
        return entry
    }

    open fun playAnimation(trackIndex: Int, data: AnimationData): SpineTrackEntry? = startAnimation(trackIndex, data)

    fun play(trackIndex: Int, data: AnimationData): SpineTrackEntry? = playAnimation(trackIndex, data)

    fun setAnimation(trackIndex: Int, data: AnimationData): SpineTrackEntry? = playAnimation(trackIndex, data)

    /** Puts [data] on track [trackIndex] (the tractor's lights). */
    fun put(trackIndex: Int, data: AnimationData): SpineTrackEntry? = playAnimation(trackIndex, data)

    /** Starts [data] on track [trackIndex] (the cat's tree actions name it so). */
    fun add(trackIndex: Int, data: AnimationData): SpineTrackEntry? = playAnimation(trackIndex, data)

    /** Starts animation [name] on track [trackIndex], looped or once, queued behind the track's current one or in its place. */
    fun playAnimation(trackIndex: Int, name: String, isLoop: Boolean = true, queue: Boolean = false): SpineTrackEntry? =
        playAnimation(trackIndex, AnimationData(name, isLoop, queue))

    fun play(trackIndex: Int, name: String, isLoop: Boolean = true, queue: Boolean = false): SpineTrackEntry? =
        playAnimation(trackIndex, name, isLoop, queue)

    /** Blends track [trackIndex] out to nothing over [duration] seconds. */
    fun fadeOut(trackIndex: Int, duration: Float) {
        script.arenaActor.spineObject.state.setEmptyAnimation(trackIndex, duration)
        forget(trackIndex)
    }

    fun clearTrack(trackIndex: Int) {
        script.arenaActor.spineObject.state.clearTrack(trackIndex)
        forget(trackIndex)
    }

    fun clearTracks() {
        script.arenaActor.spineObject.state.clearTracks()
        script.arenaActor.trackNames.indices.forEach { forget(it) }
    }

    private fun forget(trackIndex: Int) {
        val actor = script.arenaActor
        if (trackIndex !in actor.trackNames.indices) return
        actor.trackNames[trackIndex] = ""
        actor.trackEntries[trackIndex] = null
    }

    // CommandGo asks it before queuing a gait change clip
    /** Track [trackIndex] can take an animation: the actor's skeleton is loaded ([startAnimation] gives null otherwise). */
    @Suppress("UNUSED_PARAMETER")
    fun isAvailable(trackIndex: Int): Boolean = !script.arenaActor.spineObject.state.isNull()
}
