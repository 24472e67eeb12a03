/*
 * Moves the script's arena actor through world space while a Spine animation plays, in one of two
 * modes. With targetPos set, start() fixes the start point, reads the track's cycle time and
 * stretches the path to a whole number of cycles, and update() derives progress from completed
 * loops plus the current cycle's fraction, so the move stays locked to the animation. Without a
 * target, update() advances along direction by speed per millisecond and ends once the actor heads
 * off screen. start() must run before update(), as it sets startPos and track.
 */
package app.physics2

import app.animation.AnimationData
import app.geometry.Vec2
import app.geometry.Vec3
import app.util.AdsState
import animation.Interpolator2
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry

abstract class AnimatedActor(private val speed: Float) : Command() {


    private var animations: Map<Int, String>? = null
    var trackIndex = 0
    var animName: String? = null
    /** Target position vector for 3d space*/
    var targetPos: Vec3? = null
    /** Direction when [targetPos] is null*/
    var direction: Vec3? = null
    var easing: Interpolator2? = null
    private var distance = 0f
    private var travelled = 0f
    protected lateinit var track: SpineTrackEntry
    var wrapAround = false
    private var loopCount = 0
    private lateinit var startPos: Vec3

    var totalDistance = Float.NaN
    /**
     * Cycle time in milliseconds; -1 until start() reads it, which happens only when a target is
     * set.
     */
    private var duration = -1L

    /** Distance covered during one cycle of the track animation. */
    private fun cycleLength(): Float {
        require(duration != -1L)
        // Example: a 1500 ms cycle at speed 0.002 gives 3 world units per cycle.
        return duration * speed
    }

    private fun createMultiTrackEntry(): SpineTrackEntry {
        val animations = this.animations ?: throw IllegalArgumentException("Required value was null.")

        // getValue throws if trackIndex has no entry in the map.
        val animation = animations.getValue(trackIndex)

        // This track loops, so its completions only count loops; tracks under keys other than 0
        // also loop, with no listener.
        val track = checkNotNull(script.actions.playAnimation(trackIndex, AnimationData(animation, true, mix = 0f, timeScale = script.timeScale)))
        track.setListener { state, eventType, entry, name ->
            countLoop(state, eventType, entry, name)
        }

        for (entry in animations) {
            val animTrackIndex = entry.key
            if (animTrackIndex == 0) continue
            val an = entry.value

            script.actions.playAnimation(animTrackIndex, AnimationData(an, isLoop = true, mix = 0f, timeScale = script.timeScale))
        }

        return track
    }

    private fun countLoop(state: SpineAnimationState, eventType: Int, entry: SpineTrackEntry, name: String) {
        // 3: the animation completed a loop
        if (eventType == 3) {
            loopCount++
        }
    }

    /**
     * The single track plays once, so each completion counts a loop and starts the animation again
     * on a new entry.
     */
    private fun onLoopAndRestart(state: SpineAnimationState, eventType: Int, entry: SpineTrackEntry, name: String) {
        // 3: the animation completed a loop
        if (eventType == 3) {
            loopCount++
            track = createSingleTrackEntry()
        }
    }

    override fun start() {
        startPos = script.arenaActor.getWorldPosition().copy()
        track = animations?.let { createMultiTrackEntry() } ?: createSingleTrackEntry()
        val target = targetPos
        if (target != null) {
            distance = target.minus(startPos).length()

            duration = (track.trackDuration * 1000L).toLong()
            // stretch the way to a whole number of animation cycles
            val remainder = cycleLength() - distance % cycleLength()

            if (wrapAround) {
                // Moves the start back by remainder along the line away from the target, so the
                // actor covers the extra stretch before its original start.
                val start = startPos.minus(target.minus(startPos).scale(remainder / distance))
                startPos = start
                distance = target.minus(start).length()
            } else {
                distance += remainder
            }
        }

        super.start()
    }

    /** Called on each update with its time step in seconds, before the move (Santa's flight drops its gifts here). */
    protected open fun onUpdate(dt: Float) {
    }

    fun setAnimation(name: String) {
        animName = name
    }

    /** The way the actor goes when it has no target. */
    fun setVelocity(v: Vec3) {
        direction = v
    }

    override fun update(delta: Float) {
        onUpdate(delta)

        val transform = script.arenaActor.requireProjector()
        val pos: Vec3
        val target = targetPos

        if (target == null) {
            val direction = checkNotNull(this.direction)
            // delta is in seconds and speed is per millisecond, hence the factor 1000.
            val vel = speed * delta * 1000f * AdsState.speedFactor
            travelled += vel
            var f = travelled
            val total = totalDistance

            if (!totalDistance.isNaN()) {
                // Example: travelled 5 of total 10 gives t 0.5 and, without easing, f 2.5; from t
                // 1 on, f is travelled itself.
                val t = travelled / total
                if (t < 1f) {
                    val easing = this.easing
                    val t2 = easing?.getInterpolation(t) ?: t
                    f = travelled * t2
                }
            }
            pos = startPos.plus(direction.scale(f))

            this.script.arenaActor.setWorldPosition(pos)
            val v2 = transform.toDelta(Vec2(direction.x, direction.y), this.script.arenaActor.worldZ)
            if (this.script.arenaActor.isMovingOffScreen(v2)) {

                finish()
                return
            }
        } else {
            val animTime = track.trackTime / track.trackDuration % 1f

            // Example: one loop done, half a cycle in, cycle 3, speed factor 1 and distance 9 give
            // f 0.5; the finish test below uses f before easing.
            val f = (loopCount + animTime) * cycleLength() * AdsState.speedFactor / distance
            val eased = easing?.getInterpolation(f) ?: f
            pos = startPos.plus(target.minus(startPos).scale(eased))

            this.script.arenaActor.setWorldPosition(pos)

            if (f >= 1f) {

                this.script.arenaActor.setWorldPosition(target)
                finish()
            }
        }

    }

    open fun getAnimationName(): String {
        throw IllegalStateException("Not implemented")
    }

    fun createSingleTrackEntry(): SpineTrackEntry {
        // getAnimationName throws unless overridden, so a subclass must override it or set
        // animName.
        val animation = this.animName ?: this.getAnimationName()

        val track = checkNotNull(script.actions.playAnimation(trackIndex, AnimationData(animation, false, mix = 0f, timeScale = script.timeScale)))
        track.setListener { state, eventType, entry, name ->
            onLoopAndRestart(state, eventType, entry, name)
        }
        return track

    }

    override fun getName(): String {
        return "fly_3d"
    }


}
