package app.alarm

/**
 * The daydream's screen flags (YoDreamService). No setting, key or screen for them is shown anywhere,
 * so they keep Android's own defaults for a dream: not full screen, screen not dimmed (README).
 */
object AlarmFlags {
    fun isFullscreen(): Boolean = false

    fun isDimScreen(): Boolean = false
}
