package grandpa

import app.physics2.Command

/**
 * Stand-in: the step before the swimmer's run out of the house (SwimmingScene, between IdleAction
 * and HomeRunOutAction); what it prepares is shown nowhere: it finishes at once.
 */
class PrepareAction : Command() {
    override fun start() {
        super.start()
        finish()
    }

    override fun getName(): String = "prepare"
}
