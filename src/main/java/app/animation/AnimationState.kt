package app.animation

import app.armature.Armature
import app.scene.BoneTransform
import app.scene.PanelNode
import rs.core.event.Event
import scene.AnimationData

/**
 * Plays one animation (a track, by name) of an armature's data: advances its time by the time
 * scale, poses each bone from its transform timeline (the key frame that holds the time, towards
 * the next one) and queues "loopComplete" at each wrap, or "complete" when the last play ends.
 * A track plays its data's loop count (0: for ever).
 */
class AnimationState(private val armature: Armature) {
    private var data: List<AnimationData> = emptyList()
    private var track: Track? = null
    private var timeScale = 1f

    inner class Track(val animation: AnimationData) {
        var time = 0f
        var playing = false
        var playTimes = animation.loop
        private var loops = 0

        val name: String get() = animation.name

        val isLoop: Boolean get() = playTimes == 0

        fun start() {
            playing = true
        }

        fun stop() {
            playing = false
        }

        internal fun advance(ms: Long) {
            if (playing) time += ms * timeScale
            val duration = animation.duration
            if (playing && duration > 0 && time >= duration) {
                loops++
                if (playTimes != 0 && loops >= playTimes) {
                    time = duration.toFloat()
                    playing = false
                    armature.pendingEvents.add(Event("complete"))
                } else {
                    time %= duration
                    armature.pendingEvents.add(Event("loopComplete"))
                }
            }
            pose(this)
        }
    }

    fun setData(value: List<AnimationData>) {
        data = value
    }

    fun setTimeScale(value: Float) {
        timeScale = value
    }

    /** The time scale (CreatureDragScript saves and restores it). */
    var speed: Float
        get() = timeScale
        set(value) {
            timeScale = value
        }

    fun hasTrack(): Boolean = track != null

    fun currentTrack(): Track? = track

    /** The track playing (CreatureDragScript reads it as a property). */
    val currentTrack: Track?
        get() = track

    /** Selects the named animation at its start without playing it; an unknown name clears it. */
    fun setTrack(name: String?): Track? {
        val animation = data.firstOrNull { it.name == name }
        track = animation?.let { Track(it) }
        return track
    }

    fun playTrack(name: String?) {
        setTrack(name)?.start()
    }

    /** Plays the named animation its data's number of times. */
    fun setAnimation(name: String?) = playTrack(name)

    /** Plays the named animation for ever. */
    fun setLoopAnimation(name: String?) {
        setTrack(name)?.apply { playTimes = 0 }?.start()
    }

    fun clearTrack() {
        track = null
    }

    fun clear() {
        clearTrack()
        data = emptyList()
    }

    fun advance(ms: Long) {
        track?.advance(ms)
    }

    private fun pose(track: Track) {
        for (timeline in track.animation.transformTimelines) {
            val bone = armature.findBone(timeline.name ?: continue) ?: continue
            val frames = timeline.children
            val i = frames.indexOfLast { it.width <= track.time }.coerceAtLeast(0)
            val frame = frames.getOrNull(i) as PanelNode? ?: continue
            val next = (frames.getOrNull(i + 1) ?: frame) as PanelNode
            val tween = bone.getArmatureData() ?: ArmatureData().also { bone.setArmatureData(it) }
            setPose(tween.origin, frame.endBounds)
            setPose(tween.delta, next.endBounds, frame.endBounds)
            val ratio = if (frame.height > 0) ((track.time - frame.width) / frame.height).coerceIn(0f, 1f) else 0f
            bone.getSlot()?.updateTransform(ratio)
        }
    }

    /** A transform's pose (rotation = skewY, skew = skewX - skewY), less [from]'s when given. */
    private fun setPose(pose: ArmatureData.Pose, t: BoneTransform, from: BoneTransform? = null) {
        pose.x = t.x - (from?.x ?: 0f)
        pose.y = t.y - (from?.y ?: 0f)
        pose.rotation = t.skewY - (from?.skewY ?: 0f)
        pose.skew = (t.skewX - t.skewY) - (from?.let { it.skewX - it.skewY } ?: 0f)
        pose.scaleX = t.scaleX - (from?.scaleX ?: 0f)
        pose.scaleY = t.scaleY - (from?.scaleY ?: 0f)
    }
}
