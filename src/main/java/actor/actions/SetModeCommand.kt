/*
 * Makes the actor visible, applies the mode and finishes within start itself.
 */
package actor.actions

import app.physics2.Command

class SetModeCommand(private val mode: String) : Command() {
    private val description: String

    init {
        description = "setMode($mode)"
    }

    override fun start() {
        actor.isVisible = true
        if (mode == "walk") {
            script.startWalking()
        } else if (mode == "run") {
            script.startRunning()
        } else {
            // Any mode other than walk or run is taken as the base animation name.
            actor.baseAnimation = this.mode
        }
        finish()
    }

    override fun getName(): String = description
}
