package actions

import app.physics2.Command

/**
 * Queued last, after a paired scene's walk away once the scene's activity is over: the actor leaves
 * its activity and the one it was going to (as the ufo phases do at their end), and the script
 * ends (as [FinishAction]), so the actor's own finish step (idle) runs.
 */
class ResetAction : Command() {
    override fun start() {
        actor.resetActivity()
        finish()
        script.finish()
    }

    override fun getName(): String = "reset"
}
