package actor.actions

import app.physics2.Command

/**
 * Sets a fixed frame of the named animation on the arena actor.
 */
class SetAnimationFrameAction(private val animName: String) : Command() {
    private var threaded: Boolean = false
    private var frame: Int = 0

    override fun start() {
        if (threaded) {
            // When threaded, the frame and finish() run later on the display object's thread
            // controller, so the command stays pending until then.
            script.arenaActor.threadController.post { applyFrame() }
        } else {
            applyFrame()
        }
    }

    private fun applyFrame() {
        script.arenaActor.setAnimationFrame(animName, frame)
        finish()
    }

    override fun getName(): String = "setAnimationFrame($animName)"

    fun setThreaded(b: Boolean) {
        threaded = b
    }
}
