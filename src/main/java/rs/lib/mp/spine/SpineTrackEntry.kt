/*
 * Wraps a native Spine track entry, identified by the handle cptr, and forwards nearly every read
 * and write to the native bridge fetched through SpineNativeProvider on each call. Only three
 * values live on the Kotlin side: the last time scale set, the playing flag and the complete-event
 * flag. setListener wraps a Kotlin lambda in a SpineAnimationStateListener tied to rendererHash.
 * For each native callback, the companion onEvent builds a fresh state and a fresh entry and hands
 * them to that listener. Frame and second conversions assume 30 frames per second.
 */
package rs.lib.mp.spine

import spine.bridge.SpineNativeProvider

/**
 * cptr is passed to every native call without any check. rendererHash goes with every listener
 * registration and into every entry created for an event.
 */
class SpineTrackEntry(private val cptr: Long, val rendererHash: Int) {
    /**
     * True only while a listener lambda registered through setListener is handling an event of
     * type 3.
     */
    var isCompleteEventRunning = false
        private set
    /**
     * Computed once at construction; no member checks it before calling native code.
     */
    val isNull = cptr == 0L
    /**
     * Mirrors the last value passed to setTimeScale. stop() zeroes the native scale without
     * touching this, so timeScale still reports the earlier value after stop.
     */
    private var _timeScale: Float = 1f
    /**
     * Starts true in init, and only stop() clears it; nothing sets it back.
     */
    var isPlaying: Boolean
        private set
    val animationEnd: Float
        get() = SpineNativeProvider.getNative().getSpine().trackEntryGetAnimationEnd(cptr)

    val animationName: String?
        get() = SpineNativeProvider.getNative().getSpine().trackEntryGetAnimationName(cptr)

    val animationStart: Float
        get() = SpineNativeProvider.getNative().getSpine().trackEntryGetAnimationStart(cptr)

    /**
     * Truncates toward zero, e.g. trackTime 1.25 s × 30 = 37.5 gives frame 37.
     */
    val currentFrame: Int get() = (trackTime * SPINE_FPS).toInt()

    val frameCount: Int get() = (trackDuration * SPINE_FPS).toInt()

    val timeScale: Float
        get() = _timeScale

    /**
     * Both ends are read from native code, e.g. start 0.5 and end 2.0 give 1.5.
     */
    val trackDuration: Float
        get() = animationEnd - animationStart

    val trackRemainingTime: Float
        get() = SpineNativeProvider.getNative().getSpine().trackEntryGetTrackRemainingTime(cptr)

    val trackTime: Float
        get() = SpineNativeProvider.getNative().getSpine().trackEntryGetTrackTime(cptr)

    // the name the cat's roof scene reads it by
    @JvmName("trackTimeOf")
    fun getTrackTime(): Float = trackTime

    /**
     * Wraps into one loop, e.g. trackTime 2.25 over duration 1.5 gives 1.5 % 1 = 0.5. A negative
     * trackTime gives a negative result, and a zero duration gives NaN.
     */
    val trackTimeNormalized: Float
        get() = (trackTime / trackDuration) % 1f

    /**
     * Stops at 1 instead of wrapping, e.g. 2.25 / 1.5 = 1.5 becomes 1.
     */
    val trackTimeNormalizedClamped: Float
        get() = (trackTime / trackDuration).coerceIn(0f, 1f)

    init {
        isPlaying = true
    }

    val isComplete: Boolean
        get() = SpineNativeProvider.getNative().getSpine().trackEntryIsComplete(cptr)

    /**
     * Clears the native listener but leaves the listener property holding its old lambda.
     */
    fun removeListener() {
        SpineNativeProvider.getNative().getSpine().trackEntrySetListener(cptr, rendererHash, null)
    }

    /**
     * Throws IllegalStateException when the native name is null.
     */
    fun requireAnimationName(): String {
        return checkNotNull(animationName)
    }

    /**
     * Reacts only to event type 3 and ignores other types. Since it goes through setListener, the
     * same re-entry guard applies, and the listener property is not updated.
     */
    fun runOnComplete(lambda: () -> Unit) {
        setListener { _, type, _, _ ->
            if (type == 3) {
                lambda.invoke()
            }
        }
    }

    fun setAlpha(value: Float) {
        SpineNativeProvider.getNative().getSpine().trackEntrySetAlpha(cptr, value)
    }

    fun setAnimationEnd(value: Float) {
        SpineNativeProvider.getNative().getSpine().trackEntrySetAnimationEnd(cptr, value)
    }

    fun setAnimationLast(value: Float) {
        SpineNativeProvider.getNative().getSpine().trackEntrySetAnimationLast(cptr, value)
    }

    fun setAnimationStart(value: Float) {
        SpineNativeProvider.getNative().getSpine().trackEntrySetAnimationStart(cptr, value)
    }

    fun setDelay(value: Float) {
        SpineNativeProvider.getNative().getSpine().trackEntrySetDelay(cptr, value)
    }

    /**
     * Converts at 30 fps, e.g. frame 45 becomes 1.5 s.
     */
    fun setFrame(value: Int) {
        setTrackTime(value / SPINE_FPS.toFloat())
    }

    /** The entry's listener, as [setListener] sets it (Santa's gifts set it so); null until set. */
    var listener: ((SpineAnimationState, Int, SpineTrackEntry, String) -> Unit)? = null
        /**
         * Assigning null only stores null. It registers nothing and leaves any native listener in
         * place; removeListener detaches it.
         */
        @JvmName("assignListener") set(value) {
            field = value
            if (value != null) setListener(value)
        }

    fun setListener(lambda: (state: SpineAnimationState, type: Int, entry: SpineTrackEntry, name: String) -> Unit) {
        SpineNativeProvider.getNative().getSpine().trackEntrySetListener(cptr, rendererHash,
            object : SpineAnimationStateListener(rendererHash) {
                override fun onEvent(
                    state: SpineAnimationState,
                    type: Int,
                    entry: SpineTrackEntry,
                    name: String
                ) {
                    // Throws IllegalStateException if another event reaches this wrapper while a
                    // type-3 handler is still running, for example one raised synchronously from
                    // inside that handler.
                    if (isCompleteEventRunning) error("Check failed.")
                    // Only type 3 sets the guard, so other event types may nest freely.
                    isCompleteEventRunning = type == 3
                    lambda.invoke(
                        state, type, entry, name
                    )
                    isCompleteEventRunning = false
                }
            })
    }

    fun setLoop(value: Boolean) {
        SpineNativeProvider.getNative().getSpine().trackEntrySetLoop(cptr, value)
    }

    fun setMixDuration(value: Float) {
        SpineNativeProvider.getNative().getSpine().trackEntrySetMixDuration(cptr, value)
    }

    fun setMixTime(value: Float) {
        SpineNativeProvider.getNative().getSpine().trackEntrySetMixTime(cptr, value)
    }

    fun setReverse(value: Boolean) {
        SpineNativeProvider.getNative().getSpine().trackEntrySetReverse(cptr, value)
    }

    fun setShortestRotation(value: Boolean) {
        SpineNativeProvider.getNative().getSpine().trackEntrySetShortestRotation(cptr, value)
    }

    /**
     * Stores the value first so the timeScale getter stays in step with native code.
     */
    fun setTimeScale(value: Float) {
        _timeScale = value
        SpineNativeProvider.getNative().getSpine().trackEntrySetTimeScale(cptr, value)
    }

    fun setTrackDuration(value: Float) {
        // The new end is measured from the current start, e.g. start 0.5 and value 2 give end 2.5,
        // so set the start first when changing both.
        setAnimationEnd(animationStart + value)
    }

    fun setTrackEnd(value: Float) {
        SpineNativeProvider.getNative().getSpine().trackEntrySetTrackEnd(cptr, value)
    }

    fun setTrackTime(value: Float) {
        SpineNativeProvider.getNative().getSpine().trackEntrySetTrackTime(cptr, value)
    }

    fun stop() {
        // Zeroes only the native scale. A later setTimeScale resumes motion but leaves isPlaying
        // false.
        isPlaying = false
        SpineNativeProvider.getNative().getSpine().trackEntrySetTimeScale(cptr, 0f)
    }

    companion object {
        /**
         * The helpers below use the literal 30, so changing this constant alone would not change
         * them.
         */
        const val SPINE_FPS: Int = 30

        fun frameToSeconds(value: Int): Float {
            return value / SPINE_FPS.toFloat()
        }

        fun onEvent(
                listener: SpineAnimationStateListener,
                stateCptr: Long,
                type: Int,
                trackEntryCptr: Long,
                name: String
        ) {
            // Each callback builds a new state and a new SpineTrackEntry, so the entry passed to
            // the lambda is not the object that registered it, and its flags start fresh.
            val event = SpineAnimationState(listener.rendererHash)
            event.cptr = stateCptr
            listener.onEvent(event, type, SpineTrackEntry(trackEntryCptr, listener.rendererHash), name)
        }

        fun frameToSeconds(frame: IntRange): ClosedFloatingPointRange<Float> {
            // E.g. frames 15..45 become 0.5..1.5 s.
            return frame.first / 30f..frame.last / 30f
        }

        fun frameToMs(value: Int): Long {
            // Uses Int arithmetic, e.g. 45 × 1000 / 30 = 1500. Values above Int.MAX_VALUE / 1000
            // overflow before the division.
            return ((value * 1000) / 30f).toLong()
        }

        fun secondsToFrame(value: Float): Int {
            // Truncates, e.g. 1.99 s gives frame 59.
            return (value * 30).toInt()
        }
    }

}
