package actor.actions

import app.physics2.Command

/** The actor's gait becomes [gait] ("walk", "run") for the moves that follow (the kite scene's runs). */
class WalkAction(private val gait: String) : Command() {
    override fun start() {
        super.start()
        actor.baseAnimation = gait
        finish()
    }

    override fun getName(): String = "walk($gait)"
}
