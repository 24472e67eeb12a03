package actor.actions

import app.physics2.Command

/**
 * Opens ([begin] true) or closes the carrying pose around CommandGo's moves. Plainest form (no
 * carry rule is shown): ends at once.
 */
class CarryAction(private val begin: Boolean) : Command() {
    override fun start() {
        super.start()
        finish()
    }

    override fun getName(): String = "carry"
}
