/*
 * Plays one or more named animations on an actor track through script.actions, and ends when
 * playback completes, a target is reached or a loop is cancelled. onStart plays the first
 * animation with the queue, reverse and mixIn settings and queues the rest behind it on the same
 * track. The entry it gets back receives a listener that routes to handleEvent. update either
 * polls the track entry (track-index constructor) or waits on the track and checks progress toward
 * target. Looping plays skip update's end checks.
 */
package app.physics2

import app.animation.AnimationData
import app.geometry.Vec2
import app.sound.SoundInstance
import rs.lib.mp.spine.SpineTrackEntry

open class PlayAnimationCommand() : Command() {
    lateinit var animations: List<String>

    private var loop: Boolean = false
    private var queue: Boolean = false
    private var reverse: Boolean = false
    /**
     * Applied as the mix of the first animation only; NaN is the default.
     */
    var mixIn: Float = Float.NaN
    private var mixOut: Float = Float.NaN
    /**
     * When set, the first animation is queued just as if queue were true.
     */
    var queued: Boolean = false

    var currentEntry: SpineTrackEntry? = null
        private set
    /**
     * True for the list and name constructors; the track-index constructor clears it, so update
     * polls the track entry instead of waiting on the track.
     */
    private var trackBased: Boolean = true

    /**
     * User function called when animation was added to the queue.
     */
    var onStart: ((SpineTrackEntry) -> Unit)? = null
    var onUpdate: (() -> Unit)? = null
    var onEvent: ((String) -> Unit)? = null
    var cancelCondition: (() -> Boolean)? = null

    /** A looping play ends at the end of a loop once [condition] holds (the dog's fly loop ends with the saucer's flight). */
    @JvmName("assignCancelCondition")
    fun setCancelCondition(condition: () -> Boolean) {
        cancelCondition = condition
    }

    /**
     * Optional sound instance attached to the "snd" event
     */
    var sound: SoundInstance? = null

    /**
     * Offset position captured at start; progress toward target is measured from here.
     */
    private var origin: Vec2 = Vec2(0f)

    init {
        isInterruptible = false
    }


    /**
     * When set, a track-based play finishes as soon as the actor has covered the full distance
     * from origin toward target, even if the track is still running.
     */
    var target: Vec2? = null
    protected var trackIndex = 0

    constructor(animations: List<String>, queue: Boolean, loop: Boolean) : this() {
        this.animations = animations
        this.queue = queue
        this.loop = loop
    }

    constructor(trackIndex: Int, animName: String, loop: Boolean = false, queue: Boolean = false) : this(
        listOf(animName), queue, loop
    ) {
        this.trackIndex = trackIndex
        this.trackBased = false
    }

    @JvmOverloads
    constructor(animName: String, queue: Boolean = false, loop: Boolean = false) : this(
        listOf(animName), queue, loop
    )

    override fun onStart() {
        require(animations.isNotEmpty())
        // An empty list fails require, and loop is allowed only with exactly one animation;
        // otherwise IllegalArgumentException.
        if (animations.size != 1 && loop) throw IllegalArgumentException("loop is not supported for multiple animations")
        origin = script.getOffsetPosition()
        // Only the first animation gets reverse and mixIn, and it is queued only if queue or
        // queued is set.
        val entry = script.actions.play(trackIndex, AnimationData(animations[0], loop, queue || queued, reverse, mix = mixIn))
        currentEntry = entry
        // With a null entry no listener is attached, so events, sound and cancelCondition are not
        // handled.
        if (entry != null) {
            onStart?.invoke(entry)
            entry.setListener { _, type, _, eventName -> handleEvent(entry, type, eventName) }
        }
        // Remaining animations are always queued on the same track after the first, without
        // reverse or mix.
        for(i in 1 until animations.size) script.actions.play(trackIndex, AnimationData(animations[i], loop, true))

        super.onStart()
    }

    override fun update(dt: Float) {
        onUpdate?.invoke()
        runExecuteCallbacks()

        // Looping plays skip every end check; within this class only the cancelCondition path in
        // handleEvent disposes them.
        if (loop) return

        if (!trackBased) {
            // Index-based plays end when the actor's slot for this track is empty or its entry
            // reports complete.
            val entry = actor.getTrackEntries()[trackIndex]
            if (entry == null || entry.isComplete) {
                dispose();
                return;
            }

        } else {

            waitForTrack(trackIndex, dt) {
                resetVelocity()
            }

            val target = target
            if (target != null) {
                val delta = script.toImageSpace(target) - script.toImageSpace(origin)
                val check = script.toImageSpace(script.getOffsetPosition()) - script.toImageSpace(origin)
                val len = delta.length
                val direction = delta / len
                // The projection of the current offset onto the origin-to-target line is divided
                // by the total length. For example, with origin (0,0) and target (10,0), a
                // position of (5,0) gives 0.5 and the play keeps going, while (10,0) gives 1 and
                // it finishes. A zero-length delta finishes at once through the len test.
                if (direction.dot(check) / maxOf(len, 0.000001f) >= 1.0f || len < 0.000001f) {
                    finish()
                }
            }
        }

    }

    /**
     * Runs the onComplete hook before disposing; plain dispose paths skip onComplete.
     */
    override fun finish() {
        onComplete()
        dispose()
    }

    protected open fun onComplete() {
    }

    override fun dispose() {
        super.dispose()
        currentEntry = null
    }

    override fun getName() = "playAnimation([${animations.joinToString(",")}], queue=$queue, loop=$loop)"

    private fun handleEvent(entry: SpineTrackEntry, type: Int, eventName: String) {
        // While looping, each type 3 event checks cancelCondition; if it holds, the entry is
        // stopped and the command disposed.
        if (loop) {
            if (type == 3){
                if (cancelCondition?.invoke() == true) {
                    entry.stop()
                    dispose()
                }
            }
        }
        // Type 5 events are passed to onEvent, and one named "snd" also plays the attached sound
        // if set.
        if (type == 5) {
            sound?.let { sound ->
                if (eventName == "snd") {
                    actor.sound.playSound(sound)
                }
            }
            onEvent?.invoke(eventName)
        }
        // While the actor is animating, a non-looping play finishes with onComplete on type 3 and
        // disposes without onComplete on type 4.
        if (actor.isAnimating() && !loop) {
            when (type) {
                3 -> finish()
                4 -> {
                    if (!finished) dispose()
                }
            }
        }
    }

    /**
     * Zeroes all three components of the script's command velocity.
     */
    private fun resetVelocity() {
        script.scriptCommands.velocity.apply {
            x =0f
            y=0f
            z=0f
        }
    }
}
