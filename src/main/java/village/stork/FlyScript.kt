package village.stork

import app.spine.fly.FlyAnimation

/**
 * A stork's flight along its heading with its wings' loop ("fly"): [steps] wing beats of
 * [STEP] world units each (the mother's fly-in starts a whole number of them away), or, with none,
 * until it reaches the x given by [setTargetX] (or leaves the screen).
 */
class FlyScript(steps: Int = -1) : FlyAnimation(FLY_LOOP, STEP / STEP_MS) {
    init {
        setDurationMs(STEP_MS.toLong())
        if (steps > 0) setMaxLoops(steps)
    }

    override fun getName(): String = "storkFly"

    companion object {
        const val FLY_LOOP = "fly"

        /** The distance of one wing beat. */
        const val STEP = 162.5f

        /** The time of one wing beat: shown nowhere, a second (README). */
        const val STEP_MS = 1000f
    }
}
