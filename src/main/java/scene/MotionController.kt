package scene

import rs.lib.mp.pixi.Stage

/**
 * Stand-in: the street life's stage motion handler, made on attach and disposed on detach. What
 * it does with the stage's motion is shown nowhere (the street's own repel handler listens to
 * stage.onMotion itself), so it only holds the stage until disposed.
 */
class MotionController(stage: Stage) {
    private var stage: Stage? = stage

    fun dispose() {
        stage = null
    }
}
