package actions

import app.physics2.Command

/**
 * Queued after a paired scene's walk away, once the scene's activity is over: the actor leaves its
 * activity and the one it was going to (as the ufo phases do at their end), then the queue goes on.
 */
class ResetAction : Command() {
    override fun start() {
        actor.resetActivity2()
        finish()
    }

    override fun getName(): String = "reset"
}
