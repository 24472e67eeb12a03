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
)
