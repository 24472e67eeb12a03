package app.animation

/**
 * NaN for mix and timeScale marks a value left unset rather than zero.
 */
data class AnimationData @JvmOverloads constructor(
    val name: String,
    val isLoop: Boolean = true,
    val queue: Boolean = false,
    val reverse: Boolean = false,
    val delay: Float = 0f,
    val mix: Float = Float.NaN,
    val timeScale: Float = Float.NaN,
    val forced: Boolean = false,
    /** Blend over the tracks below instead of replacing their pose; every caller asks false (the normal mix). */
    val isAdditive: Boolean = false,
    /** Leaves the actor's other tracks (head, tail) as they are when this starts on track 0; every caller asks false. */
    val skipsSecondaryTracks: Boolean = false,
) {
    /** The Java form of the Kotlin defaults (the cat demos): bit i of [mask] gives parameter i its default. */
    constructor(name: String, isLoop: Boolean, queue: Boolean, reverse: Boolean, delay: Float, mix: Float, timeScale: Float,
                forced: Boolean, mask: Int, marker: Any?) : this(name, isLoop || mask and 2 != 0, queue && mask and 4 == 0,
        reverse && mask and 8 == 0, if (mask and 16 != 0) 0f else delay, if (mask and 32 != 0) Float.NaN else mix,
        if (mask and 64 != 0) Float.NaN else timeScale, forced && mask and 128 == 0)
}
