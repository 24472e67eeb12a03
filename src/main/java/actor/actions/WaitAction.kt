package actor.actions

import app.physics2.Command
import kotlin.math.min

/**
 * Holds the script's command queue: for [durationMs] of script time, or, with no duration, until a
 * stop is requested (scripts end on it to keep their actor in place). Like DelayAction, an update
 * counts at most 50 ms.
 */
open class WaitAction(private var durationMs: Int = -1) : Command() {
    private val label = if (durationMs < 0) "wait" else "wait($durationMs ms)"

    override fun getName(): String = label

    override fun update(delta: Float) {
        if (durationMs < 0) return
        durationMs -= min(50, (script.timeScale * delta * 1000).toInt())
        if (durationMs <= 0) finish()
    }

    override fun requestStop() {
        super.requestStop()
        finish()
    }
}
